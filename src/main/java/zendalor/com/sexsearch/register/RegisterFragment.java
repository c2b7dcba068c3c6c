/*
 * Runs the registration form: the user picks a sex and types a name and password, and the next
 * button's look tracks whether all three are set. On the next click the fields are checked
 * locally, the splash dialog is shown and the values go to a RegisterPresenterImpl that wraps the
 * User from the arguments. The presenter calls back through RegisterView: navigateToNext swaps in
 * the rules screen with the same User, and showError closes the dialog and reports the failure.
 * The chosen sex is stored on that User and read back from it by every check.
 */
package zendalor.com.sexsearch.register;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.dialog_splash_screen.DialogSplashScreenFragment;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.pravila.PravilaFragment;
import zendalor.com.sexsearch.start.BaseStartFragment;

public class RegisterFragment extends BaseStartFragment implements RegisterView, View.OnClickListener {

    private Button btnMale;
    private Button btnFemale;
    private EditText edtPassword;
    private EditText edtName;
    private Button btnNextStepRegistration;
    private ImageView imgMale;
    private ImageView imgFemale;
    private LinearLayout containerBackgroundMale;
    private LinearLayout containerBackgroundFemale;


    /**
     * Built at the end of onCreateView; the text watchers and the click handler reach the User
     * only through it.
     */
    private RegisterPresenter registerPresenter;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        // The splash dialog is closed here only when it is showing.
        if (DialogSplashScreenFragment.getScreenFragment().isVisible()) {
            DialogSplashScreenFragment.getScreenFragment().dismiss();
        }

        btnMale = (Button) view.findViewById(R.id.male_button);
        btnFemale = (Button) view.findViewById(R.id.female_button);
        btnNextStepRegistration = (Button) view.findViewById(R.id.next);
        edtPassword = (EditText) view.findViewById(R.id.password_register);
        edtName = (EditText) view.findViewById(R.id.username_register);
        imgMale = (ImageView) view.findViewById(R.id.male_img);
        imgFemale = (ImageView) view.findViewById(R.id.female_img);
        containerBackgroundMale = (LinearLayout) view.findViewById(R.id.container_background_male);
        containerBackgroundFemale = (LinearLayout) view.findViewById(R.id.container_background_female);

        btnMale.setOnClickListener(this);
        btnFemale.setOnClickListener(this);
        btnNextStepRegistration.setOnClickListener(this);

        // Each watcher passes the edited text and the other field's text. Their order does not
        // matter, since each is only tested for emptiness.
        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                chekRegisterButton(s.toString(), edtPassword.getText().toString(), registerPresenter.getUser().getSex());
            }
        });


        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                chekRegisterButton(s.toString(), edtName.getText().toString(), registerPresenter.getUser().getSex());
            }
        });

        // The watchers above read registerPresenter only when they fire, so it must be assigned
        // before any text change reaches them.
        registerPresenter = new RegisterPresenterImpl((User) getArguments().getSerializable("user"), this);

        return view;
    }

    /**
     * Only changes the next button's drawable: button_start_corner when the name and password are
     * non-empty and a sex is chosen, button_register_corner otherwise. The button stays clickable
     * either way, so tryRegister repeats the checks. Example: name "ann", an empty password and
     * sex "0" give the register drawable.
     */
    private void chekRegisterButton(String content, String content2, String sex) {

        if (!content.equals("")
                & !content2.equals("")
                & sex != null) {

            btnNextStepRegistration.setBackground(getResources().getDrawable(R.drawable.button_start_corner));
        } else
            btnNextStepRegistration.setBackground(getResources().getDrawable(R.drawable.button_register_corner));


    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    /**
     * Closes the splash dialog opened by the next click before the error is passed to
     * Utils.chekIntetnerExeption.
     */
    @Override
    public void showError(Throwable e) {

        DialogSplashScreenFragment.getScreenFragment().dismiss();
        Utils.chekIntetnerExeption(e, getContext());
    }

    @Override
    public void navigateToNext() {
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.super_container, PravilaFragment.newInstance(registerPresenter.getUser())).commit();
    }

    @Override
    public void navigateToBack() {


    }

    @Override
    public void onClick(View v) {
        playSound(registerPresenter.getUser().isPlaySound());
        switch (v.getId()) {
            case R.id.next:
                // The dialog shown here stays up until showError closes it or the rules screen
                // dismisses it after navigation. The last argument is passed as a fixed "7" user
                // token type.
                if (tryRegister(edtPassword, edtName, registerPresenter.getUser().getSex()).equals("ok")) {
                    DialogSplashScreenFragment.getScreenFragment().show(getFragmentManager(), "DialogSplashScreenFragment");
                    registerPresenter.registerValidation(registerPresenter.getUser().getUserId(),
                            edtPassword.getText().toString(),
                            edtName.getText().toString(),
                            registerPresenter.getUser().getSex(),
                            registerPresenter.getUser().getPushToken(),
                            "7");
                }

                break;

            case R.id.male_button:
                // Sex is "1" for this button and "0" for the other. The chosen button gets the
                // start drawable and the other the register drawable, and then the next button's
                // look is checked again.
                registerPresenter.getUser().setSex("1");
                btnMale.setBackground(getResources().getDrawable(R.drawable.button_start_corner));
                btnFemale.setBackground(getResources().getDrawable(R.drawable.button_register_corner));
                chekRegisterButton(edtName.getText().toString(), edtPassword.getText().toString(), registerPresenter.getUser().getSex());
                break;
            case R.id.female_button:
                registerPresenter.getUser().setSex("0");
                btnMale.setBackground(getResources().getDrawable(R.drawable.button_register_corner));
                btnFemale.setBackground(getResources().getDrawable(R.drawable.button_start_corner));
                chekRegisterButton(edtName.getText().toString(), edtPassword.getText().toString(), registerPresenter.getUser().getSex());

                break;

            default:
                chekRegisterButton(edtName.getText().toString(), edtPassword.getText().toString(), registerPresenter.getUser().getSex());
                break;


        }
    }

    /**
     * The User is stored under "user", the key onCreateView reads when it builds the presenter.
     */
    public static RegisterFragment newInstance(User user) {

        Bundle args = new Bundle();
        args.putSerializable("user", user);
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns "ok" or "no". The checks run in order and only the first failure's toast is shown.
     * Example: name "ann" with password "a b" passes the first two checks and fails on the space,
     * showing the same message as an empty password.
     */
    private String tryRegister(EditText edtPassword, EditText edtName, String sex) {
        String password = edtPassword.getText().toString();
        String login = edtName.getText().toString();
        String response;

        if (login.length() == 0) {
            showToast(getString(R.string.reg_error_name_empty));
            response = "no";
        } else if (password.length() == 0) {
            showToast(getString(R.string.reg_error_pass_empty));
            response = "no";
        } else if (password.contains(" ")) {
            showToast(getString(R.string.reg_error_pass_empty));
            response = "no";
        } else if (sex == null) {
            showToast(getString(R.string.reg_select_sex));
            response = "no";

        } else {
            response = "ok";
        }
        return response;
    }

    private void showToast(String str) {
        Toast.makeText(getContext(), str, Toast.LENGTH_LONG).show();
    }
}
