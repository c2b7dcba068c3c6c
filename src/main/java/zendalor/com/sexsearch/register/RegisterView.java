/*
 * Screen callbacks the registration presenter uses for progress, errors and navigation.
 */
package zendalor.com.sexsearch.register;

public interface RegisterView {
    void showProgress();

    void hideProgress();

    void showError(Throwable e);

    void navigateToNext();

    void navigateToBack();
}
