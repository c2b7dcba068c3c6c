/*
 * Declares the PHP scripts the app calls through Retrofit, each as a GET resolved against the base
 * URL that PhpClient sets. Every method takes one encoded payload, built by the matching PhpClient
 * build method and sent as the data query parameter. Each emits the server's reply parsed as a
 * Gson JsonElement, and the request is made only when the returned Observable is subscribed.
 */
package zendalor.com.sexsearch.network;

import com.google.gson.JsonElement;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface IPhpApi {

    @GET("userRegistration.php")
    Observable<JsonElement> userRegistration(@Query("data") String postString);

    @GET("userLogin.php")
    Observable<JsonElement> userLogin(@Query("data") String postString);

    @GET("setAnket2.php")
    Observable<JsonElement> setAnket2(@Query("data") String postString);

    @GET("getAnket2.php")
    Observable<JsonElement> getAnket2(@Query("data") String postString);

    @GET("setLike2.php")
    Observable<JsonElement> setLike2(@Query("data") String postString);

    @GET("getOpenChats2.php")
    Observable<JsonElement> getOpenChats2(@Query("data") String postString);

    @GET("getLikeToMe.php")
    Observable<JsonElement> getLikeToMe(@Query("data") String postString);

    @GET("getLike.php")
    Observable<JsonElement> getLike(@Query("data") String postString);

    @GET("setMessage2.php")
    Observable<JsonElement> setMessage2(@Query("data") String postString);

    /**
     * This takes the payload from buildTime, which has no fields.
     */
    @GET("time.php")
    Observable<JsonElement> time(@Query("data") String postString);

    @GET("getMyAnket.php")
    Observable<JsonElement> getMyAnket(@Query("data") String postString);

    @GET("delByUserId.php")
    Observable<JsonElement> delByUserId(@Query("data") String postString);

    /**
     * UploadFile calls this after a file upload, with a payload that names the file's path on the
     * server.
     */
    @GET("checkSHA.php")
    Observable<JsonElement> checkSHA256(@Query("data") String postString);

    @GET("setReport.php")
    Observable<JsonElement> setReport(@Query("data") String postString);

    @GET("getMessagesByUserId2.php")
    Observable<JsonElement> getMessagesByUserId2(@Query("data") String postString);

    @GET("getAnketByUserIds.php")
    Observable<JsonElement> getAnketByUserIds(@Query("data") String postString);

    @GET("delLikeById.php")
    Observable<JsonElement> delLikeById(@Query("data") String postString);

    @GET("setAnketPhoto.php")
    Observable<JsonElement> setAnketPhoto(@Query("data") String postString);

    @GET("getStrings.php")
    Observable<JsonElement> getStrings(@Query("data") String postString);
}
