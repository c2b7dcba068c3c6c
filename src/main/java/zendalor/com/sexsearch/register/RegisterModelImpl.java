/*
 * Registers the user through PhpClient in three chained requests: the registration call, a time
 * call whose result Utils.saveDeltaTime stores, and a strings call whose "string" field sets the
 * pay flag. The requests run on the io scheduler and the listener is called on the main thread.
 */
package zendalor.com.sexsearch.register;

import com.google.gson.JsonElement;

import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RegisterModelImpl implements RegisterModel {


    @Override
    public void register(final String userId, final String pass, final String name, final String sex, final String pushToken, String userTokenType, final OnRegisterListener registerListener) {
        PhpClient.getApi().userRegistration(PhpClient.buildUserRegistration(userId, pass, name, sex, pushToken, userTokenType))
                .flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement jsonElement) {
                        // The registration response itself is not read. Once it arrives, the id,
                        // name, password and sex given to register are written as a map to
                        // user_info.txt under Config.DIRECTORY before the time request is made.
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("userId", userId);
                        map.put("name", name);
                        map.put("password", pass);
                        map.put("sex", sex);
                        Utils.createAndWriteJson(new File(Config.DIRECTORY), "/user_info.txt", map);
                        return PhpClient.getApi().time(PhpClient.buildTime());

                    }
                })
                .flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement jsonElement) {

                        Utils.saveDeltaTime(jsonElement);
                        return PhpClient.getApi().getStrings(PhpClient.buildGetStrings("milfWomanPay"));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {
                        // onSucces gets true only when the "string" field is exactly "1"; any
                        // other value gives false.
                        if (jsonElement.getAsJsonObject().get("string").getAsString().equals("1")) {
                            registerListener.onSucces(true);
                        } else registerListener.onSucces(false);


                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure in any of the three requests, or in the steps between them,
                        // ends the chain here.
                        registerListener.onError(throwable);
                    }
                });
    }
}
