/*
 * Connects the app to a socket.io chat server, sends and receives room messages, and reports
 * results to the callbacks given to the constructor. connectChat must run first, because every
 * other method emits on the socket it creates. Each outgoing message is emitted live on the socket
 * and then saved through PhpClient; if the save fails, the message goes into a shared list and is
 * sent again on the next connect. Incoming socket events are parsed into Message objects or ids
 * and are passed to the matching callback, mostly on the Android main thread through RxJava. A
 * CountDownLatch released on the first connect holds back online checks until the socket is up.
 */
package zendalor.com.sexsearch.chat;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForAnkets;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.UploadFile;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.rooms.fragments.rooms.RoomsModelImpl;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ChatModelImpl implements ChatModel {

    private User user;
    /**
     * Created in connectChat and reused by every emit method, so none of them can be called before
     * connectChat.
     */
    private Socket socket;
    private OnIncomingMessage incomingMessage;
    private OnChatCheckOnline onChatCheckOnline;
    private OnLoadLastMessages onLoadLastMessages;
    private OnStopWatching stopWatching;
    private OnStartWatching startWatching;
    private OnTyping typing;
    private OnLoadLikeToMe onLoadLikeToMe;
    private Context context;
    private final Executor asyncExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds messages whose save to the server failed, until a later connect sends them again.
     * Entries are equal when their messages are equal, so removeAll in the connect handler drops
     * each entry that matches a resent message.
     */
    private List<ErrorSendingMessage> listErrorSendMessage;
    /**
     * Count of one, released by the onConnect listener. Once it reaches zero it stays open, so
     * only the first connect gates the waiting chatCheckOnline threads.
     */
    private CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * Only stores the user, the context and the callbacks; no socket exists until connectChat
     * runs.
     */
    public ChatModelImpl(User user, Context context, OnIncomingMessage incomingMessage, OnChatCheckOnline onChatCheckOnline, OnLoadLastMessages onLoadLastMessages,
                         OnStopWatching onStopWatching, OnStartWatching onStartWatching, OnTyping onTyping, OnLoadLikeToMe onLoadLikeToMe) {
        this.user = user;
        this.incomingMessage = incomingMessage;
        this.onChatCheckOnline = onChatCheckOnline;
        this.onLoadLastMessages = onLoadLastMessages;
        this.stopWatching = onStopWatching;
        this.startWatching = onStartWatching;
        this.typing = onTyping;
        this.onLoadLikeToMe = onLoadLikeToMe;
        this.context = context;
        // Failed sends are added on the main thread and read on the socket's thread at connect.
        listErrorSendMessage = Collections.synchronizedList(new ArrayList<ErrorSendingMessage>());
    }


    /**
     * Registers the named listeners and then a second pair of anonymous listeners for connect and
     * disconnect. socket.io emitters keep every listener added for an event, so on connect both
     * onConnect and the anonymous handler run.
     */
    @Override
    public void connectChat(final OnConnectChat onConnectChat) {
        try {
            // IO.socket only builds the client; nothing is sent until socket.connect() at the end
            // of this method.
            socket = IO.socket(Config.CHAT_URL);
            socket.on(Socket.EVENT_CONNECT, onConnect);
            socket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
            socket.on("room message", onNewMessage);
            socket.on("joinRoom", onUserJoined);
            socket.on("user left", onUserLeft);
            socket.on("typing", onTyping);
            socket.on("stop typing", onStopTyping);
            socket.on("checkOnline", onCheckOnline);
            socket.on("stop watching", onStopWatching);
            socket.on("watching", onStartWatching);
            socket.on("forceLeaveRoom", onForceLeaveRoom);
            socket.on("adminKickPunch", onAdminKickPunch);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Runs on every connect, reconnects included, so the user is registered and the rooms are
        // joined again each time the link comes back.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Announces the user id before joining rooms, so the server knows who is in each
                // room it joins.
                socket.emit("adduser", user.getUserId());
                joinToRoom(user.getRoomdsId());
                if (!listErrorSendMessage.isEmpty()) {
                    // Sends that fail from now on are kept for the next connect.
                    final List<ErrorSendingMessage> resending = new ArrayList<>(listErrorSendMessage);
                    // The live emits go out before the server save is retried, so the other side
                    // gets the messages even if the save fails again.
                    for (int i = 0; i < resending.size(); i++) {
                        socket.emit("room message", resending.get(i).getRoomId(), Utils.base64EncodeWithRandomString(resending.get(i).getJsonObject().toString()));
                    }
                    // Each failed message is saved again with type flag "0" for text and "1" for
                    // anything else, matching sendMessage. Every request runs on the io scheduler,
                    // and toList waits for all of them, so one failure sends the whole batch to
                    // the error handler.
                    Observable.from(resending).flatMap(new Func1<ErrorSendingMessage, Observable<JsonElement>>() {
                        @Override
                        public Observable<JsonElement> call(ErrorSendingMessage errorSendingMessage) {
                            if (errorSendingMessage.getMessage() instanceof TextMessage) {
                                return PhpClient.getApi().setMessage2(PhpClient.buildSetMessage2(errorSendingMessage.getRoomId(), user.getUserId(),
                                        errorSendingMessage.getJsonObject().toString(), "0")).subscribeOn(Schedulers.io());
                            } else {
                                return PhpClient.getApi().setMessage2(PhpClient.buildSetMessage2(errorSendingMessage.getRoomId(), user.getUserId(),
                                        errorSendingMessage.getJsonObject().toString(), "1")).subscribeOn(Schedulers.io());
                            }
                        }
                    }).toList().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<JsonElement>>() {
                        @Override
                        public void call(List<JsonElement> jsonElements) {
                            // Built from the snapshot, so messages that failed after the snapshot
                            // was taken are not reported as resent.
                            List<Pair<Message, String>> messageRoomIdList = new ArrayList<>();
                            for (ErrorSendingMessage errorSendingMessage : resending) {
                                messageRoomIdList.add(new Pair<Message, String>(errorSendingMessage.getMessage(), errorSendingMessage.getRoomId()));
                            }
                            onConnectChat.onConnectSucces(messageRoomIdList);
                            // Removed only after every save succeeded and the callback ran; a
                            // failed batch stays in the list for the next connect.
                            listErrorSendMessage.removeAll(resending);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // The messages stay in the list and are sent again at the next connect.
                        }
                    });
                }

            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Every disconnect, planned or not, is reported to the caller as a connect error.
                onConnectChat.onConnectError();
            }
        });
        socket.connect();

    }

    private Observable<JsonElement> sendErrorMessage(ErrorSendingMessage errorSendingMessage) {
        if (errorSendingMessage.getMessage() instanceof TextMessage) {
            return PhpClient.getApi().setMessage2(PhpClient.buildSetMessage2(errorSendingMessage.getRoomId(), user.getUserId(),
                    errorSendingMessage.getJsonObject().toString(), "0"));
        } else {
            return PhpClient.getApi().setMessage2(PhpClient.buildSetMessage2(errorSendingMessage.getRoomId(), user.getUserId(),
                    errorSendingMessage.getJsonObject().toString(), "1"));
        }
    }

    /**
     * The other user's id in a room id, which holds both user ids joined by a comma.
     */
    public static String anotherUserId(String roomId, String userId) {
        // For example, roomId "12,34" with userId "34" gives ids[0] = "12", which differs, so "12"
        // is returned; with userId "12" the last id, "34", is returned. If userId matches neither
        // id, the first id is returned.
        String[] ids = roomId.split(",");
        return ids[0].equals(userId) ? ids[ids.length - 1] : ids[0];
    }

    @Override
    public void disconnectChat() {
        socket.disconnect();
    }

    /**
     * Chooses a path by the message's type. A TextMessage is emitted and saved at once, a
     * PhotoMessage is emitted and saved only after its file uploads, and a null message sends the
     * admin marker that signals a mutual like to the other user. Success or failure of the save is
     * reported through onSendMessage.
     */
    @Override
    public void sendMessage(final Message message, final String roomId, final OnSendMessage onSendMessage) {
        // Without a readable offset file the phone's own clock is taken as the server's.
        long deltaTime = 0;
        // The file holds a serialized map whose "deltaTime" entry is the offset in seconds between
        // the phone clock and the server clock.
        try (FileInputStream fileInputStream = new FileInputStream(Config.DIRECTORY + "/deltaTime.txt");
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            Map<String, Long> deltaMap = (HashMap<String, Long>) objectInputStream.readObject();
            deltaTime = deltaMap.get("deltaTime");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Server time in seconds. For example, with a clock reading of 5000 ms and deltaTime 2,
        // this gives 5 - 2 = 3 s, and sendingTime is formatted from "3000" ms.
        final long timeServ = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - deltaTime;
        final String sendingTime = Utils.getDate(String.valueOf(timeServ * 1000));
        final JSONObject manJson = new JSONObject();
        try {
            // Stored in seconds; the receiving onNewMessage multiplies it by 1000 before
            // formatting it.
            manJson.put("sendingTime", timeServ);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (message instanceof TextMessage) {
            final String tempMessage = ((TextMessage) message).getContent();
            try {

                manJson.put("messageText", tempMessage);
                manJson.put("senderId", user.getUserId());
                // Marked as sent before the server confirms it; the error handler below sets the
                // flag back to false.
                message.setSendingTime(sendingTime);
                message.setSendingTimeServer(timeServ);
                message.setSuccesSend(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The live delivery to the room. The payload is Base64 with a random prefix, which
            // onNewMessage on the receiving side strips before decoding.
            socket.emit("room message", roomId, Utils.base64EncodeWithRandomString(manJson.toString()));
            // The push text for the other user is "name:message text".
            socket.emit("sendPush", anotherUserId(roomId, user.getUserId()), user.getAnketa().getUserName() + ":" + tempMessage);
            // Only this save decides whether the send is reported as a success or an error; the
            // socket emit above has already happened either way.
            PhpClient.getApi().setMessage2(PhpClient.buildSetMessage2(roomId, user.getUserId(), manJson.toString(), "0")).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).subscribe(new Action1<JsonElement>() {
                @Override
                public void call(JsonElement jsonElement) {
                    onSendMessage.onSendMessageSucces(message, roomId);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Keeps manJson, so a resend at the next connect carries the original
                    // sendingTime and not a new one.
                    message.setSuccesSend(false);
                    message.setSendingTime(sendingTime);
                    message.setSendingTimeServer(timeServ);
                    listErrorSendMessage.add(new ErrorSendingMessage(message, manJson, roomId));
                    onSendMessage.onSendMessageError(message, roomId, throwable);
                }
            });

        }
        // The upload returns the stored file name s, which becomes the photo URL under
        // CHAT_FILES_URL "photos/".
        if (message instanceof PhotoMessage) {
            PhotoMessage photoMessage = (PhotoMessage) message;
            UploadFile uploadFile = new UploadFile();
            uploadFile.setImgType("photos/");
            uploadFile.startUpload(photoMessage.getPath()).flatMap(new Func1<String, Observable<JsonElement>>() {
                @Override
                public Observable<JsonElement> call(String s) {
                    try {
                        manJson.put("senderId", user.getUserId());
                        manJson.put("messageText", "[photo message]");
                        manJson.put("photoPath", Config.CHAT_FILES_URL + "photos/" + s + ".jpg");
                        ((PhotoMessage) message).setPath(manJson.getString("photoPath"));
                        message.setSendingTime(sendingTime);
                        message.setSendingTimeServer(timeServ);
                        message.setSuccesSend(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Emitted only after the upload has succeeded, inside the flatMap, so a failed
                    // upload sends nothing to the room.
                    socket.emit("room message", roomId, Utils.base64EncodeWithRandomString(manJson.toString()));
                    socket.emit("sendPush", anotherUserId(roomId, user.getUserId()), context.getString(R.string.incoming_photo_push));
                    // Type flag "1" marks a photo when the server stores it.
                    return PhpClient.getApi().setMessage2(PhpClient.buildSetMessage2(roomId, user.getUserId(), manJson.toString(), "1"));
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonElement>() {
                @Override
                public void call(JsonElement jsonElement) {
                    onSendMessage.onSendMessageSucces(message, roomId);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    message.setSuccesSend(false);
                    message.setSendingTime(sendingTime);
                    message.setSendingTimeServer(timeServ);
                    listErrorSendMessage.add(new ErrorSendingMessage(message, manJson, roomId));
                    onSendMessage.onSendMessageError(message, roomId, throwable);
                }
            });
        }
        // A null message means a mutual like. The server stores the marker text under the sender
        // id "admin", and only after that succeeds are the socket steps run.
        if (message == null) {
            PhpClient.getApi().setMessage2(PhpClient.buildSetMessage2(roomId, "admin", "[admin message]", "0")).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).subscribe(new Action1<JsonElement>() {
                @Override
                public void call(JsonElement jsonElement) {
                    String secondUser = anotherUserId(roomId, user.getUserId());
                    // Puts the other user into the room first, so they receive the room message
                    // that follows even if they have not joined it.
                    socket.emit("forceJoinRoom", roomId, secondUser);
                    // The bare marker, not JSON; onNewMessage compares the decoded payload against
                    // this same text.
                    socket.emit("room message", roomId, Utils.base64EncodeWithRandomString("[admin message]"));
                    socket.emit("sendPush", secondUser, user.getAnketa().getUserName() + ":" + context.getResources().getString(R.string.vzaimiu_like_push));
                    BusProvider.getInstance().post(new EventForService("playIncomingMessage"));
                }
            }, new Action1<Throwable>() {
                // A failed save of the admin message is ignored, and none of the socket steps run.
                @Override
                public void call(Throwable throwable) {

                }
            });
        }
    }

    @Override
    public void joinToRoom(List<String> roomIds) {
        for (String roomId : roomIds) {
            socket.emit("joinRoom", roomId);
        }

    }

    /**
     * The worker thread blocks until the first connect releases the latch, then asks only if the
     * socket is still connected; otherwise the request is dropped. The reply arrives as the
     * "checkOnline" event and is handled by onCheckOnline.
     */
    @Override
    public void chatCheckOnline(final List<String> anketForUser) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (socket.connected()) {
                    // Sends the user's own id plus the ids to check, joined into one
                    // comma-separated string.
                    socket.emit("checkOnline", user.getUserId(), Utils.joinedBy(anketForUser, ","));
                }
            }
        });
        thread.start();
    }

    /**
     * Fetches one page of a single chat's history before the given time. Each item's chatMessage
     * text is turned into a Message by RoomsModelImpl.parseMessage, and the list keeps the order
     * of the server's array.
     */
    @Override
    public void loadLastMessages(String chatId, String time, int page, final Context context) {
        PhpClient.getApi()
                .getMessagesByUserId2(PhpClient.buildGetMessagesByUserId2(Arrays.asList(chatId), time, String.valueOf(page)))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {
                        // The reply must be an object whose "data" field is an array; any other
                        // shape throws inside the success handler.
                        JsonArray jsonArray = jsonElement.getAsJsonObject().get("data").getAsJsonArray();
                        List<Message> messageList = new ArrayList<Message>();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsObject = jsonArray.get(i).getAsJsonObject();
                            String rawId = jsObject.get("id").getAsString();
                            String rawChatId = jsObject.get("chatRoom").getAsString();
                            String rawUserId = jsObject.get("chatUser").getAsString();
                            Message chatMessage = RoomsModelImpl.parseMessage(jsObject.get("chatMessage").getAsString(), user.getUserId(), context);
                            String rawFoto = jsObject.get("chatPhoto").getAsString();
                            String rawChattime = jsObject.get("chatTime").getAsString();
                            messageList.add(chatMessage);
                        }
                        onLoadLastMessages.onSuccesLoadLastMessages(messageList);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onLoadLastMessages.onErrorLoadLastMessages(throwable);
                    }
                });
    }

    @Override
    public void stopWatching(String roomId, OnStopWatching onStopWatching) {
        socket.emit("stop watching", roomId);
    }

    @Override
    public void startWatching(String roomId, OnStartWatching onStartWatching) {
        // The outcome comes back as the "watching" event, handled by onStartWatching.
        socket.emit("watching", roomId);
    }

    @Override
    public void forceLeaveRoom(String roomId) {
        socket.emit("forceLeaveRoom", roomId);
    }

    @Override
    public void forceJoinRoom(String roomId, String anotherUserId) {
    }

    @Override
    public void startTypingRoom(String roomId) {
        socket.emit("typing", roomId);
    }

    @Override
    public void stopTypingRoom(String roomId) {
        socket.emit("stop typing", roomId);
    }

    /**
     * Asks for new likes while excluding banned ids and users already in the user's like list. The
     * results are appended to that list, so the next call excludes them too.
     */
    @Override
    public void loadNewLikeToMe() {
        List<String> banList = Utils.readBanList();
        for (Anketa anketa : user.getLikeToMe()) {
            banList.add(anketa.getAnketForUser());
        }
        PhpClient.getApi()
                .getLikeToMe(PhpClient.buildGetLikeToMe(user.getUserId(), banList))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {
                        List<Anketa> anketaListLikeToMe = new ArrayList<Anketa>();
                        JsonArray jsonArray = jsonElement.getAsJsonObject().get("data").getAsJsonArray();
                        for (JsonElement element : jsonArray) {
                            String userName = element.getAsJsonObject().get("userName").getAsString();
                            String anketId = element.getAsJsonObject().get("anketId").getAsString();
                            String anketForUser = element.getAsJsonObject().get("anketForUser").getAsString();
                            String anketPhoto = element.getAsJsonObject().get("anketPhoto").getAsString();
                            String anketSity = element.getAsJsonObject().get("anketSity").getAsString();
                            String anketTTL = element.getAsJsonObject().get("anketTTL").getAsString();
                            String anketLastTimeOnline = element.getAsJsonObject().get("anketLastTimeOnline").getAsString();
                            String timeAdd = element.getAsJsonObject().get("timeAdd").getAsString();
                            anketaListLikeToMe.add(new Anketa(userName, anketId, anketForUser, anketPhoto, anketSity, anketTTL, anketLastTimeOnline,
                                    timeAdd));
                        }
                        // Appended before the callback runs, so the callback already sees the
                        // updated user.
                        user.getLikeToMe().addAll(anketaListLikeToMe);
                        onLoadLikeToMe.onLoadNewLikeToMeSucces(anketaListLikeToMe);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onLoadLikeToMe.onLoadNewLikeToMeError(throwable);
                    }
                });
    }

    @Override
    public void adminKickPunch(String userId) {
        // The server's matching "adminKickPunch" event is handled by onAdminKickPunch.
        socket.emit("adminKickPunch", userId);
    }

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Releases every chatCheckOnline thread that is waiting for the socket.
            countDownLatch.countDown();
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // NOP
        }
    };


    /**
     * args[0] is the room id and args[1] is the encoded payload. After decoding, the payload is
     * either the literal admin marker, meaning a mutual like, or a JSON message object.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // the payload carries a 5-character prefix before the Base64 data
            String decoded = new String(Base64.decode(args[1].toString().substring(5), Base64.DEFAULT));
            final String anotherUserId = anotherUserId(args[0].toString(), user.getUserId());
            JSONObject jsonObject = null;
            // For a mutual like, the other user's profile is fetched, posted on the bus as a
            // "vzaimniuLike" event, and a local text message is delivered for the room.
            if (decoded.equals("[admin message]")) {
                PhpClient.getApi().getAnketByUserIds(PhpClient.buildGetAnketByUserIds(Arrays.asList(anotherUserId)))
                        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {
                        JsonObject jsonUserAnket = jsonElement.getAsJsonObject().get("data").getAsJsonArray().get(0).getAsJsonObject();
                        String userName = jsonUserAnket.get("userName").getAsString();
                        String userId = jsonUserAnket.get("userId").getAsString();
                        String userSex = jsonUserAnket.get("userSex").getAsString();
                        String anketId = jsonUserAnket.get("anketId").getAsString();
                        String anketForUser = jsonUserAnket.get("anketForUser").getAsString();
                        String anketPhoto = jsonUserAnket.get("anketPhoto").getAsString();
                        String anketSity = jsonUserAnket.get("anketSity").getAsString();
                        String anketTTL = jsonUserAnket.get("anketTTL").getAsString();
                        String anketLastTimeOnline = jsonUserAnket.get("anketLastTimeOnline").getAsString();
                        String bot = jsonUserAnket.get("bot").getAsString();
                        BusProvider.getInstance().post(new EventForAnkets("vzaimniuLike", new Anketa(userName, userId, userSex, anketId,
                                anketForUser, anketPhoto, anketSity, anketTTL, anketLastTimeOnline, bot)));
                        Message message = new TextMessage(context.getString(R.string.replied_like_message), false, "", userId);
                        // The room id is rebuilt from the two user ids, not taken from args[0].
                        String roomId = Utils.generedRoomId(user.getUserId(), anketForUser);
                        incomingMessage.onSuccesIncomingMessage(message, roomId);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
            } else {
                try {
                    jsonObject = new JSONObject(decoded);
                    String senderId = jsonObject.getString("senderId");
                    String messageText = jsonObject.getString("messageText");
                    // Converts seconds to milliseconds; "3" becomes 3000, which is then formatted
                    // into sendingTime.
                    final long timeServ = Long.parseLong(jsonObject.getString("sendingTime")) * 1000;
                    String sendingTime = Utils.getDate(String.valueOf(timeServ));
                    // The server also echoes the user's own messages back; these are dropped,
                    // since the sender already shows them.
                    if (!senderId.equals(user.getUserId())) {
                        final String roomId = Utils.generedRoomId(user.getUserId(), senderId);
                        // sendMessage uses the text "[photo message]" to mark a photo, which
                        // carries its URL in photoPath.
                        if (!messageText.equals("[photo message]")) {
                            Message message = new TextMessage(messageText, false, sendingTime, timeServ, senderId);
                            incomingMessage.onSuccesIncomingMessage(message, roomId);
                        } else {
                            String photoPath = jsonObject.getString("photoPath");
                            Message message = new PhotoMessage(photoPath, false, sendingTime, timeServ, senderId);
                            incomingMessage.onSuccesIncomingMessage(message, roomId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The reply's "data" field is a comma-separated string of online ids. For example, "5,9" gives
     * ["5","9"].
     */
    private Emitter.Listener onCheckOnline = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                String userOnlineArray = new JSONObject(args[0].toString()).getString("data");
                List<String> listIdsOnline;
                // Handled apart because "".split(",") returns a single empty string, not an empty
                // array.
                if (userOnlineArray.equals("")) {
                    onChatCheckOnline.onSuccesChatCheckOnline(new ArrayList<String>());
                } else {
                    listIdsOnline = Arrays.asList(userOnlineArray.split(","));
                    onChatCheckOnline.onSuccesChatCheckOnline(listIdsOnline);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    private Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    private Emitter.Listener onUserLeft = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    /**
     * Typing events from "masterRoom" are ignored; the rest go to the typing callback with the
     * user id and room.
     */
    private Emitter.Listener onTyping = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject temp = null;
            try {
                temp = new JSONObject(args[0].toString());
                String userId = temp.getString("username");
                String room = temp.getString("room");
                if (!room.equals("masterRoom")) {
                    typing.onStartTyping(userId, room);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    private Emitter.Listener onStopTyping = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject temp = null;
            try {
                temp = new JSONObject(args[0].toString());
                String userId = temp.getString("username");
                String room = temp.getString("room");
                // Unlike start typing, only the user id is passed on.
                if (!room.equals("masterRoom")) {
                    typing.onStopTyping(userId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Acts only for rooms in the user's room list. If the JSON fails to parse, room stays null and
     * matches nothing. Each matching entry sends its own server-time request, so a repeated id
     * triggers more than one callback.
     */
    private Emitter.Listener onStopWatching = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String userId = null;
            String room = null;
            try {
                JSONObject temp = new JSONObject(args[0].toString());
                userId = temp.getString("username");
                room = temp.getString("room");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (user.getRoomdsId() != null) {
                for (String roomId : user.getRoomdsId()) {
                    if (roomId.equals(room)) {
                        final String finalRoom = room;
                        final String finalUserId = userId;
                        PhpClient.getApi().time(PhpClient.buildTime()).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonElement>() {
                            @Override
                            public void call(JsonElement jsonElement) {
                                // The reply is taken as a bare number, and its JSON text is parsed
                                // as the server time.
                                stopWatching.onSuccesStopWatching(finalRoom, finalUserId, Long.parseLong(jsonElement.toString()));

                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                stopWatching.onErrorStopWatching(throwable);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Unlike onStopWatching, this has no room filter. Parsing happens inside the time callback, so
     * if it fails, room and userId reach the callback as null.
     */
    private Emitter.Listener onStartWatching = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            PhpClient.getApi().time(PhpClient.buildTime()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonElement>() {
                @Override
                public void call(JsonElement jsonElement) {
                    String userId = null;
                    String room = null;
                    try {
                        JSONObject temp = new JSONObject(args[0].toString());
                        userId = temp.getString("username");
                        room = temp.getString("room");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startWatching.onSuccesStartWatching(room, userId, Long.parseLong(jsonElement.toString()));

                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {

                    startWatching.onErrorStartWatching(throwable);
                }
            });
        }
    };

    private Emitter.Listener onForceLeaveRoom = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    private Emitter.Listener onAdminKickPunch = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Posts a "ban" event on the bus, so the subscribers can react to the admin action.
            BusProvider.getInstance().post(new EventForAnkets("adminKickPunch", "ban"));
        }
    };

    /**
     * Pairs a failed message with the JSON payload it was sent with and its room, so both the
     * socket emit and the server save can be repeated.
     */
    private class ErrorSendingMessage {

        private Message message;
        private JSONObject jsonObject;
        private String roomId;

        public ErrorSendingMessage(Message message, JSONObject jsonObject, String roomId) {
            this.message = message;
            this.jsonObject = jsonObject;
            this.roomId = roomId;
        }

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }

        public void setJsonObject(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ErrorSendingMessage that = (ErrorSendingMessage) o;
            // Equality uses only the message and ignores the JSON and the room, so one message
            // queued for two rooms counts as one entry for removeAll.
            return message != null ? message.equals(that.message) : that.message == null;

        }

        @Override
        public int hashCode() {
            return message != null ? message.hashCode() : 0;
        }
    }

}
