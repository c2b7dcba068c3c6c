/*
 * Connects the location screen to two sources: the local location database for the country and
 * city lists, and the server for the new profile. The read methods open the helper, hand the
 * finished list to the listener on the caller's thread, and close the helper even if the listener
 * throws. The upload method chains three network steps off the main thread and reports the built
 * profile, or any error, back on the main thread.
 */
package zendalor.com.sexsearch.location;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.UploadFile;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Reads the location lists from the local database, and uploads the masked avatar and sets the
 * new user's profile on the server.
 */
public class LocationModelImpl implements LocationModel {
    /**
     * One helper for this model's whole life; the read methods open and close it around each
     * query.
     */
    private DataBaseHelper dataBaseHelper;

    public LocationModelImpl(Context context) {
        dataBaseHelper = new DataBaseHelper(context);
        try {
            // Creates and fills the database on first construction; an IOException is only
            // printed, so construction still succeeds.
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void readCurrentCountryFromBD(OnReadCurrentCountryFromBD onReadCurrentCountryFromBD) {
        try {
            dataBaseHelper.openDataBase();
            // The list is complete before the callback runs, and close happens only after the
            // callback returns.
            onReadCurrentCountryFromBD.onSuccesReadCountry(dataBaseHelper.getCurrentCountryFromBd());
        } finally {
            dataBaseHelper.close();
        }
    }

    @Override
    public void readCurrentCityFromBD(String countryId, OnReadCurrentCityFromBD onReadCurrentCityFromBD) {
        try {
            dataBaseHelper.openDataBase();
            onReadCurrentCityFromBD.onSuccesReadCity(dataBaseHelper.getCurrentCityFromBd(countryId));
        } finally {
            dataBaseHelper.close();
        }
    }

    @Override
    public void upLoadFileAndSetAnket2(final String userId, String extension, String mask, final String cityId,
                                       final OnUpLoadFileAndSetAnketListener onUpLoadFileAndSetAnketListener) {
        UploadFile uploadFile = new UploadFile();
        uploadFile.setImgType("avatars/");
        // Uploads the file at mask into the "avatars/" folder; the next step receives the file
        // name this emits.
        uploadFile.startUpload(mask)
                .flatMap(new Func1<String, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(String fileName) {
                        // Sets the profile with that name plus ".jpg" and the city as
                        // "countryId_cityId": for a name "abc" and city "1_3" the server gets
                        // "abc.jpg" and "1_3".
                        return PhpClient.getApi().setAnket2(PhpClient.buildSetAnket2(userId, fileName + ".jpg", cityId, null));
                    }
                })
                .flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement jsonElement) {
                        // The set call's reply is not used; the profile is read back from the
                        // server so Anketa holds the server's stored values.
                        return PhpClient.getApi().getMyAnket(PhpClient.buildGetMyAnket(userId));
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject().get("data").getAsJsonObject();
                        String username = null;
                        try {
                            // The name comes from the locally saved user_info.txt, not from the
                            // server; if that JSON has no "name", username stays null and the
                            // profile is still built.
                            username = Utils.readJson(new File(Config.DIRECTORY) + "/user_info.txt").getString("name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        onUpLoadFileAndSetAnketListener.onSuccesUpload(new Anketa(username,
                                jsonObject.get("anketId").getAsString(),
                                jsonObject.get("anketForUser").getAsString(),
                                jsonObject.get("anketPhoto").getAsString(),
                                jsonObject.get("anketSity").getAsString(),
                                jsonObject.get("anketTTL").getAsString(),
                                jsonObject.get("anketLastTimeOnline").getAsString()));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure in the upload or in either server call ends here, on the main
                        // thread.
                        onUpLoadFileAndSetAnketListener.onErrorUpload(throwable);
                    }
                });
    }

    /**
     * Part of the model's contract; nothing in the app calls it.
     */
    @Override
    public void ancetAccept(String userId, String age, OnAncetAccept onAncetAccept) {
    }
}
