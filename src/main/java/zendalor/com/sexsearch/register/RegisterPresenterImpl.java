/*
 * Sits between RegisterView and RegisterModelImpl, forwarding the form's values to the model and
 * turning its callbacks into view calls. Every view call is skipped once onDestroy has cleared the
 * view.
 */
package zendalor.com.sexsearch.register;

import zendalor.com.sexsearch.User;

import java.util.HashMap;

public class RegisterPresenterImpl implements RegisterPresenter, RegisterModel.OnRegisterListener {

    private RegisterView registerView;
    private RegisterModel registerModel;
    private User user;

    public RegisterPresenterImpl(User user, RegisterView registerView) {
        this.registerView = registerView;
        this.registerModel = new RegisterModelImpl();
        this.user = user;
    }

    @Override
    public void registerValidation(String userId, String pass, String name, String isForMale, String pushToken, String userTokenType) {
        if (registerView != null) {
            registerView.showProgress();
        }
        registerModel.register(userId, pass, name, isForMale, pushToken, userTokenType, this);
    }

    @Override
    public void onDestroy() {
        registerView = null;
    }

    @Override
    public User getUser() {
        return this.user;
    }


    @Override
    public void onSucces(boolean payOnWoman) {
        if (registerView != null) {
            registerView.hideProgress();
        }
        // The User is updated before navigateToNext, so the rules screen receives sound on, the
        // pay flag from the model and an empty message map.
        user.setPlaySound(true);
        user.setPay(payOnWoman);
        user.setMapMessage(new HashMap<>());
        if (registerView != null) {
            registerView.navigateToNext();
        }
    }


    @Override
    public void onError(Throwable e) {
        // showError runs before hideProgress. With no view attached, the error is dropped.
        if (registerView != null) {
            registerView.showError(e);
            registerView.hideProgress();
        }
    }

}
