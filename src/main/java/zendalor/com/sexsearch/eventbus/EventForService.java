/*
 * Bus event that asks ChatService for work. The type field says what to do, and each constructor
 * fills the values that its kinds of work need, leaving the other fields null, 0 or false.
 */
package zendalor.com.sexsearch.eventbus;

import android.content.Context;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.chat.Message;

import java.util.Collections;
import java.util.List;

/**
 * Work for ChatService. The subscriber switches on type; each constructor fills the values that
 * its types carry.
 */
public class EventForService {
    public String type;
    private String roomId;
    private String anotherUserId;
    /**
     * The user ids to check, set only by the (String, List) constructor.
     */
    private List<String> anketForUser;
    private String time;
    /**
     * 0 unless the five-argument history constructor is used. ChatActivity's pages start at 1.
     */
    private int page;
    /**
     * The Context is held by the event until the service has handled it.
     */
    private Context context;
    private Message chatMessage;
    private User user;
    private boolean playingSound;

    public EventForService(String type) {
        this.type = type;
    }

    public EventForService(String type, String roomId) {
        this.type = type;
        this.roomId = roomId;
    }

    public EventForService(String type, String roomId, String anotherUserId) {
        this.type = type;
        this.roomId = roomId;
        this.anotherUserId = anotherUserId;
    }

    public EventForService(String type, List<String> anketForUser) {
        this.type = type;
        this.anketForUser = anketForUser;
    }

    /**
     * Used for history requests: room, time, page and the Context that the load needs.
     */
    public EventForService(String type, String roomId, String time, int page, Context context) {
        this.type = type;
        this.roomId = roomId;
        this.time = time;
        this.page = page;
        this.context = context;
    }

    /**
     * With a null message, the service is asked to send the admin message that opens a room.
     */
    public EventForService(String type, Message chatMessage, String roomId) {
        this.type = type;
        this.chatMessage = chatMessage;
        this.roomId = roomId;
    }

    public EventForService(String type, User user) {
        this.type = type;
        this.user = user;
    }

    public EventForService(String type, boolean playingSound) {
        this.type = type;
        this.playingSound = playingSound;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * "joinRoom" carries one room id; it is read as the list of rooms to join.
     */
    public List<String> getRoomIds() {
        // Wraps the single room id in an immutable one-element list, so the join code can take a
        // list. A null room id gives a list that holds null.
        return Collections.singletonList(roomId);
    }

    public String getAnotherUserId() {
        return anotherUserId;
    }

    public List<String> getAnketForUser() {
        return anketForUser;
    }

    public String getTime() {
        return time;
    }

    public int getPage() {
        return page;
    }

    public Context getContext() {
        return context;
    }

    public Message getChatMessage() {
        return chatMessage;
    }

    public User getUser() {
        return user;
    }

    public boolean isPlayingSound() {
        return playingSound;
    }
}
