/*
 * Holds one lazily created Retrofit IPhpApi and builds the payload strings its methods take. Each
 * build method joins fields as key=value pairs separated by '&' and passes the whole string
 * through Utils.base64EncodeWithRandomString; the result goes in the data query parameter. The
 * first getApi call creates the OkHttp client with HttpLoggerInterceptor and the Retrofit instance
 * on BASE_SCRIPT_URL, and later calls reuse it.
 */
package zendalor.com.sexsearch.network;

import android.support.annotation.Nullable;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PhpClient {

    private static IPhpApi API;

    /**
     * API is built on first use and then returned by every later call.
     */
    public static IPhpApi getApi() {
        if (API == null) {
            setupClient();
        }
        return API;
    }

    private static void setupClient() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggerInterceptor())
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.BASE_SCRIPT_URL)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        API = retrofit.create(IPhpApi.class);
    }

    // '%' and '&' in a typed value are percent-encoded, so the server reads the value whole
    private static String escape(String value) {
        // '%' has to be replaced before '&'. 'a&b%' becomes 'a%26b%25', while the other order
        // would turn the new '%26' into '%2526'.
        return value.replace("%", "%25").replace("&", "%26");
    }

    public static String buildUserLogin(String userId, String pass) {
        return Utils.base64EncodeWithRandomString("userId=" + userId + "&pass=" + escape(pass));
    }

    public static String buildUserRegistration(String userId, String pass, String name, String sex, String pushToken, String userTokenType) {
        // Only the free-text fields pass and name go through escape; ids, sex and the token fields
        // are inserted as given.
        return Utils.base64EncodeWithRandomString("userId=" + userId + "&pass=" + escape(pass) + "&name=" + escape(name) + "&sex=" + sex + "&pushToken=" + pushToken + "&userTokenType=" + userTokenType);
    }

    public static String buildSetAnket2(String userId, String photo, String city, @Nullable String version) {
        // A null version is sent as '2', for example userId=7&photo=p&city=X&version=2.
        return Utils.base64EncodeWithRandomString("userId=" + userId + "&photo=" + photo + "&city=" + escape(city) + "&version=" + (version != null ? version : "2"));
    }

    public static String buildGetAnket2(String userId, List<String> banUsers, String page) {
        // List values are joined with the three-character separator ',' (quote, comma, quote),
        // unlike buildGetAnketByUserIds, which uses a bare comma.
        return Utils.base64EncodeWithRandomString("userId=" + userId + "&banUsers=" + Utils.joinedBy(banUsers, "','") + "&page=" + page);
    }

    public static String buildSetLike2(String whomId, String whoId) {
        return Utils.base64EncodeWithRandomString("whomId=" + whomId + "&whoId=" + whoId);
    }

    public static String buildGetOpenChats2(String userId, @Nullable String version) {
        return Utils.base64EncodeWithRandomString("userId=" + userId + "&version=" + (version != null ? version : "2"));
    }

    public static String buildGetLikeToMe(String userId, List<String> banUsers) {
        return Utils.base64EncodeWithRandomString("userId=" + userId + "&banUsers="+ Utils.joinedBy(banUsers, "','"));
    }

    public static String buildGetLike(String userId) {
        return Utils.base64EncodeWithRandomString("userId=" + userId);
    }

    public static String buildSetMessage2(String chatRoomId, String userId, String chatMessage, String isPhoto) {
        // The message text is encoded on its own first, so the outer payload carries the encoded
        // message rather than the raw text.
        return Utils.base64EncodeWithRandomString("chatRoom=" + chatRoomId + "&chatUser=" + userId + "&chatMessage=" + Utils.base64EncodeWithRandomString(chatMessage) + "&isPhoto="+isPhoto);
    }

    public static String buildTime() {
        return Utils.base64EncodeWithRandomString("");
    }

    public static String buildGetMyAnket(String userId) {
        return Utils.base64EncodeWithRandomString("userId=" + userId);
    }

    public static String buildDelByUserId(String userId) {
        return Utils.base64EncodeWithRandomString("userId=" + userId);
    }

    public static String buildSetReport(String userId, String selfId) {
        return Utils.base64EncodeWithRandomString("userId=" + userId + "&selfId="+ selfId);
    }

    public static String buildGetMessagesByUserId2(List<String> chatId, String time, String page) {
        // The list of chat ids is sent under the key userId, joined with the quoted separator.
        return Utils.base64EncodeWithRandomString("userId=" + Utils.joinedBy(chatId, "','") +  "&time=" + time + "&page=" + page);
    }

    public static String buildGetAnketByUserIds(List<String> userIds) {
        return Utils.base64EncodeWithRandomString("userIds=" + Utils.joinedBy(userIds, ","));
    }

    public static String buildDelLikeById(String userId, String banId) {
        return Utils.base64EncodeWithRandomString("userId=" + userId + "&banId=" + banId);
    }

    public static String buildSetAnketPhoto(String userId, String avatarPath) {
        return Utils.base64EncodeWithRandomString("userId=" + userId + "&photo=" + avatarPath);
    }

    public static String buildGetStrings(String tag){
        return Utils.base64EncodeWithRandomString("tag=" + tag);
    }
}
