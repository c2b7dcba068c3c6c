/*
 * Lets the view start registration, detach itself, and read the User it edits.
 */
package zendalor.com.sexsearch.register;

import zendalor.com.sexsearch.User;

public interface RegisterPresenter {
    void registerValidation(String userId, String pass, String name, String isForMale, String pushToken, String userTokenType);

    void onDestroy();

    User getUser();
}
