/*
 * Login contract: login reports success with LoginInfo, an unfinished registration, or an error to
 * the listener.
 */
package zendalor.com.sexsearch.login;

import android.content.Context;

public interface LoginModel {
    interface OnLoginFinishedListener{
        void onSuccesLogin(LoginModelImpl.LoginInfo loginInfo);
        void onIncompliteRegistration();
        void onError(Throwable throwable);
    }

    void login(String userId, String userPassword, OnLoginFinishedListener listener, Context context);
}
