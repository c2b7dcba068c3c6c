/*
 * Screen operations the login presenter calls to show progress, errors and the next screen.
 */
package zendalor.com.sexsearch.login;

public interface LoginView {
    void showProgress();
    void hideProgress();
    void setError(Throwable throwable);
    void navigateToBack();
    void navigateToAnketsAnctivity();
    void navigateToLocationFragment();
}
