/*
 * Shows one chat room as a list and turns user actions into calls on a ChatPresenterImpl built
 * with this activity as its ChatView. onCreate joins the room and asks for page 1 of the history.
 * Each scroll that reaches the top asks for the next page, and showSuccesLoadLastMessage puts the
 * result above the existing rows. A sent message goes into the list first and then to the
 * presenter, whose callbacks only redraw rows. Watching the room follows onResume and onPause, and
 * the typing state is reported only when the input goes from empty to non-empty or back.
 */
package zendalor.com.sexsearch.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.location.settings_avatar.ImagePicker;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat of one room: its history from the server, page by page as the list is scrolled to its
 * top, text and photo messages, typing and read marks. It is started with the extras "user",
 * "roomId" and "anketa" (the partner's profile).
 */
public class ChatActivity extends AppCompatActivity implements ChatView, View.OnClickListener {
    /**
     * Marks the image-picker result in onActivityResult, where it must differ from
     * Crop.REQUEST_CROP because the two results are told apart by request code.
     */
    private static final int REQUEST_PICK = 9162;

    private ChatPresenter chatPresenter;
    private User user;
    private String roomId;
    private Anketa anketa;

    private TextView txtTyping;
    private EditText edtMessage;
    private RecyclerView messagesView;
    private MessagesAdapter messagesAdapter;
    /**
     * Ordered oldest first, newest last. The adapter reads this list directly, and
     * getAllMessageFromChat returns this same list object rather than a copy.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * Number of the last history page requested. It starts at 1 for the first load and grows by
     * one each time the list is scrolled to its top.
     */
    private int page = 1;
    /**
     * Last typing state sent to the presenter, kept so that startTyping and stopTyping are called
     * only on a change.
     */
    private boolean typing;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        user = (User) getIntent().getSerializableExtra("user");
        roomId = getIntent().getStringExtra("roomId");
        anketa = (Anketa) getIntent().getSerializableExtra("anketa");
        chatPresenter = new ChatPresenterImpl(user, roomId, this);
        chatPresenter.onCreate();

        TextView txtPartnerName = (TextView) findViewById(R.id.chat_partner_name);
        // The "anketa" extra has to be present, because its user name is read here without a null
        // check.
        txtPartnerName.setText(anketa.getUserName());
        txtPartnerName.setOnClickListener(this);
        txtTyping = (TextView) findViewById(R.id.chat_typing);
        edtMessage = (EditText) findViewById(R.id.chat_input);
        findViewById(R.id.chat_send).setOnClickListener(this);
        findViewById(R.id.chat_add_photo).setOnClickListener(this);

        messagesAdapter = new MessagesAdapter();
        messagesView = (RecyclerView) findViewById(R.id.chat_recycleview);
        messagesView.setLayoutManager(new LinearLayoutManager(this));
        messagesView.setAdapter(messagesAdapter);
        messagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A negative dy means the list moved up, and canScrollVertically(-1) being false
                // means the first row is already in view.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) {
                    page++;
                    // Same call as the first load in onCreate, but with the incremented page. The
                    // reply arrives in showSuccesLoadLastMessage.
                    chatPresenter.loadLastMessages(roomId, "-1", page, ChatActivity.this);
                }
            }
        });

        edtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "a" into an empty box calls startTyping once, and more letters cause no
                // call. Emptying the box, including the setText("") after a send, calls
                // stopTyping.
                setTyping(s.length() > 0);
            }
        });

        // The room is joined before its history is requested.
        chatPresenter.joinRoom(roomId);
        chatPresenter.loadLastMessages(roomId, "-1", page, this);
    }

    private void setTyping(boolean typingNow) {
        if (typingNow == typing) return;
        typing = typingNow;
        if (typing) chatPresenter.startTyping(roomId);
        else chatPresenter.stopTyping(roomId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity watches the room only while it is in the foreground, and onPause stops this
        // again.
        chatPresenter.startWatching(roomId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        chatPresenter.stopWatching(roomId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        chatPresenter.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_send:
                // The text is trimmed, so a message of only spaces is ignored and the input is
                // left unchanged.
                String text = edtMessage.getText().toString().trim();
                if (!text.isEmpty()) {
                    edtMessage.setText("");
                    // Built with a null sending time, so the binder shows no state for it until
                    // the time is set on this message object.
                    send(new TextMessage(text, true, null, user.getUserId()));
                }
                break;
            case R.id.chat_add_photo:
                // First step of the photo flow: pick an image, crop it in onActivityResult, then
                // send the cropped file.
                startActivityForResult(ImagePicker.getPickImageIntent(this), REQUEST_PICK);
                break;
            case R.id.chat_partner_name:
                Intent intentAnket = new Intent(this, AnketsActivity.class);
                intentAnket.putExtra("user", user);
                intentAnket.putExtra("anketa", anketa);
                startActivity(intentAnket);
                break;
        }
    }

    /**
     * Adds the message to the list before handing it to the presenter, so it shows at once. The
     * presenter's success or error callbacks then only redraw it.
     */
    private void send(Message message) {
        addMessage(message);
        chatPresenter.sendMessage(message, roomId);
    }

    private void addMessage(Message message) {
        messages.add(message);
        messagesAdapter.notifyItemInserted(messages.size() - 1);
        // Keeps the newest message in view after each append, whether it was sent here or came in.
        messagesView.scrollToPosition(messages.size() - 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            // Starts cropping the picked image. The crop result comes back to this method with
            // Crop.REQUEST_CROP.
            Utils.beginCrop(ImagePicker.getUriFromResult(this, resultCode, data), this, this);
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // The local path of the cropped file is stored. Because it starts with "/", the binder
            // loads it as a file.
            send(new PhotoMessage(Crop.getOutput(data).getPath(), true));
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showIncomingMessage(Message message) {
        addMessage(message);
    }

    @Override
    public void showSuccesSendMessage(Message message) {
        // Redraws every row, because the adapter does not look up which row holds this message.
        // Its state text is read again from the message object.
        messagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void showErrorSendMessage(Message message) {
        messagesAdapter.notifyDataSetChanged();
    }

    /**
     * The server sends the newest first: the first page fills the list, an older page goes on
     * top of it.
     */
    @Override
    public void showSuccesLoadLastMessage(List<Message> messagesList) {
        // Reverses a copy, so the list the caller passed in keeps its order.
        List<Message> older = new ArrayList<>(messagesList);
        Collections.reverse(older);
        // With [m3, m4] shown and a page arriving as [m2, m1], the reversed copy [m1, m2] is
        // inserted at index 0, giving [m1, m2, m3, m4].
        messages.addAll(0, older);
        messagesAdapter.notifyDataSetChanged();
        // The sizes are equal only when the list was empty before this page, that is, on the first
        // load. Only then is it scrolled to the newest message, and an older page leaves the
        // scroll position alone.
        if (messages.size() == older.size()) messagesView.scrollToPosition(messages.size() - 1);
    }

    @Override
    public void updateStateMessages(long serverTime) {
        // Redraws all rows so that read marks changed on the message objects are shown.
        messagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void showStopTyping(String userId) {
        txtTyping.setVisibility(View.GONE);
    }

    @Override
    public void showStarTyping(String userId, String roomId) {
        txtTyping.setVisibility(View.VISIBLE);
    }

    @Override
    public void showInternetExeption(Throwable throwable) {
        Utils.chekIntetnerExeption(throwable, this);
    }

    /**
     * The message that had failed has been sent again.
     */
    @Override
    public void updateErrorSendingMessage(Message message) {
        // Changes the message object itself. Because the list holds that object, the redraw shows
        // it as sent.
        message.setSuccesSend(true);
        messagesAdapter.notifyDataSetChanged();
    }

    @Override
    public List<Message> getAllMessageFromChat() {
        // The live list is returned, so anything done to it changes what the adapter shows at the
        // next redraw.
        return messages;
    }

    private class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Every message that is not a PhotoMessage is treated as a TextMessage below.
            Message message = messages.get(position);
            boolean mine;
            boolean sent;
            boolean read;
            if (message instanceof PhotoMessage) {
                final PhotoMessage photoMessage = (PhotoMessage) message;
                mine = photoMessage.isMine();
                sent = photoMessage.isSuccesSend();
                read = photoMessage.isRead();
                holder.txtText.setVisibility(View.GONE);
                holder.imgPhoto.setVisibility(View.VISIBLE);
                String path = photoMessage.getPath();
                // A path starting with "/" is a local file, such as a freshly cropped photo, and
                // anything else is parsed as a URI.
                Picasso.with(ChatActivity.this).load(path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path)).into(holder.imgPhoto);
                // The listener is set again on every bind, so a reused holder opens the photo of
                // its current message.
                holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogImgView.newInstance(photoMessage.getPath()).show(getFragmentManager(), "dialogImgView");
                    }
                });
            } else {
                TextMessage textMessage = (TextMessage) message;
                mine = textMessage.isMine();
                sent = textMessage.isSuccesSend();
                read = textMessage.isRead();
                holder.imgPhoto.setVisibility(View.GONE);
                holder.txtText.setVisibility(View.VISIBLE);
                holder.txtText.setText(textMessage.getContent());
            }
            holder.txtTime.setText(message.getSendingTime());
            // The bubble background depends only on whether this user wrote the message.
            holder.container.setBackgroundResource(mine ? R.drawable.button_start_corner : R.drawable.button_register_corner);
            // Only a message that has been sent or has failed has a sending time.
            if (!mine || message.getSendingTime() == null) {
                holder.txtState.setText("");
            } else if (!sent) {
                // A message of this user with a sending time but not marked as sent is shown as
                // failed. A sent one shows read or sent depending on its read flag.
                holder.txtState.setText(R.string.message_failed);
            } else {
                holder.txtState.setText(read ? R.string.message_read : R.string.message_sent);
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * Looks up the row's views once when the holder is created, so binding only sets their
         * content.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            View container;
            TextView txtText;
            ImageView imgPhoto;
            TextView txtTime;
            TextView txtState;

            ViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.message_container);
                txtText = (TextView) itemView.findViewById(R.id.message_text);
                imgPhoto = (ImageView) itemView.findViewById(R.id.message_photo);
                txtTime = (TextView) itemView.findViewById(R.id.message_time);
                txtState = (TextView) itemView.findViewById(R.id.message_state);
            }
        }
    }
}
