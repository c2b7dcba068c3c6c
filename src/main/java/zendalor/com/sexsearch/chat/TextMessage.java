/*
 * Holds one text message, with who sent it, when, and its delivery and read flags. The flags
 * change in place through the setters, so anything holding the same object sees the new state.
 */
package zendalor.com.sexsearch.chat;

import java.io.Serializable;

/**
 * PhotoMessage's twin for text. The shorter constructors leave sendingTimeServer at 0, and the
 * three-argument one leaves senderId null.
 */
public class TextMessage implements Message, Serializable {
    private String content;
    private boolean isMine;
    /**
     * Null until it is set. While it is null, ChatActivity shows no delivery state for the
     * message.
     */
    private String sendingTime;
    private long sendingTimeServer;
    /**
     * False until setReadMessage is called.
     */
    private boolean read;
    private String senderId;
    /**
     * False until setSuccesSend is called, so a message of this user that has a sending time shows
     * as failed before then.
     */
    private boolean succesSend;

    public TextMessage(String content, boolean isMine, String sendingTime) {
        this.content = content;
        this.isMine = isMine;
        this.sendingTime = sendingTime;
    }

    public TextMessage(String content, boolean isMine, String sendingTime, String senderId) {
        this(content, isMine, sendingTime);
        this.senderId = senderId;
    }

    /**
     * Each longer constructor calls the shorter one and sets one more field. For example, ("hi",
     * true, "12:00", 5, "u1") sets all five of those values.
     */
    public TextMessage(String content, boolean isMine, String sendingTime, long sendingTimeServer, String senderId) {
        this(content, isMine, sendingTime, senderId);
        this.sendingTimeServer = sendingTimeServer;
    }

    public String getContent() {
        return content;
    }

    public boolean isMine() {
        return isMine;
    }

    @Override
    public String getSendingTime() {
        return sendingTime;
    }

    @Override
    public void setSendingTime(String sendingTime) {
        this.sendingTime = sendingTime;
    }

    @Override
    public void setSendingTimeServer(long sendingTimeServer) {
        this.sendingTimeServer = sendingTimeServer;
    }

    @Override
    public long getServerTime() {
        return sendingTimeServer;
    }

    public boolean isSuccesSend() {
        return succesSend;
    }

    @Override
    public void setSuccesSend(boolean succesSend) {
        this.succesSend = succesSend;
    }

    @Override
    public String getSenderId() {
        return senderId;
    }

    public boolean isRead() {
        return read;
    }

    @Override
    public void setReadMessage(boolean isRead) {
        read = isRead;
    }
}
