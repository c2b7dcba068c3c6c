/*
 * Image chat message holding a path, ownership, display time, server timestamp, sender, and
 * delivery and read flags, all in plain mutable fields. It is Serializable, and equals and
 * hashCode compare every field.
 */
package zendalor.com.sexsearch.chat;

import java.io.Serializable;

public class PhotoMessage implements Message, Serializable {
    private String path;
    private boolean isMine;
    private String sendingTime;
    private long sendingTimeServer;
    private boolean read;
    private String senderId;
    private boolean succesSend;

    /**
     * Leaves server time 0, sender null and both flags false; the three-argument form below adds
     * only the display time.
     */
    public PhotoMessage(String path, boolean isMine) {
        this.path = path;
        this.isMine = isMine;
    }

    /**
     * The only constructor that sets server time and sender, which the presenter needs for read
     * state and room matching.
     */
    public PhotoMessage(String path, boolean isMine, String sendingTime, long sendingTimeServer, String senderId) {
        this.sendingTime = sendingTime;
        this.path = path;
        this.isMine = isMine;
        this.sendingTimeServer = sendingTimeServer;
        this.senderId = senderId;
    }

    public PhotoMessage(String path, boolean isMine, String sendingTime) {
        this.sendingTime = sendingTime;
        this.path = path;
        this.isMine = isMine;
    }

    public String getSendingTime() {
        return sendingTime;
    }

    public void setSendingTime(String sendingTime) {
        this.sendingTime = sendingTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isMine() {
        return isMine;
    }

    public void setMine(boolean mine) {
        isMine = mine;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public long getSendingTimeServer() {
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
    public void setSendingTimeServer(long sendingTimeServer) {
        this.sendingTimeServer = sendingTimeServer;
    }

    @Override
    public long getServerTime() {
        // Same field as getSendingTimeServer; the presenter compares it with the watching times.
        return sendingTimeServer;
    }

    @Override
    public void setReadMessage(boolean isRead) {
        read = isRead;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public boolean equals(Object o) {
        // Requires an exact class match, so a subclass never equals a PhotoMessage. Because read
        // and succesSend take part, marking a message read or sent changes its equality and hash
        // code.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoMessage that = (PhotoMessage) o;

        if (isMine != that.isMine) return false;
        if (sendingTimeServer != that.sendingTimeServer) return false;
        if (read != that.read) return false;
        if (succesSend != that.succesSend) return false;
        if (sendingTime != null ? !sendingTime.equals(that.sendingTime) : that.sendingTime != null)
            return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        return senderId != null ? senderId.equals(that.senderId) : that.senderId == null;

    }

    @Override
    public int hashCode() {
        // Same seven fields as equals, each combined with multiplier 31; null strings count as 0.
        int result = sendingTime != null ? sendingTime.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (isMine ? 1 : 0);
        // Folds the 64-bit time into an int by XOR of its halves: 0x100000002 gives 1 ^ 2 = 3.
        result = 31 * result + (int) (sendingTimeServer ^ (sendingTimeServer >>> 32));
        result = 31 * result + (read ? 1 : 0);
        result = 31 * result + (succesSend ? 1 : 0);
        result = 31 * result + (senderId != null ? senderId.hashCode() : 0);
        return result;
    }
}
