package zendalor.com.sexsearch;

import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.IPhpApi;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.soglashenie.SoglasheniePresenterImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Other users on the stand-in servers, made through the app's own network code, and the local
 * data of a user who registered on this phone before.
 */
public class Accounts {
    public static final String PASSWORD = "secret";
    /**
     * A city the app ships, as the server stores it: "countryId_cityId".
     */
    public static final String KAZAN = "1_3";

    public final String userId;
    public final String name;
    public final String sex;

    private Accounts(String userId, String name, String sex) {
        this.userId = userId;
        this.name = name;
        this.sex = sex;
    }

    /**
     * A registered user with a profile in that city.
     */
    public static Accounts withProfile(String name, String sex, String city) {
        Accounts user = registered(name, sex);
        call(PhpClient.getApi().setAnket2(PhpClient.buildSetAnket2(user.userId, "none.jpg", city, null)));
        return user;
    }

    public static Accounts registered(String name, String sex) {
        String userId = SoglasheniePresenterImpl.generedUserIdAsync().toBlocking().first();
        call(PhpClient.getApi().userRegistration(PhpClient.buildUserRegistration(userId, PASSWORD, name, sex, "token", "7")));
        return new Accounts(userId, name, sex);
    }

    public void likes(Accounts other) {
        call(PhpClient.getApi().setLike2(PhpClient.buildSetLike2(other.userId, userId)));
    }

    /**
     * A text message in their room, stored on the server as the app stores it.
     */
    public void writes(Accounts other, String text) throws Exception {
        call(PhpClient.getApi().setMessage2(PhpClient.buildSetMessage2(Utils.generedRoomId(userId, other.userId), userId, message(text), "0")));
    }

    /**
     * A text message of this user as the app writes it.
     */
    public String message(String text) throws Exception {
        return new JSONObject().put("sendingTime", call(PhpClient.getApi().time(PhpClient.buildTime())).toString())
                .put("messageText", text).put("senderId", userId).toString();
    }

    /**
     * Points the app's API client at another address (null: back to the configured one).
     */
    public static void useApi(String baseUrl) {
        ReflectionHelpers.setStaticField(PhpClient.class, "API", baseUrl == null ? null : new Retrofit.Builder().baseUrl(baseUrl + "scripts/")
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(IPhpApi.class));
    }

    public JsonElement reports(Accounts other) {
        return call(PhpClient.getApi().setReport(PhpClient.buildSetReport(other.userId, userId)));
    }

    /**
     * Writes user_info.txt as registration leaves it on this phone.
     */
    public Accounts onThisPhone() {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("name", name);
        map.put("password", PASSWORD);
        map.put("sex", sex);
        Utils.createAndWriteJson(new File(Config.DIRECTORY), "/user_info.txt", map);
        return this;
    }

    public static JsonElement call(rx.Observable<JsonElement> request) {
        return request.toBlocking().first();
    }
}
