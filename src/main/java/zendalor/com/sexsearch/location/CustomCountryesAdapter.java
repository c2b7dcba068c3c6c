/*
 * Backs the country auto-complete: it shows each Country by its self name and filters the
 * countries by name prefix. tempItems is the full set the filter searches. countries is the list
 * given to the superclass and shown, and each filter pass that finds matches overwrites it. addAll
 * appends the new items to both lists without clearing either one.
 */
package zendalor.com.sexsearch.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import zendalor.com.sexsearch.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CustomCountryesAdapter extends ArrayAdapter<Country> implements Filterable {
    public static class ViewHolder {
        public TextView countryName;
    }
    private Context context;
    private List<Country> countries, tempItems, suggestions;


    public CustomCountryesAdapter(Context context, List<Country> countries) {
        super(context, 0, countries);
        this.context = context;
        this.countries = countries;
        tempItems = new ArrayList<>(countries);
        suggestions = new ArrayList<>();

    }

    @Override
    public void addAll(Collection<? extends Country> collection) {
        // Unlike the city adapter, nothing is cleared first, so each call adds to the items
        // already there.
        tempItems.addAll(collection);
        super.addAll(collection);
    }

    public List<Country> getCountrys(){
        return countries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.countyes_dapter_item, parent, false);
            holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }
        // This indexes countries, the list that also backs the superclass, so a row shows the same
        // item that getItem returns for that position.
        holder.countryName.setText(countries.get(position).getSelf_name());
        return convertView;
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // When an item is picked, the text field shows the country's self name instead of the
            // object's toString.
            return ((Country) (resultValue)).getSelf_name();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;
            if (constraint != null) {
                // A new list each pass, so a pass never changes the list an earlier one published.
                suggestions = new ArrayList<>();
                for (Country country : tempItems) {
                    // The match is a case-insensitive prefix match: "ge" keeps "Germany" and
                    // "Georgia" but not "Algeria".
                    if (country.getSelf_name().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(country);
                    }
                }
                filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            } else {
                // A null constraint gives empty results with count 0, and publishResults ignores
                // those.
                filterResults = new FilterResults();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With zero matches the old list stays visible; only a non-empty result replaces
            // countries, followed by notifyDataSetChanged so the drop-down redraws.
            if (results != null && results.count > 0) {
                countries.clear();
                for (Country c : (ArrayList<Country>) results.values) {
                    countries.add(c);
                }
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {

        return nameFilter;
    }

}
