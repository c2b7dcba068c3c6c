/*
 * Shows the rules screen that follows registration: it reads the User from its arguments, picks a
 * rules request by the user's sex and the device country, and turns the response body into a
 * String through LoadAndWriteFIle.events. The request runs on the io scheduler and its result is
 * handled on the main thread, where the text is split over three TextViews and the progress bar is
 * hidden. The subscription is kept in a field so onDestroyView can end it. Pressing the accept
 * button plays the click sound per the user's setting and replaces the container with the
 * instruction screen for the same user.
 */
package zendalor.com.sexsearch.pravila;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.dialog_splash_screen.DialogSplashScreenFragment;
import zendalor.com.sexsearch.instruction.InstrucionFragment;
import zendalor.com.sexsearch.network.LoadAndWriteFIle;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.start.BaseStartFragment;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PravilaFragment extends BaseStartFragment implements View.OnClickListener {

    private Button btnAcceptPravila;
    private TextView txtPravilaStrart;
    private TextView txtPravilaMiddle;
    private TextView txtPravilaEnd;
    private ProgressBar pgrLoadPravila;

    /**
     * Set from the "user" argument in onCreateView; chekLocale reads its sex, and onClick reads
     * its sound flag and passes it on.
     */
    private User user;

    private Subscription subscription;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_pravila, container, false);
        btnAcceptPravila = (Button) view.findViewById(R.id.accept_pravila);
        txtPravilaStrart = (TextView) view.findViewById(R.id.rules_start_text);
        txtPravilaMiddle = (TextView) view.findViewById(R.id.rules_middle_text);
        txtPravilaEnd = (TextView) view.findViewById(R.id.rules_end_text);
        pgrLoadPravila = (ProgressBar) view.findViewById(R.id.progress_load_pravila);

        // Reads the User that newInstance stored under the "user" key.
        user = (User) getArguments().getSerializable("user");


        btnAcceptPravila.setOnClickListener(this);

        // The bar is shown before the request starts and hidden again in both the success and the
        // error callback.
        pgrLoadPravila.setVisibility(View.VISIBLE);
        // subscribeOn puts the download on the io scheduler whatever its place in the chain, and
        // observeOn delivers the text to the main thread, where the views may be touched.
        subscription = pravilaForUser(user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String rules) {
                        // The rules text arrives as sections separated by '\r'
                        String[] textSplit = rules.split("\r");
                        String textStart;
                        String textMiddle;
                        String textEnd;


                        // Fewer than three sections leave the missing ones empty
                        if (textSplit.length <= 3) {
                            // Each section has every "%nameApp%" placeholder replaced with the
                            // app_name string resource. Example: "A\rB" gives start A, middle B
                            // and an empty end.
                            textStart = textSplit[0].replace("%nameApp%", getString(R.string.app_name));
                            textMiddle = textSplit.length > 1 ? textSplit[1].replace("%nameApp%", getString(R.string.app_name)) : "";
                            textEnd = textSplit.length > 2 ? textSplit[2].replace("%nameApp%", getString(R.string.app_name)) : "";
                        } else {
                            // With four or more sections, the first and third are joined for the
                            // top text. For example, "A\rB\rC\rD" gives start AC, middle B and end
                            // D, and a fifth or later section is not shown.
                            textStart = textSplit[0].replace("%nameApp%", getString(R.string.app_name)) + textSplit[2].replace("%nameApp%", getString(R.string.app_name));
                            textMiddle = textSplit[1].replace("%nameApp%", getString(R.string.app_name));
                            textEnd = textSplit[3].replace("%nameApp%", getString(R.string.app_name));
                        }


                        txtPravilaStrart.setText(textStart);
                        txtPravilaMiddle.setText(textMiddle);
                        txtPravilaEnd.setText(textEnd);

                        pgrLoadPravila.setVisibility(View.INVISIBLE);


                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The failure goes to Utils.chekIntetnerExeption with the context, and the
                        // text views keep what they held.
                        Utils.chekIntetnerExeption(throwable, getContext());
                        pgrLoadPravila.setVisibility(View.INVISIBLE);
                    }
                });


        // Closes the splash dialog that RegisterFragment shows before sending the registration,
        // once this screen's view is built.
        DialogSplashScreenFragment.getScreenFragment().dismiss();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Ending the subscription stops a late result from setting text on views of a layout that
        // is no longer shown.
        super.onDestroyView();
        // the rules are loaded again when the view is made again
        subscription.unsubscribe();
    }

    /**
     * Stores the user in the arguments Bundle under "user", which onCreateView reads back. The
     * User must be Serializable for putSerializable.
     */
    public static PravilaFragment newInstance(User user) {

        Bundle args = new Bundle();
        args.putSerializable("user", user);

        PravilaFragment fragment = new PravilaFragment();
        fragment.setArguments(args);
        return fragment;
    }





    /**
     * Chains the locale-chosen request with LoadAndWriteFIle.events, which is given the response
     * body's source and supplies the String the subscriber splits.
     */
    private Observable<String> pravilaForUser(User user) {
        return chekLocale(user.getSex())
                .flatMap(new Func1<ResponseBody, Observable<String>>() {
                    @Override
                    public Observable<String> call(ResponseBody source) {
                        return LoadAndWriteFIle
                                .events(source.source());
                    }
                });
    }

    /**
     * Picks the rules call by sex and by the lowercase country code of the configured locale; "1"
     * is the value the male button sets and "0" the one the female button sets. Example: a device
     * set to en_GB gives "gb" and the UK English call, while en_CA gives "ca", which falls to the
     * default US English call.
     */
    private Observable<ResponseBody> chekLocale(String sex) {
        Observable<ResponseBody> pravila = null;
        String locale = getContext().getResources().getConfiguration().locale.getCountry().toLowerCase();
        if (sex.equals("1")) {

            switch (locale) {
                case "gb":
                    pravila = LoadAndWriteFIle.api.loadRulesMale_en_UK();
                    break;
                case "fr":
                    pravila = LoadAndWriteFIle.api.loadRulesMale_fr();
                    break;
                case "de":
                    pravila = LoadAndWriteFIle.api.loadRulesMale_ge();
                    break;
                case "it":
                    pravila = LoadAndWriteFIle.api.loadRulesMale_it();
                    break;
                case "ru":
                    pravila = LoadAndWriteFIle.api.loadRulesMale_ru();
                    break;
                default:
                    pravila = LoadAndWriteFIle.api.loadRulesMale_en_US();
                    break;
            }
        }

        if (sex.equals("0")) {

            switch (locale) {
                case "gb":
                    pravila = LoadAndWriteFIle.api.loadRulesFemale_en_UK();
                    break;
                case "fr":
                    pravila = LoadAndWriteFIle.api.loadRulesFemale_fr();
                    break;
                case "de":
                    pravila = LoadAndWriteFIle.api.loadRulesFemale_ge();
                    break;
                case "it":
                    pravila = LoadAndWriteFIle.api.loadRulesFemale_it();
                    break;
                case "ru":
                    pravila = LoadAndWriteFIle.api.loadRulesFeMale_ru();
                    break;
                default:
                    pravila = LoadAndWriteFIle.api.loadRulesFemale_en_US();
                    break;
            }
        }

        return pravila;
    }

    @Override
    public void onClick(View v) {
        // The click sound is played first, per the user's sound setting, for any click.
        playSound(user.isPlaySound());

        switch (v.getId()) {
            case R.id.accept_pravila:
                getFragmentManager().beginTransaction().replace(R.id.super_container, InstrucionFragment.newInstance(user)).commit();
                break;
        }
    }
}
