/*
 * Common view of a chat message used by the presenter and service: times, sender, delivery and
 * read state.
 */
package zendalor.com.sexsearch.chat;

public interface Message {

    void setSendingTime(String sendingTime);

    String getSendingTime();

    void setSendingTimeServer(long sendingTimeServer);

    long getServerTime();

    void setSuccesSend(boolean succesSend);

    String getSenderId();

    void setReadMessage(boolean isRead);
}
