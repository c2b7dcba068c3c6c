/*
 * Start-screen presenter: holds the user and picks the next screen.
 */
package zendalor.com.sexsearch.start;

import zendalor.com.sexsearch.User;

public interface StartPresenter {

    void setUser();

    User getUser();

    void launchLoginOrRegistration();

    void onDestroy();
}
