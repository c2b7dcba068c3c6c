/*
 * Shows a list of Anketa profiles as chat-room rows in a RecyclerView. Each row gets a name, the
 * last message text and time from the first entry of the profile's message info list, a
 * new-message badge, and an avatar loaded with Picasso. The adapter keeps the list by reference.
 * setAnketas replaces the list and remove shrinks it. The ViewHolder sends row clicks, with the
 * adapter position, to the IMyViewHolderClicks listener passed to the constructor.
 */
package zendalor.com.sexsearch.rooms.fragments.rooms;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.chat.Message;
import zendalor.com.sexsearch.chat.TextMessage;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.instruction.CircularTextView;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;

import java.util.List;

public class RoomsAdapter extends RecyclerView.Adapter<RoomsAdapter.ViewHolder> {

    /**
     * Assigned, not copied, so remove also changes the caller's list.
     */
    private List<Anketa> anketas;


    private Context context;


    private ViewHolder.IMyViewHolderClicks listener;

    /**
     * Does not notify; the caller must call notifyDataSetChanged afterwards, as
     * RoomsFragment.showAllRoom does.
     */
    public void setAnketas(List<Anketa> anketas) {
        this.anketas = anketas;
    }


    public RoomsAdapter(List<Anketa> anketa, Context context, ViewHolder.IMyViewHolderClicks listener) {
        this.anketas = anketa;
        this.context = context;
        this.listener = listener;
    }


    /**
     * Out-of-range positions make List.remove throw IndexOutOfBoundsException; on success every
     * row is rebound.
     */
    public void remove(int position){
        anketas.remove(position);
        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room, null);
        ViewHolder viewHolder = new ViewHolder(view, listener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // getMessageUserIdInfo must not return null here, or this throws a NullPointerException.
        int messageCount = anketas.get(position).getMessageUserIdInfo().size();

        holder.txtAnketName.setText(anketas.get(position).getUserName());
        // A recycled row still shows its previous chat's message and time until they are set.
        holder.txtLastMessage.setText("");
        holder.txtLastTimeMessage.setText("");

        // With no message info, the row keeps the empty text and time set just above.
        if (messageCount!=0) {
            Message message = anketas.get(position)
                    .getMessageUserIdInfo()
                    .get(0)
                    .getChatMessage();


            // Only text messages show a time; other messages, such as photos, leave both fields
            // empty.
            if (message instanceof TextMessage) {

                String dateMessage = anketas.get(position)
                        .getMessageUserIdInfo()
                        .get(0)
                        .getChatTime();
                // chatTime comes either already formatted, recognised by a ':', or as seconds; for
                // example "1500000000" becomes 1500000000000 ms before Utils.getDate formats it.
                // Any other text without ':' makes Long.parseLong throw.
                if (dateMessage.contains(":")) {
                    holder.txtLastTimeMessage.setText(dateMessage);
                } else {
                if (!dateMessage.equals("")) holder.txtLastTimeMessage.setText(Utils.getDate(String.valueOf(Long.parseLong(dateMessage)*1000)));
                else holder.txtLastTimeMessage.setText(dateMessage);}


                holder.txtLastMessage.setText(((TextMessage) message).getContent());
            } else
                holder.txtLastMessage.setText("");
        }

        // The badge is set even when the count is 0.
        holder.txtCountNewMessage.setText(String.valueOf(anketas.get(position).getCountNewMessage()));


        // The avatar URL is Config.BASE_URL + "avatars/" + the profile photo name; fit() scales
        // the image to the ImageView.
        Picasso.with(context).load(Config.BASE_URL + "avatars/" + anketas.get(position).getAnketPhoto()).fit()
                .into(holder.imgAnketAvatar);

    }


    @Override
    public int getItemCount() {

        return anketas.size();
    }


    /**
     * Looks up the row views once, styles the badge, and registers itself as click listener on
     * five of the views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtAnketName;
        TextView txtLastTimeMessage;
        TextView txtLastMessage;
        ImageView imgAnketAvatar;
        ImageView imgBanUser;
        CircularTextView txtCountNewMessage;


        /**
         * The same listener instance is shared by every holder this adapter creates.
         */
        IMyViewHolderClicks iMyViewHolderClicks;

        interface IMyViewHolderClicks {
            void onChatOpenClick(View caller,int position);
            void onBanClick(int position);
            void onImgClick(int position);
        }


        public ViewHolder(View itemView, IMyViewHolderClicks listener) {
            super(itemView);
            iMyViewHolderClicks = listener;
            imgAnketAvatar = (ImageView) itemView.findViewById(R.id.anket_avatar);
            txtAnketName = (TextView) itemView.findViewById(R.id.anket_name);
            txtLastTimeMessage = (TextView) itemView.findViewById(R.id.last_time_message);
            txtLastMessage = (TextView) itemView.findViewById(R.id.last_message);
            imgBanUser = (ImageView) itemView.findViewById(R.id.image_ban_user);
            txtCountNewMessage = (CircularTextView) itemView.findViewById(R.id.count_new_message);
            // The badge uses the same colour for fill and outline, so the stroke does not stand
            // out.
            txtCountNewMessage.setStrokeWidth(1);
            // The badge colours come from the row's context.
            txtCountNewMessage.setSolidColor(itemView.getContext().getResources().getColor(R.color.colorImRed));
            txtCountNewMessage.setStrokeColor(itemView.getContext().getResources().getColor(R.color.colorImRed));

            // The badge itself gets no click listener, so taps on it reach none of these
            // callbacks.
            imgAnketAvatar.setOnClickListener(this);
            txtAnketName.setOnClickListener(this);
            txtLastTimeMessage.setOnClickListener(this);
            txtLastMessage.setOnClickListener(this);
            imgBanUser.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // While a layout is pending this can be RecyclerView.NO_POSITION (-1); it is passed on
            // unchanged.
            int position = getAdapterPosition();
            switch (view.getId()) {
                case R.id.anket_avatar:
                    iMyViewHolderClicks.onImgClick(position);
                    break;
                case R.id.image_ban_user:
                    // The "playClick" event is posted to the bus before the listener hears of the
                    // ban click.
                    BusProvider.getInstance().post(new EventForService("playClick"));
                    iMyViewHolderClicks.onBanClick(position);
                    break;
                // The name, time and last-message views all open the chat in the same way.
                case R.id.anket_name:
                    iMyViewHolderClicks.onChatOpenClick(view,position);
                    break;
                case R.id.last_time_message:
                    iMyViewHolderClicks.onChatOpenClick(view,position);
                    break;
                case R.id.last_message:
                    iMyViewHolderClicks.onChatOpenClick(view,position);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns the base adapter's value, which is RecyclerView.NO_ID unless stable ids are set
        // up.
        return super.getItemId(position);
    }
}
