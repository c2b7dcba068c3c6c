/*
 * Shows the start screen with one button. A click plays the click sound if the user allows it and
 * asks for camera and storage permissions. On a grant, StartPresenterImpl picks the next screen,
 * which comes back through the StartView methods that swap in the agreement, login or registration
 * fragment. The presenter's user carries the push token and VIP flag from the arguments plus the
 * stored sound setting, and is handed to whichever fragment comes next.
 */
package zendalor.com.sexsearch.start;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.RxPermissions;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.login.LoginFragment;
import zendalor.com.sexsearch.register.RegisterFragment;
import zendalor.com.sexsearch.soglashenie.FragmentSoglashenie;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class FragmentStart extends BaseStartFragment implements StartView, View.OnClickListener {

    private StartPresenter startPresenter;

    /**
     * Static, so it is shared by every instance and reassigned on each view creation.
     */
    private static SharedPreferences sharedPreferences;

    private SoundPool spPlayer;

    private int clickSound;

    /**
     * Holds each click's permission request, so repeated clicks add one subscription per click.
     */
    private final CompositeSubscription permissionSubscriptions = new CompositeSubscription();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Called first so the base class loads its click sound; its returned view is discarded.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_start, container, false);
        startPresenter = new StartPresenterImpl(this);
        view.findViewById(R.id.buttonStartLogin).setOnClickListener(this);
        // Requires arguments set by newInstance; a missing pushToken key yields null.
        startPresenter.getUser().setPushToken(getArguments().getString("pushToken"));
        startPresenter.getUser().setVip(getArguments().getBoolean("isVip"));
        sharedPreferences = getContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // When nothing is stored, both branches give true, so sound defaults to on.
        if (sharedPreferences.contains("user_play_sound")) {
            startPresenter.getUser().setPlaySound(sharedPreferences.getBoolean("user_play_sound", true));
        } else {
            startPresenter.getUser().setPlaySound(true);
        }
        spPlayer = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
        spPlayer.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

            }
        });

        return view;

    }

    @Override
    public void onClick(View v) {
        // The sound follows the preference read once in onCreateView.
        playSound(startPresenter.getUser().isPlaySound());
        // RxPermissions emits true only when both permissions are granted; observing on the main
        // thread keeps the toast and fragment transactions there.
        permissionSubscriptions.add(RxPermissions.getInstance(getActivity())
                .request(Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            startPresenter.launchLoginOrRegistration();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.sorry_need_permission), Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onDestroy() {
        // Drops a pending permission answer and releases the presenter's view reference before
        // the fragment is torn down.
        permissionSubscriptions.unsubscribe();
        startPresenter.onDestroy();
        spPlayer.release();
        super.onDestroy();
    }

    @Override
    public void startSoglashenie() {
        // commitAllowingStateLoss avoids an exception if the permission answer arrives after state
        // was saved.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.super_container, FragmentSoglashenie.newInstance(startPresenter.getUser())).commitAllowingStateLoss();
    }

    @Override
    public void startLogin() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.super_container, LoginFragment.newInstance(startPresenter.getUser())).commitAllowingStateLoss();
    }

    @Override
    public void startRegistration() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.super_container, RegisterFragment.newInstance(startPresenter.getUser())).commitAllowingStateLoss();
    }

    /**
     * Builds the fragment with the push token and VIP flag that onCreateView copies into the
     * presenter's user.
     */
    public static FragmentStart newInstance(String pushToken, boolean isVip) {
        Bundle args = new Bundle();
        args.putString("pushToken", pushToken);
        args.putBoolean("isVip", isVip);
        FragmentStart fragment = new FragmentStart();
        fragment.setArguments(args);
        return fragment;
    }

}
