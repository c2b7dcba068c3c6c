/*
 * Links LikesView to LikesModelImpl: loadAnket hands the request to the model with this object as
 * callback, a successful result overwrites the user's like list and is shown, and an error is
 * passed straight to the view.
 */
package zendalor.com.sexsearch.rooms.fragments.liketome;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;

import java.util.List;

public class LikesPresenterImpl implements LikesPresenter, LikesModel.OnLoadAnketSucces {
    private User user;
    private LikesView likesView;
    private LikesModel likesModel;

    public LikesPresenterImpl(LikesView likesView, User user) {
        this.likesView = likesView;
        likesModel = new LikesModelImpl();
        this.user = user;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void loadAnket(String userId, List<String> banUsers) {
        likesModel.loadAnket(userId, banUsers, this);
    }

    @Override
    public void onLoadAnketSucces(List<Anketa> anketas) {
        // This User is the same object the fragment passes to AnketsActivity, so the loaded list
        // travels with it.
        user.setLikeToMe(anketas);
        likesView.showLikes(anketas);
    }

    @Override
    public void onLoadAnketError(Throwable throwable) {
        likesView.showError(throwable);
    }
}
