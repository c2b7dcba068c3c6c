/*
 * Requests the liked-me profiles through PhpClient's API, running the request on the IO scheduler
 * and delivering on the Android main thread. The JSON reply is turned into Anketa objects that go
 * to onLoadAnketSucces, and an error from the observable goes to onLoadAnketError.
 */
package zendalor.com.sexsearch.rooms.fragments.liketome;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.network.PhpClient;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LikesModelImpl implements LikesModel {


    @Override
    public void loadAnket(String userId, List<String> banUser, final OnLoadAnketSucces onLoadAnketSucces) {
        PhpClient.getApi().getLikeToMe(PhpClient.buildGetLikeToMe(userId, banUser))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {
                        List<Anketa> anketaListLikeToMe = new ArrayList<>();
                        // The reply must be an object holding a "data" array; each element must
                        // carry all eight string fields read below, or the parse fails.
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
                            // The values are passed in the order of the Anketa constructor's
                            // parameters.
                            anketaListLikeToMe.add(new Anketa(userName, anketId, anketForUser, anketPhoto, anketSity, anketTTL, anketLastTimeOnline, timeAdd));
                        }
                        // An empty "data" array still counts as success and delivers an empty
                        // list.
                        onLoadAnketSucces.onLoadAnketSucces(anketaListLikeToMe);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onLoadAnketSucces.onLoadAnketError(throwable);
                    }
                });
    }
}
