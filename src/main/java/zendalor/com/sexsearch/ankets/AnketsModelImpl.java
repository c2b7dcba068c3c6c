/*
 * Fetches profile pages and sends likes through PhpClient's API, with network work on the io
 * scheduler and results delivered on the main thread. A profile load cancels the one before it, so
 * only the latest page reaches its listener. A like that the server answers with an object also
 * sends an empty message into the room built from both user ids. saveLastTimeOnline returns the
 * time request without subscribing.
 */
package zendalor.com.sexsearch.ankets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import zendalor.com.sexsearch.chat.ChatPresenter;
import zendalor.com.sexsearch.chat.ChatPresenterImpl;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class AnketsModelImpl implements AnketsModel {

    private ChatPresenter chatPresenter = new ChatPresenterImpl();

    /**
     * Holds the current profile load; it starts as an empty subscription, so the first call has
     * nothing to cancel.
     */
    private Subscription subscription = Subscriptions.empty();

    @Override
    public void loadAnket(String userId, List<String> banUserList, String page, final OnLoadAnketListener onLoadAnketListener) {

        // Cancels a pending load, so an older page can never arrive after a newer request.
        if (!subscription.isUnsubscribed())
            subscription.unsubscribe();

        String requestQuery = PhpClient.buildGetAnket2(userId,banUserList,page);

        subscription = PhpClient.getApi().getAnket2(requestQuery)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {

                        List<Anketa> anketaList = new ArrayList<Anketa>();


                        // Expects a "data" array, with each element holding every field below as a
                        // string.
                        JsonArray jsonArray = jsonElement.getAsJsonObject().get("data").getAsJsonArray();

                        for (JsonElement element : jsonArray) {

                            element.getAsJsonObject().get("username");
                            String userName = element.getAsJsonObject().get("userName").getAsString();
                            String userId = element.getAsJsonObject().get("userId").getAsString();
                            String userSex = element.getAsJsonObject().get("userSex").getAsString();
                            String anketId = element.getAsJsonObject().get("anketId").getAsString();
                            String anketForUser = element.getAsJsonObject().get("anketForUser").getAsString();
                            String anketPhoto = element.getAsJsonObject().get("anketPhoto").getAsString();
                            String anketSity = element.getAsJsonObject().get("anketSity").getAsString();
                            String anketTTL = element.getAsJsonObject().get("anketTTL").getAsString();
                            String anketLastTimeOnline = element.getAsJsonObject().get("anketLastTimeOnline").getAsString();

                            anketaList.add(new Anketa(userName, userId, userSex, anketId, anketForUser, anketPhoto, anketSity, anketTTL, anketLastTimeOnline));

                        }

                        // Called on the main thread with the parsed list, which is empty when
                        // "data" is empty.
                        onLoadAnketListener.onSuccesLoadAnket(anketaList);

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onLoadAnketListener.onErrorLoadAnket(throwable);
                    }
                });


    }

    @Override
    public void sendLike(final String whomId, final String whoId, final Anketa anotherUserAnket, final OnSendLike onSendLike) {

        String requestQuery = PhpClient.buildSetLike2(whomId, whoId);


        // Likes are not tracked in subscription, so a profile load never cancels them.
        PhpClient.getApi().setLike2(requestQuery)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        // The message is sent only when "data" is an object; success is reported
                        // in both cases.
                        if (jsonObject.get("data").isJsonObject()) {
                            String roomId = Utils.generedRoomId(whomId, whoId);

                            chatPresenter.sendMessage(null, roomId);
                        }
                        onSendLike.onSuccesSendLike(whomId, whoId, anotherUserAnket);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onSendLike.onErrorSendLike(throwable);
                    }
                });
    }

    /**
     * сохраняет последнее время когда пользователь пользовался прилоежнием
     * возрвщвется и текщеее время
     */
    @Override
    public Observable<JsonElement> saveLastTimeOnline(String userId) {

        // No schedulers are applied here, so the caller chooses threads and subscribes.
        return PhpClient.getApi().time(PhpClient.buildTime());
    }
}
