/*
 * Settings menu that opens the profile editor or terms screen, toggles sound, starts a mail
 * chooser or resets the local account. onCreateView reads the User from the arguments, sets up the
 * toolbar with an up arrow and labels the sound button from the user's setting. Every click first
 * plays a sound according to that setting, then acts on the tapped button. The sound toggle keeps
 * the preference, the in-memory User and the button label in step, and tells other listeners over
 * the event bus. The reset deletes the local data folder, writes a newly generated user id and
 * restarts at StartActivity with the task cleared and the chat service stopped.
 */
package zendalor.com.sexsearch.settings.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.chat.ChatService;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForAnkets;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.soglashenie.SoglasheniePresenterImpl;
import zendalor.com.sexsearch.start.BaseStartFragment;
import zendalor.com.sexsearch.start.StartActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SettingsFragment extends BaseStartFragment implements View.OnClickListener {


    /**
     * Static, so all instances share it; each onCreateView sets it again.
     */
    private static SharedPreferences sharedPreferences;

    private Button btnChangeAnket;
    private Button btnUsloviaUse;
    private Button btnVolumeOff;
    private Button btnSendEmail;
    private Button btnDeletProfile;
    private Button btnNotificationOff;
    private User user;
    private FragmentManager fragmentManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        // A private preferences file; onClick writes the "user_play_sound" key into it.
        sharedPreferences = getContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        user = (User) getArguments().getSerializable("user");
        fragmentManager = getFragmentManager();
        btnChangeAnket = (Button) v.findViewById(R.id.change_anket);
        btnUsloviaUse = (Button) v.findViewById(R.id.uslovia_use);
        btnVolumeOff = (Button) v.findViewById(R.id.volume_off);
        btnSendEmail = (Button) v.findViewById(R.id.send_email);
        btnDeletProfile = (Button) v.findViewById(R.id.delet_profile);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        btnChangeAnket.setOnClickListener(this);
        btnUsloviaUse.setOnClickListener(this);
        btnVolumeOff.setOnClickListener(this);
        btnSendEmail.setOnClickListener(this);
        btnDeletProfile.setOnClickListener(this);

        // The label names the action a tap will perform: with sound on it offers turning it off;
        // background and text color are the same in both branches.
        if (user.isPlaySound()) {
            btnVolumeOff.setBackground(getResources().getDrawable(R.drawable.button_register_corner));
            btnVolumeOff.setText(getString(R.string.volume_off));
            btnVolumeOff.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            btnVolumeOff.setBackground(getResources().getDrawable(R.drawable.button_register_corner));
            btnVolumeOff.setText(getString(R.string.volume_on));
            btnVolumeOff.setTextColor(getResources().getColor(R.color.colorBlack));
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // Plays according to the setting before the toggle below changes it, so a tap on the sound
        // button uses the old value.
        playSound(user.isPlaySound());
        switch (v.getId()) {
            case R.id.change_anket:
                // replace puts the editor in settings_container in place of this screen, and
                // addToBackStack lets Back return here.
                fragmentManager.beginTransaction().replace(R.id.settings_container, EditAnketFragment.newInstance(user), "EditAnketFragment").addToBackStack(null).commit();
                break;
            case R.id.uslovia_use:
                fragmentManager.beginTransaction().replace(R.id.settings_container, new UsloviaIspolzovaniaFragment()).addToBackStack(null).commit();
                break;
            case R.id.volume_off:
                // apply saves in the background, and the User field is updated too, so later
                // clicks on this screen see the new value at once.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (user.isPlaySound()) {
                    editor.putBoolean("user_play_sound", false);
                    editor.apply();
                    user.setPlaySound(false);
                    btnVolumeOff.setBackground(getResources().getDrawable(R.drawable.button_register_corner));
                    btnVolumeOff.setText(getString(R.string.volume_on));
                    btnVolumeOff.setTextColor(getResources().getColor(R.color.colorBlack));
                    // Подаем событие в главную страниу
                    BusProvider.getInstance().post(new EventForAnkets("updateUserSound", false));
                    // Подаем событие сервису для изменения звука диалогов
                    BusProvider.getInstance().post(new EventForService("updateUserSound", false));
                } else {
                    editor.putBoolean("user_play_sound", true);
                    editor.apply();
                    user.setPlaySound(true);
                    btnVolumeOff.setBackground(getResources().getDrawable(R.drawable.button_register_corner));
                    btnVolumeOff.setText(getString(R.string.volume_off));
                    btnVolumeOff.setTextColor(getResources().getColor(R.color.colorBlack));
                    // Подаем событие в главную страниу
                    BusProvider.getInstance().post(new EventForAnkets("updateUserSound", true));
                    // Подаем событие сервису для изменения звука диалогов
                    BusProvider.getInstance().post(new EventForService("updateUserSound", true));
                }
                break;
            case R.id.send_email:
                // ACTION_SEND through a chooser, so the user can choose
                // which mail app to use
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the targets to apps that accept mail.
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Luxes");

                try {
                    // The chooser lets the user pick the app each time; if no app can handle it,
                    // the catch below shows a toast.
                    startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.delet_profile:
                // Only the positive button has an action; choosing no closes the dialog and does
                // nothing.
                new MaterialDialog.Builder(getContext())
                        .content(getString(R.string.text_forgot_password))
                        .positiveText(getString(R.string.yes))
                        .positiveColorRes(R.color.colorBackground)
                        .negativeColorRes(R.color.colorBackground)
                        .negativeText(getString(R.string.no))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Deletes the whole local folder before a new user id is
                                // generated.
                                Utils.deleteRecursive(new File(Config.DIRECTORY));
                                SoglasheniePresenterImpl.generedUserIdAsync()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.newThread())
                                        .subscribe(new Action1<String>() {
                                            @Override
                                            public void call(String userId) {
                                                File directory = new File(Config.DIRECTORY);
                                                Map<String, String> userMap = new HashMap<String, String>();
                                                userMap.put("userId", userId);
                                                // Writes a fresh user_info.txt holding only the new
                                                // userId into the deleted folder's path.
                                                Utils.createAndWriteJson(directory, "/user_info.txt", userMap);
                                                Intent intentStart = new Intent(getContext(), StartActivity.class);
                                                // NEW_TASK with CLEAR_TASK makes StartActivity the
                                                // only activity left in the task.
                                                intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intentStart);
                                                // Stops the chat service and closes this activity.
                                                getActivity().stopService(new Intent(getActivity(), ChatService.class));
                                                getActivity().finish();
                                            }
                                        });
                            }
                        }).show();
                break;
        }
    }

    /**
     * Puts the user under "user", the key onCreateView reads.
     */
    public static SettingsFragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
