/*
 * Contract for the profile data source: it loads one page of profiles and sends a like, reporting
 * results through the two callback interfaces. It also exposes the server-time request as an
 * Observable.
 */
package zendalor.com.sexsearch.ankets;

import com.google.gson.JsonElement;

import java.util.List;

import rx.Observable;

/*
Класс интерфейс для загрузки всех пользователей
Отправка лайкоа пользователю
 */

public interface AnketsModel {

    interface OnLoadAnketListener{
        void onSuccesLoadAnket(List<Anketa> anketaList);
        void onErrorLoadAnket(Throwable t);

    }

    interface OnSendLike{

        void onSuccesSendLike(String whomId,String whoId, Anketa anotherUserAnket);
        void onErrorSendLike(Throwable t);

    }

    void loadAnket(String userId,List<String> banUserList,String page,OnLoadAnketListener onLoadAnketListener);

    void sendLike(String whomId, String whoId, Anketa anotherUserAnket, OnSendLike onSendLike);

    Observable<JsonElement> saveLastTimeOnline(String userId);

}
