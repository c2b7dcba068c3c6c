/*
 * Contract the login screen uses to start a login, release its view and reach the shared User.
 */
package zendalor.com.sexsearch.login;

import android.content.Context;

import zendalor.com.sexsearch.User;

public interface LoginPresenter {
    void loginCredentials(String userId, String userPassword, Context context);

    void onDestroy();

    User getUser();
}
