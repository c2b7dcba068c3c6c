/*
 * Runs the chat connection: onStartCommand reads the User from the intent, builds a ChatModelImpl
 * with this service as every callback listener and connects. Model callbacks become
 * EventForChatPresenter or EventForAnkets posts, and EventForService posts from presenters become
 * model calls, so screens and model never reference each other. onCreate registers the bus and a
 * connectivity receiver, schedules a like poll and loads the sounds; chatModel and user are set
 * only in onStartCommand. Network loss disconnects and its return reconnects; sounds play only
 * while the user's play-sound flag is set.
 */
package zendalor.com.sexsearch.chat;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForAnkets;
import zendalor.com.sexsearch.eventbus.EventForChatPresenter;
import zendalor.com.sexsearch.eventbus.EventForService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatService extends Service implements ChatModel.OnIncomingMessage, ChatModel.OnChatCheckOnline,
        ChatModel.OnLoadLastMessages, ChatModel.OnStartWatching, ChatModel.OnStopWatching, ChatModel.OnTyping,
        ChatModel.OnLoadLikeToMe, SoundPool.OnLoadCompleteListener, NetworkStateReceiver.NetworkStateReceiverListener {
    private ChatModel chatModel;
    private User user;
    private CommunicationBinder binder = new CommunicationBinder();
    private SoundPool spPlayer;
    /**
     * Sample ids returned by SoundPool.load in onCreate and passed to play.
     */
    private int incomincMessageSound, sendMessageSound, clickSound;
    private NetworkStateReceiver networkStateReceiver;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Most sounds SoundPool plays at the same time.
     */
    private final int MAX_STREAMS = 3;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry the User under "user"; each start command replaces the current
        // user.
        user = (User) intent.getSerializableExtra("user");
        // A new model is built on every start command, and this service receives all of its
        // callbacks. The previous model's connection is closed first.
        if (chatModel != null) chatModel.disconnectChat();
        // this fills all seven listener arguments, one for each callback interface the class
        // implements.
        chatModel = new ChatModelImpl(user, getApplicationContext(), this, this, this, this, this, this, this);
        connectChat();
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onSuccesIncomingMessage(Message messageIncoming, String roomId) {
        // play arguments: full left and right volume, priority 0, no loop, normal rate.
        if (user.isPlaySound()) spPlayer.play(incomincMessageSound, 1, 1, 0, 0, 1);
        BusProvider.getInstance().post(new EventForChatPresenter("incomingMessage", messageIncoming, roomId));
        // The presenter filters the chat event by open room; this second post goes to the ankets
        // screen.
        BusProvider.getInstance().post(new EventForAnkets("newNotificationMessage", messageIncoming, roomId));

    }

    @Override
    public void onErrorIncomingMessage() {

    }

    @Override
    public void onSuccesChatCheckOnline(List<String> userIdOnlineList) {
        BusProvider.getInstance().post(new EventForAnkets("chatCheckOnlineSucces", userIdOnlineList));
    }

    @Override
    public void onErrorChatCheckOnline() {

    }

    @Override
    public void onSuccesLoadLastMessages(List<Message> messageList) {
        // Loaded history is posted without a room id; the presenter applies the open room's
        // watching times to it.
        BusProvider.getInstance().post(new EventForChatPresenter("loadLastMessage", messageList));
    }

    @Override
    public void onErrorLoadLastMessages(Throwable throwable) {
        // Load, start-watching and stop-watching errors all become one "error" event, which the
        // presenter shows as a connection failure.
        BusProvider.getInstance().post(new EventForChatPresenter("error", throwable));
    }

    @Override
    public void onSuccesStartWatching(String roomId, String userId, long timeServer) {
        // The partner-watching times posted here feed the presenter's read-state map.
        BusProvider.getInstance().post(new EventForChatPresenter("startWatching", roomId, userId, timeServer));
    }

    @Override
    public void onErrorStartWatching(Throwable throwable) {
        BusProvider.getInstance().post(new EventForChatPresenter("error", throwable));
    }

    @Override
    public void onSuccesStopWatching(String roomId, String userId, long timeServer) {
        BusProvider.getInstance().post(new EventForChatPresenter("stopWatching", roomId, userId, timeServer));
    }

    @Override
    public void onErrorStopWatching(Throwable throwable) {
        BusProvider.getInstance().post(new EventForChatPresenter("error", throwable));
    }

    @Override
    public void onStopTyping(String userId) {
        // Stop typing carries only the user id; the presenter derives the room from it.
        BusProvider.getInstance().post(new EventForChatPresenter("stopTyping", userId));
    }

    @Override
    public void onStartTyping(String userId, String roomId) {
        BusProvider.getInstance().post(new EventForChatPresenter("startTyping", userId, roomId));
    }


    @Override
    public void onLoadNewLikeToMeSucces(List<Anketa> anketaList) {
        // Nothing is played or posted for an empty list; the cast requires the model to deliver an
        // ArrayList.
        if (anketaList.size() > 0) {
            if (user.isPlaySound()) spPlayer.play(incomincMessageSound, 1, 1, 0, 0, 1);
            BusProvider.getInstance().post(new EventForAnkets("newNotifiLikeToMe", (ArrayList<Anketa>) anketaList));
        }
    }

    @Override
    public void onLoadNewLikeToMeError(Throwable throwable) {

    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

    }

    @Override
    public void networkAvailable() {
        // Reconnects through the same path as a start, so the connect callback posts any returned
        // message list again.
        connectChat();
    }

    @Override
    public void networkUnavailable() {
        // Closes the connection while offline; networkAvailable opens it again.
        chatModel.disconnectChat();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BusProvider.getInstance().register(this);
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // Polls for new likes on one background thread, first after 10 seconds and then every 15;
        // the task calls the model built in onStartCommand.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                chatModel.loadNewLikeToMe();
            }
        }, 10, 15, TimeUnit.SECONDS);
        spPlayer = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        spPlayer.setOnLoadCompleteListener(this);
        // Loads finish asynchronously; the returned ids are stored at once.
        incomincMessageSound = spPlayer.load(getApplicationContext(), R.raw.incoming_message, 0);
        sendMessageSound = spPlayer.load(getApplicationContext(), R.raw.send_message, 0);
        clickSound = spPlayer.load(getApplicationContext(), R.raw.click, 0);
    }

    private void connectChat() {
        // On success the model returns (message, room id) pairs, posted as "errorSendingMessage"
        // so the presenter passes each message to updateErrorSendingMessage; this event's
        // constructor takes the list before the type.
        chatModel.connectChat(new ChatModel.OnConnectChat() {
            @Override
            public void onConnectSucces(List<Pair<Message, String>> listMessageAndRoomId) {
                BusProvider.getInstance().post(new EventForChatPresenter(listMessageAndRoomId, "errorSendingMessage"));
            }

            @Override
            public void onConnectError() {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        // Undoes the registrations from onCreate: bus, receiver, the polling executor, whose
        // shutdownNow also interrupts a running poll, and the SoundPool.
        unregisterReceiver(networkStateReceiver);
        chatModel.disconnectChat();
        scheduledExecutorService.shutdownNow();
        spPlayer.release();
    }

    @Subscribe
    public void onEventForService(EventForService eventForService) {
        // Dispatches on the command type; unknown types fall to default and are ignored.
        switch (eventForService.type) {
            case "sendMessage":
                // The send sound plays before the send starts, so it sounds whether or not
                // delivery succeeds; the outcome returns through the anonymous callback.
                if (user.isPlaySound()) spPlayer.play(sendMessageSound, 1, 1, 0, 0, 1);
                chatModel.sendMessage(eventForService.getChatMessage(), eventForService.getRoomId(), new ChatModel.OnSendMessage() {
                    @Override
                    public void onSendMessageSucces(Message message, String roomId) {
                        BusProvider.getInstance().post(new EventForChatPresenter("sendMessageSucces", message, roomId));
                    }

                    @Override
                    public void onSendMessageError(Message message, String roomId, Throwable throwable) {
                        BusProvider.getInstance().post(new EventForChatPresenter("sendMessageError", message, roomId));
                    }
                });
                break;
            case "joinRoom":
                chatModel.joinToRoom(eventForService.getRoomIds());
                break;
            case "forceJoinRoom":
                chatModel.forceJoinRoom(eventForService.getRoomId(), eventForService.getAnotherUserId());
                break;
            case "connectChat":
                Toast.makeText(getApplicationContext(), "законектился через эвентбасс", Toast.LENGTH_SHORT).show();
                break;

            case "chatCheckOnline":
                chatModel.chatCheckOnline(eventForService.getAnketForUser());
                break;

            case "loadLastMessage":
                chatModel.loadLastMessages(eventForService.getRoomId(), eventForService.getTime(), eventForService.getPage(), eventForService.getContext());
                break;

            case "stopWatching":
                // The service itself is passed as the listener for the watching result.
                chatModel.stopWatching(eventForService.getRoomId(), this);
                break;

            case "startWatching":
                chatModel.startWatching(eventForService.getRoomId(), this);
                break;

            case "forceLeaveRoom":
                chatModel.forceLeaveRoom(eventForService.getRoomId());
                break;

            case "startTyping":
                chatModel.startTypingRoom(eventForService.getRoomId());
                break;
            case "stopTyping":
                chatModel.stopTypingRoom(eventForService.getRoomId());
                break;

            case "updateUserSound":
                // Changes the flag on the current User object; "updateUser" below replaces the
                // whole object, including this flag.
                user.setPlaySound(eventForService.isPlayingSound());
                break;

            case "adminKickPunch":
                chatModel.adminKickPunch(eventForService.getRoomId());
                break;

            case "updateUser":
                // Later sound checks use this new object.
                user = eventForService.getUser();
                break;

            case "playClick":
                if (user.isPlaySound()) {
                    spPlayer.play(clickSound, 1, 1, 0, 0, 1);
                }
                break;

            case "playIncomingMessage":
                if (user.isPlaySound()) {
                    spPlayer.play(incomincMessageSound, 1, 1, 0, 0, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Local binder for clients in the same process; getService hands them the running service
     * object itself.
     */
    class CommunicationBinder extends Binder {
        ChatService getService() {
            return ChatService.this;
        }
    }
}
