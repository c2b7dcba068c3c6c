/*
 * Actions of the chat screen for one room, which ChatService carries out over the bus.
 * ChatActivity calls onCreate first and onDestroy last, and uses startWatching and stopWatching
 * from onResume and onPause.
 */
package zendalor.com.sexsearch.chat;

import android.content.Context;

import zendalor.com.sexsearch.User;

import java.util.Map;

/**
 * Chat actions of the open room, handed to ChatService over the bus.
 */
public interface ChatPresenter {
    void sendMessage(Message mesage, String roomId);

    void joinRoom(String roomId);

    void forceJoinRoom(String roomId, String anotherUserId);

    void stopWatching(String roomId);

    void startWatching(String roomId);

    /**
     * ChatActivity passes "-1" as the time and a page number counting up from 1.
     */
    void loadLastMessages(String roomId, String time, int page, Context context);

    void startTyping(String roomId);

    void stopTyping(String roomId);

    void connectChat();

    String getRoomId();

    User getUser();

    void onDestroy();

    void onResume();

    void onPause();

    void onCreate();

    Map<String, ChatPresenterImpl.TimeReadChat> getMapReadMessage();
}
