/*
 * RecyclerView adapter that shows each Anketa as a row with its user name and an avatar loaded by
 * Picasso. Row taps go from ViewHolder to an IMyViewHolderClicks listener with the adapter
 * position, and getCurrentAnket maps that position back to the entry. setAnketas only swaps the
 * backing list reference, so the caller has to notify the adapter afterwards.
 */
package zendalor.com.sexsearch.rooms.fragments.liketome;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.rooms.fragments.RoundRectCornerImageView;

import java.util.List;

public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.ViewHolder> {

    private List<Anketa> anketas;
    private Context context;
    private ViewHolder.IMyViewHolderClicks listener;

    public void setAnketas(List<Anketa> anketas) {
        this.anketas = anketas;
    }

    public LikesAdapter(List<Anketa> anketas, Context context, ViewHolder.IMyViewHolderClicks listener) {
        this.anketas = anketas;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list, such as
     * NO_POSITION.
     */
    public  Anketa getCurrentAnket(int position) {
        return anketas.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_like, null);
        ViewHolder viewHolder = new ViewHolder(view, listener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.anketName.setText(anketas.get(position).getUserName());
        // A photo name "a.jpg" loads from Config.BASE_URL + "avatars/a.jpg"; fit() scales the
        // image to the ImageView's measured size.
        Picasso.with(context).load(Config.BASE_URL + "avatars/" + anketas.get(position).getAnketPhoto()).fit().into(holder.anketAvatar);
    }

    @Override
    public int getItemCount() {
        return anketas.size();
    }

    /**
     * Holds a row's avatar and name views and reports taps on the whole row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IMyViewHolderClicks iMyViewHolderClicks;
        RoundRectCornerImageView anketAvatar;
        TextView anketName;

        public ViewHolder(View itemView, IMyViewHolderClicks listener) {
            super(itemView);
            this.iMyViewHolderClicks = listener;
            anketAvatar = (RoundRectCornerImageView) itemView.findViewById(R.id.like_avatar);
            anketName = (TextView) itemView.findViewById(R.id.like_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION while the row is being rebound; that value is
            // passed on unchanged, leaving the check to the listener.
            int position = getAdapterPosition();
            iMyViewHolderClicks.onMyClick(view, position);
        }

        /**
         * Callback that receives the tapped view and its adapter position.
         */
        interface IMyViewHolderClicks {
            void onMyClick(View caller, int position);
        }
    }
}
