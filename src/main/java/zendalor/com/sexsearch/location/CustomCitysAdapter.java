/*
 * Backs the city auto-complete: it shows each City by name in a recycled row and filters the
 * cities by name prefix. It keeps two lists. tempItems holds every city loaded and is what the
 * filter searches. citys is the list handed to the superclass and shown, and each filter pass with
 * matches overwrites it. addAll resets both lists before loading a new set, so cities from an
 * earlier load do not stay.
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

public class CustomCitysAdapter extends ArrayAdapter<City> implements Filterable {
    /**
     * Keeps the row's TextView in the row's tag so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView countryName;
    }

    private Context context;
    private List<City> citys, tempItems, suggestions;

    public CustomCitysAdapter(Context context, List<City> citys) {
        super(context, 0, citys);
        this.context = context;
        this.citys = citys;
        tempItems = new ArrayList<City>(citys);
        suggestions = new ArrayList<City>();

    }

    @Override
    public void addAll(Collection<? extends City> collection) {
        // citys is the same list object given to the superclass, so clearing it and then calling
        // super.addAll replaces the shown items instead of appending to them.
        citys.clear();
        tempItems.clear();
        tempItems.addAll(collection);
        super.addAll(collection);
    }

    public List<City> getCitys(){
        return citys;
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
        // This reads from citys, the filtered list, so positions match what the drop-down shows.
        holder.countryName.setText(citys.get(position).getCityName());
        return convertView;
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((City) (resultValue)).getCityName();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults filterResults;
            if (constraint != null) {
                // A new list each pass, so a pass never changes the list an earlier one published.
                suggestions = new ArrayList<City>();
                for (City city : tempItems) {
                    // The match is a case-insensitive prefix match: typing "mo" keeps "Moscow" but
                    // not "Kimovsk", which only contains it.
                    if (city.getCityName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(city);
                    }
                }
                filterResults = new Filter.FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            } else {
                // A null constraint gives empty results with count 0, and publishResults ignores
                // those.
                filterResults = new Filter.FilterResults();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // When nothing matches, the previous list stays on screen instead of the drop-down
            // emptying; only a non-empty result replaces citys, followed by a redraw.
            if (results != null && results.count > 0) {
                citys.clear();
                for (City c : (ArrayList<City>) results.values) {
                    citys.add(c);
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
