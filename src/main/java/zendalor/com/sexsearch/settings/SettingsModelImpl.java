/*
 * Settings data layer backed by a local database helper and the PHP web API. Each read opens the
 * database, hands the result to the listener on the calling thread, and closes it in finally even
 * if the listener throws. The two profile methods chain network calls: delete the user's profile,
 * optionally upload a photo, create the new profile, then fetch it. The fetched "data" object
 * becomes an Anketa on the main thread, named from a local user_info file.
 */
package zendalor.com.sexsearch.settings;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.location.DataBaseHelper;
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

public class SettingsModelImpl implements SettingsModel {
    private DataBaseHelper dataBaseHelper;

    public SettingsModelImpl(Context context) {

        // The database is created once per model; an IOException is only printed, so the object is
        // still built and reads go ahead.
        dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void readCurrentCityFromBD(String countryId, OnReadCurrentCityFromBD onReadCurrentCityFromBD, boolean isFirstLoad) {
        try {
            dataBaseHelper.openDataBase();
           // The city list is read before the listener runs, and the database stays open until the
           // listener returns.
           onReadCurrentCityFromBD.onSuccesReadCity(dataBaseHelper.getCurrentCityFromBd(countryId),isFirstLoad);
        }
        finally {
            dataBaseHelper.close();
        }
    }

    @Override
    public void readCurrentCountryFromBD(OnReadCurrentCountryFromBD onReadCurrentCountryFromBD) {
        try {
            dataBaseHelper.openDataBase();
            onReadCurrentCountryFromBD.onSuccesReadCountry(dataBaseHelper.getCurrentCountryFromBd());
        }
        finally {
            dataBaseHelper.close();
        }
    }



    @Override
    public void upLoadFileAndSetAnket2AndDeletOldAnket(final String userId, String fileExtension,
                                                       final String filePath, final String city, final OnUpLoadFileAndSetAnketListener onUpLoadFileAndSetAnketListener) {
        final UploadFile uploadFile = new UploadFile();
        // The upload is given the "avatars/" type before startUpload runs.
        uploadFile.setImgType("avatars/");

      // Each flatMap starts only after the step before it emits, so the old profile is deleted
      // before the upload; an error at any step skips the rest and reaches onErrorUpload.
      PhpClient.getApi().delByUserId(PhpClient.buildDelByUserId(userId))
        .flatMap(new Func1<JsonElement, Observable<String>>() {
            @Override
            public Observable<String> call(JsonElement jsonElement) {
                return uploadFile.startUpload(filePath);
            }
        })
        .flatMap(new Func1<String, Observable<JsonElement>>() {
            @Override
            public Observable<JsonElement> call(String fileName) {
                // The uploaded name gets ".jpg" appended, e.g. "abc" becomes "abc.jpg"; the last
                // builder argument is passed as null.
                return PhpClient.getApi().setAnket2(PhpClient.buildSetAnket2(userId, fileName+".jpg"
                        , city, null));
            }
        })

              .flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                  @Override
                  public Observable<JsonElement> call(JsonElement jsonElement) {

                      return PhpClient.getApi().getMyAnket(PhpClient.buildGetMyAnket(userId));
                  }
              })
              .subscribeOn(Schedulers.newThread())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Action1<JsonElement>() {
                  @Override
                  public void call(JsonElement jsonElement) {
                      // Expects the fetched profile under "data" with all six string fields
                      // present.
                      JsonObject jsonObject = jsonElement.getAsJsonObject().get("data").getAsJsonObject();

                      String anketId = jsonObject.get("anketId").getAsString();
                      String anketForUser = jsonObject.get("anketForUser").getAsString();
                      String anketPhoto = jsonObject.get("anketPhoto").getAsString();
                      String anketSity = jsonObject.get("anketSity").getAsString();
                      String anketTTL = jsonObject.get("anketTTL").getAsString();
                      String anketLastTimeOnline = jsonObject.get("anketLastTimeOnline").getAsString();
                      String username = null;
                      try {
                          // The name comes from user_info.txt in Config.DIRECTORY; on a
                          // JSONException it stays null and the Anketa is built with a null name.
                          username = Utils.readJson(new File(Config.DIRECTORY) + "/user_info.txt").getString("name");
                      } catch (JSONException e) {
                          e.printStackTrace();
                      }
                      onUpLoadFileAndSetAnketListener.onSuccesUploadAndSetAnket(new Anketa(username, anketId, anketForUser
                              , anketPhoto, anketSity, anketTTL, anketLastTimeOnline));
                  }
              }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable throwable) {
                      onUpLoadFileAndSetAnketListener.onErrorUpload(throwable);
                  }
              });
    }

    @Override
    public void setNewAnket2AndDeletOldAnket(final String userId, final String city, final String avatarPath, final OnSetAnketListener onSetAnketListener) {
        // Same delete, create, fetch order as the upload variant, without the upload step.
        PhpClient.getApi().delByUserId(PhpClient.buildDelByUserId(userId))
                .flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement jsonElement) {
                        return PhpClient.getApi().setAnket2(PhpClient.buildSetAnket2(userId, avatarPath
                                , city, null));
                    }
                })
                .flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement jsonElement) {
                        return PhpClient.getApi().getMyAnket(PhpClient.buildGetMyAnket(userId));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject().get("data").getAsJsonObject();

                        String anketId = jsonObject.get("anketId").getAsString();
                        String anketForUser = jsonObject.get("anketForUser").getAsString();
                        String anketPhoto = jsonObject.get("anketPhoto").getAsString();
                        String anketSity = jsonObject.get("anketSity").getAsString();
                        String anketTTL = jsonObject.get("anketTTL").getAsString();
                        String anketLastTimeOnline = jsonObject.get("anketLastTimeOnline").getAsString();
                        String username = null;
                        try {
                            username = Utils.readJson(new File(Config.DIRECTORY) + "/user_info.txt").getString("name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        onSetAnketListener.onSuccesSetAnket(new Anketa(username, anketId, anketForUser
                                ,anketPhoto, anketSity, anketTTL, anketLastTimeOnline));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onSetAnketListener.onErrorSetAnket(throwable);
                    }
                });
    }
}
