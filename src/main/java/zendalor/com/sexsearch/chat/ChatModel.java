package zendalor.com.sexsearch.chat;

import android.content.Context;
import android.util.Pair;

import zendalor.com.sexsearch.ankets.Anketa;

import java.util.List;

/**
 * The chat connection: socket.io events and the chat calls of the PHP API. Results come back
 * through the listeners.
 */
public interface ChatModel {

    interface OnIncomingMessage {
        void onSuccesIncomingMessage(Message message, String roomId);

        void onErrorIncomingMessage();
    }

    interface OnChatCheckOnline {
        void onSuccesChatCheckOnline(List<String> userIdOnlineList);

        void onErrorChatCheckOnline();
    }

    interface OnLoadLastMessages {
        void onSuccesLoadLastMessages(List<Message> messageList);

        void onErrorLoadLastMessages(Throwable throwable);
    }

    interface OnStartWatching {
        void onSuccesStartWatching(String roomId, String userId, long timeServer);

        void onErrorStartWatching(Throwable throwable);
    }

    interface OnStopWatching {
        void onSuccesStopWatching(String roomId, String userId, long timeServer);

        void onErrorStopWatching(Throwable throwable);
    }

    interface OnTyping {
        void onStopTyping(String userId);

        void onStartTyping(String userId, String roomId);
    }

    interface OnLoadLikeToMe {
        void onLoadNewLikeToMeSucces(List<Anketa> anketaList);

        void onLoadNewLikeToMeError(Throwable throwable);
    }

    interface OnConnectChat {
        /**
         * The messages that had failed to send and were sent again on this connect, with their
         * room ids.
         */
        void onConnectSucces(List<Pair<Message, String>> listMessageAndRoomId);

        void onConnectError();
    }

    interface OnSendMessage {
        void onSendMessageSucces(Message message, String roomId);

        void onSendMessageError(Message message, String roomId, Throwable throwable);
    }

    void connectChat(OnConnectChat onConnectChat);

    void disconnectChat();

    /**
     * A null message sends the admin message that opens a room after a mutual like.
     */
    void sendMessage(Message message, String roomId, OnSendMessage onSendMessage);

    void joinToRoom(List<String> roomIds);

    void chatCheckOnline(List<String> anketForUser);

    void loadLastMessages(String chatId, String time, int page, Context context);

    void stopWatching(String roomId, OnStopWatching onStopWatching);

    void startWatching(String roomId, OnStartWatching onStartWatching);

    void forceLeaveRoom(String roomId);

    void forceJoinRoom(String roomId, String anotherUserId);

    void startTypingRoom(String roomId);

    void stopTypingRoom(String roomId);

    void loadNewLikeToMe();

    void adminKickPunch(String userId);
}
