/*
 * Screen contract the presenter drives: it pushes message, typing and error updates, and reads
 * back the shown messages so it can mark them read.
 */
package zendalor.com.sexsearch.chat;

import java.util.List;

public interface ChatView {
    void showIncomingMessage(Message message);

    void showSuccesSendMessage(Message message);

    void showErrorSendMessage(Message message);

    void showSuccesLoadLastMessage(List<Message> messagesList);

    void updateStateMessages(long serverTime);

    void showStopTyping(String userId);

    void showStarTyping(String userId, String roomId);

    void showInternetExeption(Throwable throwable);

    void updateErrorSendingMessage(Message message);

    List<Message> getAllMessageFromChat();
}
