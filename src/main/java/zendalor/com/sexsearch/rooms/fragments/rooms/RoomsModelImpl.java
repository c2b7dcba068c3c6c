/*
 * Implements RoomsModel on top of the PhpClient API with RxJava. Network and file work runs on the
 * io scheduler, and callbacks run on the main thread. getOpenChatIds fetches the open room ids,
 * then fetches each room's messages and decodes them with parseMessage, giving one map per room
 * collected into a list. Its subscription is kept so cancelLoadRooms can stop it. sendReport
 * writes the banned id to a ban-list file, then removes the like on the server, and only after
 * that posts a leave-room event and reports success.
 */
package zendalor.com.sexsearch.rooms.fragments.rooms;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import zendalor.com.sexsearch.chat.Message;
import zendalor.com.sexsearch.chat.PhotoMessage;
import zendalor.com.sexsearch.chat.TextMessage;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class RoomsModelImpl implements RoomsModel {

    /**
     * Starts as an empty subscription, so cancelLoadRooms works before any load. Each
     * getOpenChatIds call replaces it, so only the latest load can be cancelled.
     */
    private Subscription subOpenChat = Subscriptions.empty();


    @Override
    public void sendReport(final String userId, final String selfId, final OnSendReport onSendReport, final int position) {

        // flatMap makes the server call wait until the file write emits; a failure in either step
        // goes to onErrorSendReport.
        Utils.createAndWriteFileRx(new File(Config.DIRECTORY),"banlist.txt",userId)
                .flatMap(new Func1<Void, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(Void aVoid) {
                        return PhpClient.getApi().delLikeById(PhpClient.buildDelLikeById(selfId,userId));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {


                        // The forced leave is posted only after the server has answered, with the
                        // room id built from the banned id and the own id.
                        BusProvider.getInstance().post(new EventForService("forceLeaveRoom",Utils.generedRoomId(userId,selfId)));
                        // The position is passed through unchanged; RoomsFragment finds the row by
                        // id instead.
                        onSendReport.onSuccesSendReport(userId,position);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onSendReport.onErrorSendReport(throwable);
                    }
                });


    }

    @Override
    public void getOpenChatIds(final String userId, final OnGetOpenChatIds onGetOpenChatIds, final Context context) {

        subOpenChat = PhpClient.getApi().getOpenChats2(PhpClient.buildGetOpenChats2(userId,null))
        .flatMap(new Func1<JsonElement, Observable<List<Map<String, List<MessageUserIdInfo>>>>>() {
            @Override
            public Observable<List<Map<String, List<MessageUserIdInfo>>>> call(JsonElement jsonElement) {

                // The response must hold a "data" array whose elements each have a "chatRoom"
                // string; anything else throws, and Rx routes the exception to
                // onGetOpenChatIdsError.
                JsonArray jsonArray = jsonElement.getAsJsonObject().get("data").getAsJsonArray();
                List<String> chatRoomList = new ArrayList<>();

                for(JsonElement element : jsonArray){
                    String chatRoomId = element.getAsJsonObject().get("chatRoom").getAsString();
                    chatRoomList.add(chatRoomId);
                }

               // One request per room, merged by flatMap, so the maps can arrive in a different
               // order than the rooms. toList emits once, after every request finishes; one failed
               // request fails the whole load.
               return Observable.from(chatRoomList)
                        .flatMap(new Func1<String, Observable<Map<String,List<MessageUserIdInfo>>>>() {
                            @Override
                            public Observable<Map<String, List<MessageUserIdInfo>>> call(final String chatId) {


                                return PhpClient.getApi().getMessagesByUserId2(PhpClient.buildGetMessagesByUserId2(Arrays.asList(chatId),"-1","1"))
                                        .map(new Func1<JsonElement, Map<String, List<MessageUserIdInfo>>>() {
                                            @Override
                                            public Map<String, List<MessageUserIdInfo>> call(JsonElement jsonElement) {
                                                Map<String, List<MessageUserIdInfo>> mapMessages = new HashMap<>();
                                                List<MessageUserIdInfo> listMessages = new ArrayList<>();

                                                // Each element must carry all six fields as strings,
                                                // or the whole load fails.
                                                JsonArray jsonArray = jsonElement.getAsJsonObject().get("data").getAsJsonArray();

                                                for (int i = 0; i < jsonArray.size(); i++) {
                                                    JsonObject jsObject = jsonArray.get(i).getAsJsonObject();
                                                    String id = jsObject.get("id").getAsString();
                                                    String chatRoom = jsObject.get("chatRoom").getAsString();
                                                    String chatUser = jsObject.get("chatUser").getAsString();
                                                    // parseMessage returns null when the message JSON is
                                                    // malformed; the null is stored as it is.
                                                    Message chatMessage = parseMessage(jsObject.get("chatMessage").getAsString(),userId,context);
                                                    String chatPhoto = jsObject.get("chatPhoto").getAsString();
                                                    String chatTime = jsObject.get("chatTime").getAsString();

                                                    listMessages.add(new MessageUserIdInfo(id, chatRoom, chatUser, chatMessage, chatPhoto, chatTime));
                                                }
                                               // Keyed by the requested room id, not by the
                                               // chatRoom field in the response.
                                               mapMessages.put(chatId,listMessages);

                                                return mapMessages;
                                            }
                                        });
                            }
                        }).toList();
            }
        })
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeOn(Schedulers.io())
        .subscribe(new Action1<List<Map<String, List<MessageUserIdInfo>>>>() {
            @Override
            public void call(List<Map<String, List<MessageUserIdInfo>>> listMapMessageInfo) {
                onGetOpenChatIds.onGetOpenChatIdsSucces(listMapMessageInfo);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onGetOpenChatIds.onGetOpenChatIdsError(throwable);
            }
        });


    }


    @Override
    public void cancelLoadRooms() {
        // After unsubscribing, neither callback is delivered for the cancelled load.
        if (!subOpenChat.isUnsubscribed()) subOpenChat.unsubscribe();
    }


    /**
     * Decodes one stored message. The text must be longer than five characters, or substring
     * throws. "[admin message]" becomes a TextMessage with the replied-like string. Anything else
     * is parsed as JSON with senderId, messageText and sendingTime in seconds. A senderId equal to
     * myUserId marks the message as outgoing (true). A text of "[photo message]" gives a
     * PhotoMessage built from photoPath. For example, a sendingTime of "1500000000" gives
     * timeServMilis 1500000000000. A JSONException returns null, but a NumberFormatException is
     * not caught.
     */
    public static Message parseMessage(String chatMessage, String myUserId,Context context) {

        // the part after the first five characters is Base64-encoded message JSON
        String decoded = new String(Base64.decode(chatMessage.substring(5), Base64.DEFAULT));
        Message message=null;
        if (!decoded.equals("[admin message]")) {
            try {
                JSONObject jsonObject = new JSONObject(decoded);
                String senderId = jsonObject.getString("senderId");
                String messageText = jsonObject.getString("messageText");
                long timeServMilis = Long.parseLong(jsonObject.getString("sendingTime")) * 1000;
                String sendingTime = Utils.getDate(String.valueOf(timeServMilis));

                if (!senderId.equals(myUserId)) {
                    if (!messageText.equals("[photo message]")) {
                        message = new TextMessage(messageText, false, sendingTime, timeServMilis, senderId);
                    }
                    else {
                        String photoPath = jsonObject.getString("photoPath");
                        message = new PhotoMessage(photoPath,false,sendingTime,timeServMilis,senderId);
                    }
                }
                else {
                    if (!messageText.equals("[photo message]")) {
                        message = new TextMessage(messageText, true, sendingTime, timeServMilis, senderId);
                    }
                    else {
                        String photoPath = jsonObject.getString("photoPath");
                        message = new PhotoMessage(photoPath, true, sendingTime, timeServMilis, senderId);
                    }
                }
                // Every parsed message is marked as sent.
                message.setSuccesSend(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // The admin placeholder has no sender, and its time is an empty string.
            message = new TextMessage(context.getString(zendalor.com.sexsearch.R.string.replied_like_message),false,"");
        }

        return message;
    }



    /**
     * Holds one fetched message row. Serializable, so it can travel inside Serializable objects
     * such as Intent extras.
     */
    public static class MessageUserIdInfo implements Serializable{

        private String id;
        private String chatRoom;
        private String chatUser;
        private Message chatMessage;
        private String chatPhoto;
        private String chatTime;


        public MessageUserIdInfo(String id, String chatRoom, String chatUser, Message chatMessage, String chatPhoto, String chatTime) {
            this.id = id;
            this.chatRoom = chatRoom;
            this.chatUser = chatUser;
            this.chatMessage = chatMessage;
            this.chatPhoto = chatPhoto;
            this.chatTime = chatTime;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getChatRoom() {
            return chatRoom;
        }

        public void setChatRoom(String chatRoom) {
            this.chatRoom = chatRoom;
        }

        public String getChatUser() {
            return chatUser;
        }

        public void setChatUser(String chatUser) {
            this.chatUser = chatUser;
        }

        public Message getChatMessage() {
            return chatMessage;
        }

        public void setChatMessage(Message chatMessage) {
            this.chatMessage = chatMessage;
        }

        public String getChatPhoto() {
            return chatPhoto;
        }

        public void setChatPhoto(String chatPhoto) {
            this.chatPhoto = chatPhoto;
        }

        public String getChatTime() {
            return chatTime;
        }

        public void setChatTime(String chatTime) {
            this.chatTime = chatTime;
        }
    }







}
