/*
 * Presenter contract for the likes screen: it exposes the user and starts a load for a user id and
 * ban list.
 */
package zendalor.com.sexsearch.rooms.fragments.liketome;

import zendalor.com.sexsearch.User;

import java.util.List;

public interface LikesPresenter {
    void onDestroy();
    User getUser();
    void loadAnket(String userId, List<String> banUser);
}
