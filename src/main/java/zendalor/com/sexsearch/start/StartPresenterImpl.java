/*
 * Keeps the start screen's user and, once permissions are granted, picks the next screen from
 * saved user-info JSON under Config.DIRECTORY.
 */
package zendalor.com.sexsearch.start;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

public class StartPresenterImpl implements StartPresenter {

    private StartView startView;

    private User user;

    /**
     * Starts with a fresh User; the fragment fills in token, VIP and sound afterwards.
     */
    public StartPresenterImpl(StartView startView) {
        this.startView = startView;
        this.user = new User();
    }

    @Override
    public void setUser() {

    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void launchLoginOrRegistration() {
        // Both like lists are reset to empty before moving on, so the next screen gets non-null
        // lists.
        user.setLikeMe(new ArrayList<Anketa>());
        user.setLikeToMe(new ArrayList<Anketa>());
        // No saved user info: show the agreement; otherwise log in, or finish registration if no sex is stored yet
        File userInfoFile = new File(Config.DIRECTORY + "/user_info.txt");
        if (!userInfoFile.exists()) {
            startView.startSoglashenie();
        } else {
            try {
                // A missing userId throws JSONException, which is only logged, leaving the ID
                // unset while the screen choice still proceeds.
                user.setUserId(Utils.readJson(userInfoFile.getPath()).getString("userId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The file is parsed a second time here.
            if (Utils.readJson(userInfoFile.getPath()).has("sex")) {
                startView.startLogin();
            } else {
                startView.startRegistration();
            }
        }
    }

    @Override
    public void onDestroy() {
        startView = null;
    }
}
