/*
 * Connects the login view to LoginModelImpl. It shows progress, starts the login and, on the
 * model's callbacks, copies the loaded data into the User given at construction, then tells the
 * view which screen comes next. onDestroy nulls the view reference, so each callback checks it
 * before use, but User is still filled after the view is gone.
 */
package zendalor.com.sexsearch.login;

import android.content.Context;

import zendalor.com.sexsearch.User;

public class LoginPresenterImpl implements LoginPresenter, LoginModel.OnLoginFinishedListener {


    private LoginView loginView;
    private LoginModel loginModel;
    private User user;

    public LoginPresenterImpl(LoginView loginView, User user) {
        this.loginView = loginView;
        this.loginModel = new LoginModelImpl();
        this.user = user;
    }

    @Override
    public void loginCredentials(String userId, String userPassword, Context context) {
        if (loginView != null) {
            loginView.showProgress();
        }
        // Passes itself as listener, so the model's result comes back through the three callbacks
        // below.
        loginModel.login(userId,userPassword,this,context);

    }

    @Override
    public void onDestroy() {
        // Only the view is dropped; a login already running still completes and updates user.
        loginView = null;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void onSuccesLogin(LoginModelImpl.LoginInfo loginInfo) {
        if(loginView != null)
            loginView.hideProgress();

        user.setSex(loginInfo.getSex());
        user.setIsBan(loginInfo.getIsBan());
        // Both like lists must be set before setVzaimnieLikes, which reads them back from user.
        user.setLikeMe(loginInfo.getAnketaListLike());
        user.setLikeToMe(loginInfo.getAnketaListLikeToMe());
        user.setVzaimnieLikes(user.getLikeToMe(), user.getLikeMe());
        user.setRegTime(loginInfo.getRegTIme());
        user.setUserToken(loginInfo.getToken());
        user.setUserTokenType(loginInfo.getTokenType());
        user.setUid(loginInfo.getUid());
        user.setRoomdsId(loginInfo.getRoomsId());
        user.setAnketa(loginInfo.getMyAnket());
        user.setMapMessage(loginInfo.getMessagesMapAfterOffline());
        user.setPay(loginInfo.isPayOnWoman());

        if(loginView != null)
            loginView.navigateToAnketsAnctivity();

    }

    @Override
    public void onIncompliteRegistration() {
        if(loginView != null)
            loginView.hideProgress();
        if(loginView != null)
            loginView.navigateToLocationFragment();
    }


    @Override
    public void onError(Throwable throwable) {
        // Without a view, the error is dropped.
        if(loginView!=null){
            loginView.setError(throwable);
            loginView.hideProgress();
        }
    }

}
