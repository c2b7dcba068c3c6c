/*
 * Presenter contract for the profile screen: it loads pages, sends likes, checks online status,
 * exposes the user and the loaded profiles, and follows the screen's lifecycle.
 */
package zendalor.com.sexsearch.ankets;

import zendalor.com.sexsearch.User;

import java.util.List;

public interface AnketsPresenter {

    void loadAnket(String userId,List<String> banUserList,String page);

    void sendLike(String whomId,String whoId,Anketa anotherUserAnket);

    void onCreate();

    void onPause();

    void onDestroy();


    User getUser();

    List<Anketa> getAnkets();

    void chatCheckOnline(List<String> anketForUser);


}
