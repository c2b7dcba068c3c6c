/*
 * Navigation callbacks the presenter uses to switch screens.
 */
package zendalor.com.sexsearch.start;

public interface StartView {

    void startSoglashenie();

    void startLogin();

    void startRegistration();
}
