/*
 * Connects a chat screen to ChatService over the event bus: user actions are posted as
 * EventForService commands, and the service's answers come back as EventForChatPresenter events
 * that onEventForChatPresenter turns into ChatView calls. The open room id, the presenter that set
 * it and the per-room watching times are static, so every instance shares them. The partner's
 * start and stop watching timestamps decide whether a sent or loaded message counts as read.
 * onCreate must register the instance before service replies can reach it, and onDestroy
 * unregisters it and drops the view.
 */
package zendalor.com.sexsearch.chat;

import android.content.Context;
import android.util.Pair;

import com.squareup.otto.Subscribe;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.AnketsView;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForChatPresenter;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.network.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatPresenterImpl implements ChatPresenter {
    private ChatView chatView;
    /**
     * Room currently open on screen, shared by all instances; the handlers compare incoming events
     * against it, and currentRoomId() exposes it without an instance.
     */
    private static String roomId;
    /**
     * The presenter that set roomId last; only its onDestroy resets it.
     */
    private static ChatPresenterImpl roomIdOwner;
    private AnketsView anketsView;
    private User user;
    /**
     * Per-room server times at which the chat partner started and stopped watching; static, so the
     * times outlive a single chat screen.
     */
    private static Map<String, TimeReadChat> mapReadMessage;

    /**
     * Claims the shared room id for this presenter and seeds a zeroed TimeReadChat for each of the
     * user's rooms that has no entry yet; existing entries keep their times.
     */
    public ChatPresenterImpl(User user, String roomId, ChatView chatView) {
        this.user = user;
        this.chatView = chatView;
        this.roomId = roomId;
        roomIdOwner = this;
        if (mapReadMessage == null) mapReadMessage = new HashMap<>();
        for (String roomdId : user.getRoomdsId()) {
            if (!mapReadMessage.containsKey(roomdId)) mapReadMessage.put(roomdId, new TimeReadChat());
        }
    }

    public ChatPresenterImpl() {
    }

    /**
     * Each command method only posts an EventForService whose type string ChatService switches on;
     * any result returns later through the bus, not as a return value.
     */
    @Override
    public void sendMessage(Message mesage, String roomId) {
        BusProvider.getInstance().post(new EventForService("sendMessage", mesage, roomId));
    }

    @Override
    public void joinRoom(String roomId) {
        // ChatService reads this event's rooms through getRoomIds(), not getRoomId().
        BusProvider.getInstance().post(new EventForService("joinRoom", roomId));
    }

    @Override
    public void forceJoinRoom(String roomId, String anotherUserId) {
        BusProvider.getInstance().post(new EventForService("forceJoinRoom", roomId, anotherUserId));
    }

    @Override
    public void stopWatching(String roomId) {
        BusProvider.getInstance().post(new EventForService("stopWatching", roomId));
    }

    @Override
    public void startWatching(String roomId) {
        BusProvider.getInstance().post(new EventForService("startWatching", roomId));
    }


    @Override
    public void loadLastMessages(String roomId, String time, int page, Context context) {
        BusProvider.getInstance().post(new EventForService("loadLastMessage", roomId, time, page, context));
    }


    @Override
    public void startTyping(String roomId) {
        BusProvider.getInstance().post(new EventForService("startTyping", roomId));
    }

    @Override
    public void stopTyping(String roomId) {
        BusProvider.getInstance().post(new EventForService("stopTyping", roomId));
    }

    @Override
    public void connectChat() {
        // In ChatService this type only shows a toast; the connection itself is opened when the
        // service starts.
        BusProvider.getInstance().post(new EventForService("connectChat"));
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void onDestroy() {
        // After this, later bus events no longer reach the handler, which uses the view that is
        // cleared next.
        BusProvider.getInstance().unregister(this);
        chatView = null;
        // Resets the shared room id unless a newer presenter has set it, as when the next chat
        // screen is created before this one is destroyed. currentRoomId() then returns "1" until
        // another presenter is constructed.
        if (roomIdOwner == this) roomId = "1";
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onCreate() {
        // Commands can be posted without registering, but the service's answers are delivered only
        // to registered instances.
        BusProvider.getInstance().register(this);
    }

    @Override
    public Map<String, TimeReadChat> getMapReadMessage() {
        // Returns the shared map itself, so changes by a caller are seen by every presenter.
        return mapReadMessage;
    }

    /**
     * Holds the two watching timestamps for one room; zero means that event has not happened yet.
     * As a non-static inner class, each instance keeps a reference to the presenter that created
     * it.
     */
    public class TimeReadChat {
        private long starWatching;
        private long stopWatching;

        public long getStarWatching() {
            return starWatching;
        }

        public void setStarWatching(long starWatching) {
            this.starWatching = starWatching;
        }

        public long getStopWatching() {
            return stopWatching;
        }

        public void setStopWatching(long stopWatching) {
            this.stopWatching = stopWatching;
        }
    }

    /**
     * Gives the open room id without an instance: null before any presenter is built with
     * arguments, "1" after the owning presenter is destroyed.
     */
    public static String currentRoomId() {
        return roomId;
    }

    /**
     * Dispatches on event.type; the read-state cases look up the open room's times rather than the
     * event's own room.
     */
    @Subscribe
    public void onEventForChatPresenter(final EventForChatPresenter event) {

        switch (event.type) {

            case "sendMessageSucces":
                // When the open room has no entry, the message keeps its current read flag.
                if (mapReadMessage.containsKey(roomId)) {
                    long timeServer = event.getMessage().getServerTime();
                    long stopWatching = mapReadMessage.get(roomId).getStopWatching();
                    long startWatching = mapReadMessage.get(roomId).getStarWatching();
                    // Read means the message is newer than the partner's last stop and that stop
                    // came before the last start. Example: start 100, stop 50, message 120 gives
                    // read; start 100, stop 150, message 200 gives unread, since 150 is not below
                    // 100.
                    if (timeServer > stopWatching && stopWatching < startWatching) {
                        event.getMessage().setReadMessage(true);
                    } else {
                        event.getMessage().setReadMessage(false);
                    }
                }
                chatView.showSuccesSendMessage(event.getMessage());
                break;

            case "sendMessageError":
                chatView.showErrorSendMessage(event.getMessage());
                break;

            case "incomingMessage":
                // The room id is derived from the sender and our own user id. Only a match with
                // the open room is shown; ChatService posts the notification for every message.
                if (Utils.generedRoomId(event.getMessage().getSenderId(), user.getUserId()).equals(roomId)) {
                    chatView.showIncomingMessage(event.getMessage());
                }
                break;

            case "loadLastMessage":
                for (Message mes : event.getMessageList()) {
                    if (mapReadMessage.containsKey(roomId)) {
                        long timeServer = mes.getServerTime();
                        long stopWatching = mapReadMessage.get(roomId).getStopWatching();
                        // History uses only the stop time: with stop 0 every message is read; with
                        // stop 500, a message at 600 is unread and one at 400 is read.
                        if (stopWatching != 0 & (timeServer > stopWatching)) {
                            mes.setReadMessage(false);
                        } else {
                            mes.setReadMessage(true);
                        }
                    }
                }
                chatView.showSuccesLoadLastMessage(event.getMessageList());
                break;

            case "stopWatching":
                String roomIdStopWatching = event.getRoomId();
                if (mapReadMessage.get(roomIdStopWatching) == null) {
                    TimeReadChat timeReadChat = new TimeReadChat();
                    timeReadChat.setStopWatching(event.getTimeServer());
                    mapReadMessage.put(roomIdStopWatching, timeReadChat);
                } else {
                    TimeReadChat timeReadChat = mapReadMessage.get(roomIdStopWatching);
                    timeReadChat.setStopWatching(event.getTimeServer());
                    mapReadMessage.put(roomIdStopWatching, timeReadChat);
                }
                break;

            case "startWatching":
                // When the partner watches the open room, every shown message is marked read
                // before the start time is recorded and the view refreshes.
                List<Message> messageList = chatView.getAllMessageFromChat();
                String roomIdStartWatching = event.getRoomId();
                // Messages are marked only when the event's room is the open one, but the start
                // time below is recorded for any room.
                if (roomId.equals(roomIdStartWatching)) for (Message mes : messageList) mes.setReadMessage(true);
                if (mapReadMessage.get(roomIdStartWatching) == null) {
                    TimeReadChat timeReadChat = new TimeReadChat();
                    timeReadChat.setStarWatching(event.getTimeServer());
                    mapReadMessage.put(roomIdStartWatching, timeReadChat);
                } else {
                    TimeReadChat timeReadChat = mapReadMessage.get(roomIdStartWatching);
                    timeReadChat.setStarWatching(event.getTimeServer());
                    mapReadMessage.put(roomIdStartWatching, timeReadChat);
                }

                chatView.updateStateMessages(event.getTimeServer());
                break;

            case "startTyping":
                // Typing events carry the other user's id; the room id built from it and our own
                // id must equal the open room for the indicator to change.
                if (Utils.generedRoomId(event.getUserId(), user.getUserId()).equals(roomId)) {
                    chatView.showStarTyping(event.getUserId(), event.getRoomId());
                }
                break;
            case "stopTyping":
                if (Utils.generedRoomId(event.getUserId(), user.getUserId()).equals(roomId)) {
                    chatView.showStopTyping(event.getUserId());
                }
                break;

            case "error":
                chatView.showInternetExeption(event.getThrowable());
                break;

            case "errorSendingMessage":
                List<Pair<Message, String>> listPair = event.getListPairRoomId();
                // After a reconnect, every returned message is handed to the view regardless of
                // the room held in the pair's second element.
                for (Pair<Message, String> pairMessageRoomId : listPair) {
                    chatView.updateErrorSendingMessage(pairMessageRoomId.first);
                }
                break;
        }
    }
}
