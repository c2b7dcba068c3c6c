/*
 * Downloads .dat files from the server's 'sity/' folder and turns a response body's source into an
 * Observable string. The @Streaming methods hand back the ResponseBody without buffering it first.
 * A caller can then pass body.source() to events, which reads the source fully as UTF-8 when
 * subscribed.
 */
package zendalor.com.sexsearch.network;

import java.io.IOException;

import okhttp3.ResponseBody;

import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Streaming;

import rx.Observable;
import rx.Subscriber;

public class LoadAndWriteFIle {

    public interface ILoadingAPI {
        @Streaming
        @GET("UserRulesRu.dat")
        Observable<ResponseBody> soglashenieStreamRu();

        @Streaming
        @GET("UserRulesEN.dat")
        Observable<ResponseBody> soglashenieStreamEN();

        @Streaming @GET("renamed/rulesMale_ge.dat")
        Observable<ResponseBody> loadRulesMale_ge();

        @Streaming @GET("renamed/rulesMale_en_US.dat")
        Observable<ResponseBody> loadRulesMale_en_US();

        @Streaming @GET("renamed/rulesMale_en_UK.dat")
        Observable<ResponseBody> loadRulesMale_en_UK();

        @Streaming @GET("renamed/rulesMale_fr.dat")
        Observable<ResponseBody> loadRulesMale_fr();

        @Streaming @GET("renamed/rulesMale_it.dat")
        Observable<ResponseBody> loadRulesMale_it();

        @Streaming @GET("renamed/rulesRuMale.dat")
        Observable<ResponseBody> loadRulesMale_ru();

        @Streaming @GET("renamed/rulesFemale_ge.dat")
        Observable<ResponseBody> loadRulesFemale_ge();

        @Streaming @GET("renamed/rulesFemale_en_US.dat")
        Observable<ResponseBody> loadRulesFemale_en_US();

        @Streaming @GET("renamed/rulesFemale_en_UK.dat")
        Observable<ResponseBody> loadRulesFemale_en_UK();

        @Streaming @GET("renamed/rulesFemale_fr.dat")
        Observable<ResponseBody> loadRulesFemale_fr();

        @Streaming @GET("renamed/rulesFemale_it.dat")
        Observable<ResponseBody> loadRulesFemale_it();

        @Streaming @GET("renamed/rulesRuFemale.dat")
        Observable<ResponseBody> loadRulesFeMale_ru();
    }

    /**
     * This is built once when the class loads and reads Config.BASE_URL at that moment. Appending
     * 'sity/' keeps the base URL ending in '/', which Retrofit requires, and paths such as
     * 'renamed/…' resolve beneath it.
     */
    public static ILoadingAPI api = new Retrofit.Builder()
            .baseUrl(Config.BASE_URL + "sity/")
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(ILoadingAPI.class);

    public static Observable<String> events(final BufferedSource source) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override public void call(Subscriber<? super String> subscriber) {
                try {
                    // readUtf8 pulls the whole remaining source into memory as one string, so
                    // exactly one item is emitted, on the subscribing thread.
                    subscriber.onNext(source.readUtf8());
                } catch (IOException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });
    }

}
