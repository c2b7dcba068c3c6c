/*
 * Bus event that carries a ChatService result to the open chat. The type field names the result,
 * and each constructor fills only the fields of its kind of result, leaving the rest null or 0.
 */
package zendalor.com.sexsearch.eventbus;

import android.util.Pair;

import zendalor.com.sexsearch.chat.Message;

import java.util.List;

/**
 * Results from ChatService for the open chat. The subscriber switches on type.
 */
public class EventForChatPresenter {
    public String type;
    private Message message;
    private String roomId;
    private String userId;
    /**
     * Stays 0 unless the four-argument constructor is used.
     */
    private long timeServer;
    private List<Message> messageList;
    private Throwable throwable;
    private List<Pair<Message, String>> listPairRoomId;

    public EventForChatPresenter(String type, Message message, String roomId) {
        this.type = type;
        this.message = message;
        this.roomId = roomId;
    }

    /**
     * A List<Message> parameter here rules out another constructor of the form (String,
     * List<Pair<Message, String>>), because both have the same erasure. The pair list is therefore
     * passed first in the last constructor.
     */
    public EventForChatPresenter(String type, List<Message> messageList) {
        this.type = type;
        this.messageList = messageList;
    }

    public EventForChatPresenter(String type, Throwable throwable) {
        this.type = type;
        this.throwable = throwable;
    }

    public EventForChatPresenter(String type, String userId) {
        this.type = type;
        this.userId = userId;
    }

    /**
     * Takes the user id before the room id, while the four-argument constructor takes the room id
     * first. Callers must keep each order.
     */
    public EventForChatPresenter(String type, String userId, String roomId) {
        this.type = type;
        this.userId = userId;
        this.roomId = roomId;
    }

    public EventForChatPresenter(String type, String roomId, String userId, long timeServer) {
        this.type = type;
        this.roomId = roomId;
        this.userId = userId;
        this.timeServer = timeServer;
    }

    /**
     * Its argument order is reversed compared with the other constructors, so its erasure differs
     * from the (String, List) constructor above.
     */
    public EventForChatPresenter(List<Pair<Message, String>> listPairRoomId, String type) {
        this.type = type;
        this.listPairRoomId = listPairRoomId;
    }

    public Message getMessage() {
        return message;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }

    public long getTimeServer() {
        return timeServer;
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public List<Pair<Message, String>> getListPairRoomId() {
        return listPairRoomId;
    }
}
