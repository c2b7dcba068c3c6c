/*
 * Logs a user in and then loads what the app needs to start, by chaining eight server calls with
 * RxJava flatMap: login, likes given, open chats, messages for those chats, likes received, a
 * payment flag string, server time and the user's own profile. Each step parses the previous
 * response into a shared LoginInfo held in a one-element array, then returns the next request.
 * Later steps therefore depend on the chain order and on the first step having created that
 * LoginInfo. Two local files are read along the way: stored last-online times per user and saved
 * message history, which is merged with the server messages. The last response decides whether the
 * listener hears of success or incomplete registration, and any failure anywhere in the chain
 * reaches it as an error.
 */
package zendalor.com.sexsearch.login;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.chat.Message;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.rooms.fragments.rooms.RoomsModelImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LoginModelImpl implements LoginModel {

    /**
     * Mutable result filled step by step during login. The constructor sets the fields taken from
     * the login response. Rooms, like lists, messages and own profile stay null, and payOnWoman
     * stays false, until their own step sets them.
     */
    public static class LoginInfo{
        private String sex;
        private String token;
        private String tokenType;
        private String regTIme;
        private String isBan;
        private String uid;
        /**
         * Chat room ids from getOpenChats2; the same list is later sent to fetch messages for
         * these rooms.
         */
        private List<String> roomsId;
        /**
         * Anketas from getLike and from getLikeToMe respectively; only the second kind is built
         * with a timeAdd value.
         */
        private List<Anketa> anketaListLike,anketaListLikeToMe;
        /**
         * Messages keyed by chat room id, with any locally saved history placed before the server
         * messages of the same room.
         */
        private Map<String, List<Message>> messagesMapAfterOffline;
        private String userName;
        private Anketa myAnket;
        /**
         * True only when the server string returned for "milfWomanPay" is exactly "1".
         */
        private boolean payOnWoman;

        /**
         * The argument order puts userName first, which differs from the field order; the login
         * step passes its values in this order.
         */
        public LoginInfo(String userName,String sex, String token, String tokenType, String regTIme, String isBan, String uid) {
            this.sex = sex;
            this.token = token;
            this.tokenType = tokenType;
            this.regTIme = regTIme;
            this.isBan = isBan;
            this.uid = uid;
            this.userName = userName;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public List<Anketa> getAnketaListLikeToMe() {
            return anketaListLikeToMe;
        }

        public void setAnketaListLikeToMe(List<Anketa> anketaListLikeToMe) {
            this.anketaListLikeToMe = anketaListLikeToMe;
        }

        public List<Anketa> getAnketaListLike() {
            return anketaListLike;
        }

        public void setAnketaListLike(List<Anketa> anketaListLike) {
            this.anketaListLike = anketaListLike;
        }

        public Map<String, List<Message>> getMessagesMapAfterOffline() {
            return messagesMapAfterOffline;
        }

        public void setMessagesMapAfterOffline(Map<String, List<Message>> messagesMapAfterOffline) {
            this.messagesMapAfterOffline = messagesMapAfterOffline;
        }

        public List<String> getRoomsId() {
            return roomsId;
        }

        public void setRoomsId(List<String> roomsId) {
            this.roomsId = roomsId;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getTokenType() {
            return tokenType;
        }

        public void setTokenType(String tokenType) {
            this.tokenType = tokenType;
        }

        public String getRegTIme() {
            return regTIme;
        }

        public void setRegTIme(String regTIme) {
            this.regTIme = regTIme;
        }

        public String getIsBan() {
            return isBan;
        }

        public void setIsBan(String isBan) {
            this.isBan = isBan;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public Anketa getMyAnket() {
            return myAnket;
        }

        public void setMyAnket(Anketa myAnket) {
            this.myAnket = myAnket;
        }

        public boolean isPayOnWoman() {
            return payOnWoman;
        }

        public void setPayOnWoman(boolean payOnWoman) {
            this.payOnWoman = payOnWoman;
        }
    }

    @Override
    public void login(final String userId, String userPassword, final OnLoginFinishedListener listener,Context context) {
        // A one-element array lets the anonymous Func1 and Action1 classes below share and replace
        // the LoginInfo, since a captured local must be effectively final. It stays null until the
        // first step runs, so every later step relies on that step having succeeded.
        final LoginInfo[] loginInfo = new LoginInfo[1];

        //обработка следующих запросов в цепочке
        Observable.Transformer<JsonElement, JsonElement> transformer2  = new Observable.Transformer<JsonElement, JsonElement>() {
            @Override
            public Observable<JsonElement> call(Observable<JsonElement> jsonElementObservable) {
                // Runs the three steps that follow getLike. Each flatMap stores what it parsed and
                // returns the next request's Observable, so the requests run one after another,
                // not in parallel.
                return jsonElementObservable
                        .flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                            @Override
                            public Observable<JsonElement> call(JsonElement jsonElement) {
                                List<Anketa> anketaListLike = new ArrayList<>();
                                // Each element of data becomes an Anketa. A missing field makes
                                // get() return null and the getAsString call throw; RxJava routes
                                // that to the error callback and ends the chain.
                                JsonArray jsonArray = jsonElement.getAsJsonObject().get("data").getAsJsonArray();
                                for (JsonElement jsonObject : jsonArray) {
                                    String userName = jsonObject.getAsJsonObject().get("userName").getAsString();
                                    String anketId = jsonObject.getAsJsonObject().get("anketId").getAsString();
                                    String anketForUser = jsonObject.getAsJsonObject().get("anketForUser").getAsString();
                                    String anketPhoto = jsonObject.getAsJsonObject().get("anketPhoto").getAsString();
                                    String anketSity = jsonObject.getAsJsonObject().get("anketSity").getAsString();
                                    String anketTTL = jsonObject.getAsJsonObject().get("anketTTL").getAsString();
                                    String anketLastTimeOnline = jsonObject.getAsJsonObject().get("anketLastTimeOnline").getAsString();
                                    anketaListLike.add(new Anketa(userName,anketId,anketForUser,anketPhoto, anketSity, anketTTL, anketLastTimeOnline));
                                }
                                loginInfo[0].setAnketaListLike(anketaListLike);
                                // The next request fetches the open chats for the userId passed to
                                // login.
                                return PhpClient.getApi().getOpenChats2(PhpClient.buildGetOpenChats2(userId,null));
                            }
                        }).flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement jsonElement) {
                        JsonArray jsonArray = jsonElement.getAsJsonObject().get("data").getAsJsonArray();
                        List<String> chatRoomList = new ArrayList<>();
                        for(JsonElement jsonObject : jsonArray){
                            String chatRoomId = jsonObject.getAsJsonObject().get("chatRoom").getAsString();
                            chatRoomList.add(chatRoomId);

                        }
                        loginInfo[0].setRoomsId(chatRoomList);
                        File userLastMessagesFile = new File(Config.DIRECTORY + "/user_last_online.txt");
                        // On first run the file is created with this user mapped to "-1", so the
                        // read below has a map to work on.
                        if(!userLastMessagesFile.exists()){
                            HashMap<String, String> lastTimeOnlineMap = new HashMap<>();
                            lastTimeOnlineMap.put(userId,"-1");
                            Utils.createAndWriteJson(new File(Config.DIRECTORY),"/user_last_online.txt",lastTimeOnlineMap);
                        }
                        // Falls back to "-1" when the stored map has no entry for this user:
                        // getString then throws JSONException, and the catch leaves this default
                        // in place.
                        String lastTimeOnline = "-1";
                        try {
                            String timeOnline = Utils.readJson(new File(Config.DIRECTORY) + "/user_last_online.txt").getString(userId);
                            lastTimeOnline = (timeOnline != null) ? timeOnline : "-1";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Requests messages for every open room, passing the stored last-online
                        // time.
                        return PhpClient.getApi().getMessagesByUserId2(PhpClient.buildGetMessagesByUserId2(chatRoomList,lastTimeOnline,"1"));
                    }
                }).flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement jsonElement) {
                        JsonArray jsonArray = jsonElement.getAsJsonObject().get("data").getAsJsonArray();

                        Map<String,List<Message>> messageMap = new HashMap<>();
                        List<Message> messageList = new ArrayList<>();
                        // Groups the server messages by chatRoom. The server sends the newest
                        // first; inside each room they are kept oldest first, as the local history
                        // and the notifications that arrive later are.
                        for(int i=jsonArray.size()-1; i>=0; i--){
                            JsonObject jsObject = jsonArray.get(i).getAsJsonObject();
                            String id = jsObject.get("id").getAsString();
                            String chatRoom = jsObject.get("chatRoom").getAsString();
                            String chatUser = jsObject.get("chatUser").getAsString();
                            Message chatMessage = RoomsModelImpl.parseMessage(jsObject.get("chatMessage").getAsString(), userId, context);
                            String chatPhoto = jsObject.get("chatPhoto").getAsString();
                            String chatTime = jsObject.get("chatTime").getAsString();
                            messageList.add(chatMessage);
                            // An existing room gets the message appended, and a new room starts a
                            // list holding it. Either way each list keeps the oldest-first order
                            // set by the loop.
                            if (messageMap.containsKey(chatRoom)){
                                List<Message> list = messageMap.get(chatRoom);
                                if(list == null){
                                    list = new ArrayList<>(); //нет такой комнаты добавили
                                    list.add(chatMessage);
                                    messageMap.put(chatRoom, list);
                                }else{
                                    list.add(chatMessage); //уже добавляли комнату
                                }
                            }else{
                                List<Message> list = new ArrayList<>();
                                list.add(chatMessage);
                                messageMap.put(chatRoom, list);
                            }
                        }
                        //----------------проверка переписки с локального храниища------------------
                        File file = new File(Config.DIRECTORY+"/user_last_messages.txt");
                        // Saved history per room; when it is null, the server messages are used
                        // alone.
                        Map<String,List<Message>> mapLocalHistory = Utils.readLastMessagesMap(file.getPath());
                        if(mapLocalHistory!=null){
                            // Rooms present in both maps get the local history prepended and are
                            // removed from the local map. The rooms left only locally are then
                            // added whole. Example: local {A:[a1,a2], B:[b1]} and server {A:[s1]}
                            // give {A:[a1,a2,s1], B:[b1]}.
                            for(String keySever : messageMap.keySet()){
                                if(mapLocalHistory.containsKey(keySever)){
                                    List<Message> tempMessages = messageMap.get(keySever);
                                    tempMessages.addAll(0,mapLocalHistory.get(keySever));//добавим в начало списка
                                    messageMap.put(keySever,tempMessages);
                                    // Removing here does not disturb the loop, which iterates
                                    // messageMap, not mapLocalHistory. It also keeps the putAll
                                    // below from overwriting the merged list with the local-only
                                    // one.
                                    mapLocalHistory.remove(keySever);
                                }
                            }
                            messageMap.putAll(mapLocalHistory);
                        }

                        loginInfo[0].setMessagesMapAfterOffline(messageMap);
                        // Asks for the likes received by this user, sending an empty list
                        // alongside the user id.
                        return PhpClient.getApi().getLikeToMe(PhpClient.buildGetLikeToMe(userId,new ArrayList<String>()));
                    }
                });
            }
        };

        //обработка следующих после getLikeToMe в цепочке
        Observable.Transformer<JsonElement, JsonElement> transformer3 = new Observable.Transformer<JsonElement, JsonElement>() {
            @Override
            public Observable<JsonElement> call(Observable<JsonElement> jsonElementObservable) {
                // Runs the four steps that follow getLikeToMe. The last request, for the user's
                // own profile, produces the response the subscriber receives.
                return jsonElementObservable.flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement jsonElement) {
                        List<Anketa> anketaListLikeToMe = new ArrayList<>();
                        JsonArray jsonArray = jsonElement.getAsJsonObject().get("data").getAsJsonArray();
                        for (JsonElement jsonObject : jsonArray) {
                            String userName = jsonObject.getAsJsonObject().get("userName").getAsString();
                            String anketId = jsonObject.getAsJsonObject().get("anketId").getAsString();
                            String anketForUser = jsonObject.getAsJsonObject().get("anketForUser").getAsString();
                            String anketPhoto = jsonObject.getAsJsonObject().get("anketPhoto").getAsString();
                            String anketSity = jsonObject.getAsJsonObject().get("anketSity").getAsString();
                            String anketTTL = jsonObject.getAsJsonObject().get("anketTTL").getAsString();
                            String anketLastTimeOnline = jsonObject.getAsJsonObject().get("anketLastTimeOnline").getAsString();
                            // Unlike the likes given, these entries also carry timeAdd and use the
                            // eight-argument Anketa constructor.
                            String timeAdd = jsonObject.getAsJsonObject().get("timeAdd").getAsString();
                            anketaListLikeToMe.add(new Anketa(userName, anketId, anketForUser, anketPhoto, anketSity, anketTTL, anketLastTimeOnline, timeAdd));
                        }
                        loginInfo[0].setAnketaListLikeToMe(anketaListLikeToMe);
                        return PhpClient.getApi().getStrings(PhpClient.buildGetStrings("milfWomanPay"));
                    }
                }).flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement jsonElement) {
                        // The "string" field must be present; if it is absent, the call throws and
                        // the chain ends in the error callback.
                        String res = jsonElement.getAsJsonObject().get("string").getAsString();
                        if(res.equals("1")){
                            loginInfo[0].setPayOnWoman(true);
                        }else{
                            loginInfo[0].setPayOnWoman(false);
                        }
                        return PhpClient.getApi().time(PhpClient.buildTime());
                    }
                }).flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement savetime) {
                        // The server time response is handed to Utils.saveDeltaTime and is not
                        // passed on; the profile request follows.
                        Utils.saveDeltaTime(savetime);
                        return PhpClient.getApi().getMyAnket(PhpClient.buildGetMyAnket(userId));
                    }
                });
            }
        };

        //----ПЕРВЫЙ ЗАПРОС
        PhpClient.getApi().userLogin(PhpClient.buildUserLogin(userId, userPassword)).flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
            @Override
            public Observable<JsonElement> call(JsonElement jsonElement) {
                // Parses the login response and creates the LoginInfo that every later step writes
                // into, so this step must run first.
                JsonObject jsonObject = jsonElement.getAsJsonObject().get("data").getAsJsonObject();
                // This local userId comes from the server and shadows the parameter, but it is
                // used only for getLike. The later steps use the userId passed to login.
                String userId = jsonObject.get("userId").getAsString();
                String userName = jsonObject.get("userName").getAsString();
                String userPass = jsonObject.get("userPass").getAsString();
                String userSex = jsonObject.get("userSex").getAsString();
                String userToken = jsonObject.get("userToken").getAsString();
                String userTokenType = jsonObject.get("userTokenType").getAsString();
                String regTime = jsonObject.get("regTime").getAsString();
                String isBan = jsonObject.get("isBan").getAsString();
                String uid = jsonObject.get("uid").getAsString();
                loginInfo[0] = new LoginInfo(userName,userSex,userToken,userTokenType,regTime,isBan,uid);
                return PhpClient.getApi().getLike(PhpClient.buildGetLike(userId));
            }
            //ТРАНСФОРМЕРЫ ПЕРЕДАЮТ УПРАВЛЕНИЕ
        }).compose(transformer2).compose(transformer3).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonElement>() {
            @Override
            public void call(JsonElement jsonElement) {
                // The subscription starts on the io scheduler, while this getMyAnket response and
                // any error are delivered on the Android main thread, so listener calls run there.
                JsonElement data = jsonElement.getAsJsonObject().get("data");

                // An object in data means the profile exists. The own Anketa is built with the
                // name from the login response, and success is reported.
                if(data instanceof  JsonObject) {
                    JsonObject jsonObject = jsonElement.getAsJsonObject().get("data").getAsJsonObject();
                    String anketId = jsonObject.get("anketId").getAsString();
                    String anketForUser = jsonObject.get("anketForUser").getAsString();
                    String anketPhoto = jsonObject.get("anketPhoto").getAsString();
                    String anketSity = jsonObject.get("anketSity").getAsString();
                    String anketTTL = jsonObject.get("anketTTL").getAsString();
                    String anketLastTimeOnline = jsonObject.get("anketLastTimeOnline").getAsString();

                    loginInfo[0].setMyAnket(new Anketa(loginInfo[0].getUserName(),anketId,anketForUser,anketPhoto,anketSity,anketTTL,anketLastTimeOnline));
                    listener.onSuccesLogin(loginInfo[0]);
                }

                // An array in data is treated as incomplete registration. If data is missing or of
                // another type, no listener method is called.
                if(data instanceof JsonArray){
                    listener.onIncompliteRegistration();
                }

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Any failed request, or any exception thrown while parsing in any step, arrives
                // here and stops the remaining steps.
                listener.onError(throwable);
            }
        });
    }


}
