/*
 * Drives the login screen of the start flow. It fills the fields from a saved user JSON file and
 * sends the stored user id and typed password to a LoginPresenterImpl. On the presenter's
 * callbacks it routes to a VIP screen, to the profiles screen plus the chat service, to the
 * location step, or to a ban dialog. Both the forgot-password button and the ban dialog delete the
 * config directory, fetch a fresh user id on a new thread and write it to user_info.txt before
 * restarting the flow. A SoundPool loaded when the view is created plays a melody on successful
 * login and is released with the view.
 */
package zendalor.com.sexsearch.login;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.chat.ChatService;
import zendalor.com.sexsearch.dialog_splash_screen.DialogSplashScreenFragment;
import zendalor.com.sexsearch.location.LocationFragment;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.register.RegisterFragment;
import zendalor.com.sexsearch.soglashenie.SoglasheniePresenterImpl;
import zendalor.com.sexsearch.start.BaseStartFragment;
import zendalor.com.sexsearch.start.StartActivity;
import zendalor.com.sexsearch.vip.InUpActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LoginFragment extends BaseStartFragment implements LoginView, View.OnClickListener, SoundPool.OnLoadCompleteListener {

    private LoginPresenter loginPresenter;
    private EditText edtPassword, edtUserName;
    private Button btnLogin, btnForgotPass;

    /**
     * Created with MAX_STREAMS = 1, so at most one sound plays at a time.
     */
    private SoundPool spPlayer;
    /**
     * Sample id returned by SoundPool.load; the success branch of navigateToAnketsAnctivity plays
     * it.
     */
    private int loadSound;
    private final int MAX_STREAMS = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_login, container, false);

        edtPassword = (EditText) view.findViewById(R.id.password_login);
        edtUserName = (EditText) view.findViewById(R.id.username_login);
        btnLogin = (Button) view.findViewById(R.id.button_login);
        btnForgotPass = (Button) view.findViewById(R.id.button_forgot_pass);
        btnLogin.setOnClickListener(this);
        btnForgotPass.setOnClickListener(this);
        // Requires the "user" argument that newInstance stores, so the fragment must be created
        // through newInstance.
        loginPresenter = new LoginPresenterImpl(this, (User) getArguments().getSerializable("user"));
        final JSONObject jsonObject = Utils.readJson(new File(Config.DIRECTORY) + "/user_info.txt");
        // Any missing key throws JSONException and skips the remaining assignments. For example, a
        // file holding only userId (as written by the forgot-password flow) sets the id, then
        // fails on "sex", leaving name and password empty.
        try {
            loginPresenter.getUser().setUserId(jsonObject.getString("userId"));
            loginPresenter.getUser().setSex(jsonObject.getString("sex"));
            edtUserName.setText(jsonObject.getString("name"));
            edtPassword.setText(jsonObject.getString("password"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses the music stream with source quality 0.
        spPlayer = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);

        spPlayer.setOnLoadCompleteListener(this);

        // Loading is asynchronous and uses priority 0.
        loadSound = spPlayer.load(getContext(), R.raw.waitmelody, 0);
        return view;
    }

    public static LoginFragment newInstance(User user) {

        Bundle args = new Bundle();
        // Stored under the same "user" key that onCreateView reads.
        args.putSerializable("user", user);

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // The presenter is torn down before the sound pool is released and the view is destroyed.
        loginPresenter.onDestroy();
        spPlayer.release();
        super.onDestroyView();
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void navigateToBack() {

    }

    @Override
    public void navigateToAnketsAnctivity() {
        // Any ban value other than "0" goes to the ban dialog in the else branch.
        if (loginPresenter.getUser().getIsBan().equals("0"))
        {
            // Sex "0" that has paid but is not VIP goes to InUpActivity. The single & evaluates
            // all three calls, but on booleans it gives the same result as &&.
            if ((loginPresenter.getUser().getSex().equals("0")) & loginPresenter.getUser().isPay() & !loginPresenter.getUser().isVip())
            {
                final Intent intentInUp = new Intent(getContext(), InUpActivity.class);
                intentInUp.putExtra("user", loginPresenter.getUser());
                intentInUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentInUp);
            }

            else if (loginPresenter.getUser().getSex().equals("1") && !loginPresenter.getUser().isVip())
            {
                final Intent intentInUp = new Intent(getContext(), InUpActivity.class);
                intentInUp.putExtra("user", loginPresenter.getUser());
                intentInUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentInUp);
            }
            else
            {
                // Every other case ends up here, such as any VIP user, or sex "0" without payment.
                final Intent intent = new Intent(getContext(), AnketsActivity.class);

                intent.putExtra("user", loginPresenter.getUser());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (loginPresenter.getUser().isPlaySound())
                {
                    // Arguments: full left and right volume, priority 0, no loop, normal rate.
                    spPlayer.play(loadSound, 1, 1, 0, 0, 1);
                }
                // Starts ChatService with the same user before AnketsActivity launches. finish()
                // then removes the hosting start activity.
                final Intent intentService = new Intent(getContext(), ChatService.class);
                intentService.putExtra("user", loginPresenter.getUser());
                getActivity().startService(intentService);
                Log.d("TAG", "START SERVICE");
                startActivity(intent);
                getActivity().finish();
            }

        }
        else
        {
            // Closes the splash that onClick showed before login began.
            DialogSplashScreenFragment.getScreenFragment().dismiss();
            new MaterialDialog.Builder(getContext())
                    .title(getString(R.string.text_user_ban_title))
                    .content(getString(R.string.text_user_ban_content))
                    .buttonsGravity(GravityEnum.CENTER)
                    .positiveText(getString(R.string.yes))
                    .positiveColorRes(R.color.colorBackground)
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Deletes the saved credentials before a new id is requested.
                            Utils.deleteRecursive(new File(Config.DIRECTORY));
                            SoglasheniePresenterImpl.generedUserIdAsync()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.newThread())
                                    .subscribe(new Action1<String>() {
                                        @Override
                                        public void call(String s) {
                                            final File directory = new File(Config.DIRECTORY);
                                            Map<String, String> userMap = new HashMap<>();
                                            userMap.put("userId", s);
                                            // Rewrites user_info.txt with only userId, so the next
                                            // login screen gets an id but no name or password.
                                            Utils.createAndWriteJson(directory, "/user_info.txt", userMap);
                                            final Intent intentStart = new Intent(LoginFragment.this.getActivity(), StartActivity.class);
                                            // CLEAR_TASK together with NEW_TASK restarts the start
                                            // flow in a fresh task.
                                            intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            LoginFragment.this.startActivity(intentStart);
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            DialogSplashScreenFragment.getScreenFragment().dismiss();
                                            Utils.chekIntetnerExeption(throwable, getContext());
                                        }
                                    });
                        }
                    })
                    .show();
        }
    }

    @Override
    public void navigateToLocationFragment() {
        // Replaced under the tag "LocationFragment" and not added to the back stack.
        getFragmentManager().beginTransaction()
                .replace(R.id.super_container, LocationFragment.newInstance(loginPresenter.getUser()), "LocationFragment")
                .commit();
    }

    @Override
    public void setError(Throwable throwable) {
        // Dismisses the splash shown at login, then reports the failure through Utils.
        DialogSplashScreenFragment.getScreenFragment().dismiss();
        Utils.chekIntetnerExeption(throwable, getContext());
    }

    @Override
    public void onClick(View view) {
        // playSound runs for every click, before the switch on the view id.
        playSound(loginPresenter.getUser().isPlaySound());
        switch (view.getId()) {
            case (R.id.button_login): {
                DialogSplashScreenFragment.getScreenFragment()
                        .show(getFragmentManager(), "DialogSplashScreenFragment");
                // Sends the stored user id, not the typed name; the name field is only displayed.
                loginPresenter.loginCredentials(loginPresenter.getUser().getUserId(), edtPassword.getText().toString(), getContext());
                break;
            }

            case (R.id.button_forgot_pass): {
                // Captured here so the success callback below can write the new user file into it.
                final File directory = new File(Config.DIRECTORY);

                new MaterialDialog.Builder(getContext())
                        .content(getString(R.string.text_forgot_password))
                        .positiveText(getString(R.string.yes))
                        .positiveColorRes(R.color.colorBackground)
                        .negativeColorRes(R.color.colorBackground)
                        .negativeText(getString(R.string.no))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // This splash is dismissed in the error callback; the success path
                                // replaces the fragment instead.
                                DialogSplashScreenFragment.getScreenFragment().show(getFragmentManager(), "DialogSplashScreenFragment");
                                Utils.deleteRecursive(new File(Config.DIRECTORY));
                                SoglasheniePresenterImpl.generedUserIdAsync()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.newThread())
                                        .subscribe(new Action1<String>() {
                                            @Override
                                            public void call(String s) {
                                                Map<String, String> userMap = new HashMap<>();
                                                userMap.put("userId", s);
                                                Utils.createAndWriteJson(directory, "/user_info.txt", userMap);
                                                // Updates the in-memory user so RegisterFragment
                                                // receives the new id.
                                                loginPresenter.getUser().setUserId(s);

                                                getActivity().getSupportFragmentManager()
                                                        .beginTransaction()
                                                        .replace(R.id.super_container, RegisterFragment.newInstance(loginPresenter.getUser()))
                                                        .commit();
                                            }

                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                DialogSplashScreenFragment.getScreenFragment().dismiss();
                                                Utils.chekIntetnerExeption(throwable, getContext());
                                            }
                                        });
                            }
                        })
                        .show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Load status is ignored.
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

    }
}
