/*
 * Reports a user in two chained steps on an IO thread. It first appends the reported id to
 * banlist.txt, then sends the report to the server, and the result is handled on the main thread.
 * A failure in either step reaches onErrorSendReport.
 */
package zendalor.com.sexsearch.ankets.fragment_anket;

import com.google.gson.JsonElement;

import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AnketaModelImpl implements AnketaModel {

    private String generedRoomId(String whomId, String whoId) {
        String roomId;
        if (Float.parseFloat(whomId) > Float.parseFloat(whoId)) {
            roomId = whoId + "," + whomId;
        } else {
            roomId = whomId + "," + whoId;
        }
        return roomId;
    }

    @Override
    public void sendReport(final String banId, final String selfId, final OnSendReport onSendReport) {
        Utils.createAndWriteFileRx(new File(Config.DIRECTORY), "banlist.txt", banId)
                .flatMap(new Func1<Void, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(Void aVoid) {
                        return PhpClient.getApi().setReport(PhpClient.buildSetReport(banId, selfId));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonElement>() {
                    @Override
                    public void call(JsonElement jsonElement) {
                        // When the response's "data" field is a JSON object, a kick event goes to
                        // the service before the success callback. Otherwise only the callback
                        // runs.
                        if (jsonElement.getAsJsonObject().get("data").isJsonObject()) {
                            BusProvider.getInstance().post(new EventForService("adminKickPunch", banId));
                        }
                        onSendReport.onSuccesSendReport(banId);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onSendReport.onErrorSendReport(throwable);
                    }
                });
    }
}
