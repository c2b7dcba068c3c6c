/*
 * Collects the user's country, city and avatar photo, sends them through a LocationPresenter, and
 * then opens the next activity. The presenter returns the country list through showCurrentCountry.
 * Choosing a country asks the presenter for that country's cities, which arrive in showAllCity.
 * Choosing a city stores it on the presenter's user. The avatar comes from an image pick, a crop
 * started by Utils.beginCrop, and bus events handled in onEventForLocationFragment, which set
 * maskAvatarFile. The Next button checks that file, fills in a city if none was picked, shows the
 * splash dialog and starts the upload; navigateToNext and showError end the wait.
 */
package zendalor.com.sexsearch.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.squareup.otto.Subscribe;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.chat.ChatService;
import zendalor.com.sexsearch.dialog_splash_screen.DialogSplashScreenFragment;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForLocationFragment;
import zendalor.com.sexsearch.location.settings_avatar.ImagePicker;
import zendalor.com.sexsearch.location.settings_avatar.SettingAvatarFragment;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.start.BaseStartFragment;
import zendalor.com.sexsearch.vip.InUpActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationFragment extends BaseStartFragment implements LocationView, View.OnClickListener, SoundPool.OnLoadCompleteListener {
    private final int SELECT_IMAGE = 333;
    private final int CAMERA_IMAGE = 444;
    /**
     * This is the request code for the image pick; onActivityResult acts only on results that
     * carry it.
     */
    public static final int REQUEST_PICK = 9162;
    private ImageView imgUserAvatar, imgDeletAvatar, imgAddPhoto;
    private TextView txtAddPhoto, txtDeletAvatar;

    private AutoCompleteTextView autoTextCountry;
    private AutoCompleteTextView autoTextCity;
    /**
     * The cropped avatar file. It is null until a "filePath" event arrives and becomes null again
     * after delete, and Next will not upload while it is null.
     */
    private File maskAvatarFile;

    private CustomCitysAdapter customCityAdapter;
    private CustomCountryesAdapter customCountryAdapter;
    /**
     * Maps each loaded country's self name to its id; showCurrentCountry rebuilds it on every
     * call.
     */
    private Map<String, String> countryMap;
    private Button btnNextStep;

    private LocationPresenter locationPresenter;
    private DialogSplashScreenFragment splashScreenFragment;

    /**
     * Plays the wait and error sounds. It is created in onCreateView and released in
     * onDestroyView, so it exists only as long as the view.
     */
    private SoundPool spPlayer;
    private final int MAX_STREAMS = 2;
    /**
     * These are the sample ids returned by load, and they are later passed to play.
     */
    private int loadSound, errorSound;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_location, container, false);
        autoTextCity = (AutoCompleteTextView) v.findViewById(R.id.autocomplite_city);
        autoTextCountry = (AutoCompleteTextView) v.findViewById(R.id.autocomplite_country);
        btnNextStep = (Button) v.findViewById(R.id.next);
        imgUserAvatar = (ImageView) v.findViewById(R.id.user_avatar_register);
        imgDeletAvatar = (ImageView) v.findViewById(R.id.delet_avatar);
        imgAddPhoto = (ImageView) v.findViewById(R.id.img_add_photo);
        txtAddPhoto = (TextView) v.findViewById(R.id.txt_add_photo);
        txtDeletAvatar = (TextView) v.findViewById(R.id.txt_delet_avatar);
        // Closes a splash dialog still showing from an earlier screen. It uses the shared instance
        // from getScreenFragment, not this fragment's own splashScreenFragment.
        if (DialogSplashScreenFragment.getScreenFragment().isVisible()) {
            DialogSplashScreenFragment.getScreenFragment().dismiss();
        }

        imgUserAvatar.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);
        imgDeletAvatar.setOnClickListener(this);

        // Both adapters start empty; the presenter fills them later through showCurrentCountry and
        // showAllCity.
        customCountryAdapter = new CustomCountryesAdapter(getContext(), new ArrayList<Country>());
        autoTextCountry.setAdapter(customCountryAdapter);

        // The presenter holds the user from the arguments, and every later read or write of the
        // user in this class goes through getUser().
        locationPresenter = new LocationPresenterImpl(this, getContext(), (User) getArguments().getSerializable("user"));
        locationPresenter.readCurrentCountryFromBD();
        splashScreenFragment = new DialogSplashScreenFragment();
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        autoTextCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = (Country) parent.getAdapter().getItem(position);
                // Loads the picked country's cities and clears the previous city, both in the
                // field and on the user, so a city from the old country is not kept.
                locationPresenter.readCurrentCityFromBD(country.getCountry_id());
                autoTextCity.setText("");
                locationPresenter.getUser().setCity(null);
            }
        });

        autoTextCountry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // When the user presses Next after typing but without picking an item, this takes
                // the first entry of the adapter's current list, which is the top prefix match.
                // Returning false leaves the action unconsumed, so the keyboard still moves focus.
                if (actionId == EditorInfo.IME_ACTION_NEXT && !customCountryAdapter.getCountrys().isEmpty()) {
                    autoTextCountry.setText(customCountryAdapter.getCountrys().get(0).getSelf_name());
                    locationPresenter.readCurrentCityFromBD(customCountryAdapter.getCountrys().get(0).getCountry_id());
                    autoTextCountry.dismissDropDown();
                    autoTextCity.setText("");
                    locationPresenter.getUser().setCity(null);

                }
                return false;
            }
        });

        customCityAdapter = new CustomCitysAdapter(getContext(), new ArrayList<City>());
        autoTextCity.setAdapter(customCityAdapter);

        autoTextCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a picked city is stored here; typing a name without picking one leaves the
                // user's city unchanged.
                locationPresenter.getUser().setCity((City) parent.getAdapter().getItem(position));
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        autoTextCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done takes the top city suggestion, the same way Next does for countries, and
                // returns true so the action is consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE && !customCityAdapter.getCitys().isEmpty()) {
                    autoTextCity.setText(customCityAdapter.getCitys().get(0).getCityName());
                    locationPresenter.getUser().setCity(customCityAdapter.getCitys().get(0));
                    autoTextCity.dismissDropDown();
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // At most MAX_STREAMS, which is 2, sounds play at once on the music stream; the last
        // argument is the sample-rate quality, passed as 0.
        spPlayer = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        spPlayer.setOnLoadCompleteListener(this);
        loadSound = spPlayer.load(getContext(), R.raw.waitmelody, 0);
        errorSound = spPlayer.load(getContext(), R.raw.error, 0);

        return v;
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate, so bus events arrive for the fragment's
        // whole life, not only while its view exists.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pool goes with the view; the next onCreateView builds a new one and reloads both
        // samples.
        spPlayer.release();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
    }

    @Override
    public void navigateToNext() {
        Intent intentAnkets;
        boolean isFemale = locationPresenter.getUser().getSex().equals("0");
        boolean payingFemale = locationPresenter.getUser().isPay() & isFemale;
        if (!locationPresenter.getUser().isVip() & payingFemale) {
            Intent intentInUp = new Intent(getContext(), InUpActivity.class);
            intentInUp.putExtra("user", locationPresenter.getUser());
            intentInUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            splashScreenFragment.dismiss();
            spPlayer.autoPause();
            startActivity(intentInUp);
            getActivity().finish();
        } else if (locationPresenter.getUser().getSex().equals("1") && !locationPresenter.getUser().isVip()) {
            Intent intentInUp = new Intent(getContext(), InUpActivity.class);
            intentInUp.putExtra("user", locationPresenter.getUser());
            intentInUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            splashScreenFragment.dismiss();
            spPlayer.autoPause();
            startActivity(intentInUp);
            getActivity().finish();
        } else {
            intentAnkets = new Intent(getContext(), AnketsActivity.class);
            intentAnkets.putExtra("user", locationPresenter.getUser());
            intentAnkets.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            splashScreenFragment.dismiss();
            spPlayer.autoPause();
            Intent intentService = new Intent(getContext(), ChatService.class);
            intentService.putExtra("user", locationPresenter.getUser());
            getActivity().startService(intentService);
            startActivity(intentAnkets);
            getActivity().finish();
        }
    }

    @Override
    public void showAllCity(List<City> cities) {
        // A threshold of 1 makes suggestions appear after a single typed character.
        autoTextCity.setThreshold(1);
        // The city adapter's addAll replaces its contents, so a new country's cities take the
        // place of the old ones.
        customCityAdapter.addAll(cities);
        customCityAdapter.notifyDataSetChanged();
    }

    @Override
    public void showCurrentCountry(List<Country> countries) {
        // The map is rebuilt from scratch on each call and keyed by self name, so when two
        // countries share a name, the one added last keeps its id.
        countryMap = new HashMap<>();
        for (Country country : countries) {
            countryMap.put(country.getSelf_name(), country.getCountry_id());
        }
        autoTextCountry.setThreshold(1);
        // The country adapter's addAll appends, so each call adds to whatever is already listed.
        customCountryAdapter.addAll(countries);
        customCountryAdapter.notifyDataSetChanged();
    }

    @Override
    public void showError(Throwable err) {
        // This only ends the wait; no message is shown to the user here.
        splashScreenFragment.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The click sound plays for every button before the switch, including Next when validation
        // then fails.
        playSound(locationPresenter.getUser().isPlaySound());
        switch (v.getId()) {
            case R.id.user_avatar_register:
                Intent intentCamera = ImagePicker.getPickImageIntent(getContext());
                startActivityForResult(intentCamera, REQUEST_PICK);
                break;
            case R.id.delet_avatar:
                maskAvatarFile = null;
                imgUserAvatar.setImageDrawable(null);
                imgDeletAvatar.setVisibility(View.INVISIBLE);
                txtDeletAvatar.setVisibility(View.INVISIBLE);
                imgAddPhoto.setVisibility(View.VISIBLE);
                txtAddPhoto.setVisibility(View.VISIBLE);
                break;
            case R.id.next:
                // validationValue has to pass before maskAvatarFile.getPath() below is reached,
                // because it returns false while no avatar is set.
                if (validationValue()) {
                    if (locationPresenter.getUser().isPlaySound()) {
                        spPlayer.play(loadSound, 1, 1, 0, 0, 1);
                    }
                    // The id sent to the presenter is the country id, an underscore, then the city
                    // id: country "3" with city "17" gives "3_17".
                    if (locationPresenter.getUser().getCity() != null) {
                        splashScreenFragment.show(getFragmentManager(), "DialogSplashScreenFragment");
                        locationPresenter.upLoadFileAndSetAnket2(locationPresenter.getUser().getUserId(),
                                "jpg", maskAvatarFile.getPath(),
                                locationPresenter.getUser().getCity().getCountry_id() + "_" + locationPresenter.getUser().getCity().getId());
                    } else {
                        // If no city was picked, this falls back to the first city in the
                        // adapter's current list, which is the top match for the typed text; if
                        // the list is empty, it shows a prompt and uploads nothing.
                        List<City> cities = customCityAdapter.getCitys();
                        if (cities.size() > 0) {
                            splashScreenFragment.show(getFragmentManager(), "DialogSplashScreenFragment");
                            autoTextCity.setText(customCityAdapter.getCitys().get(0).getCityName());
                            locationPresenter.getUser().setCity(customCityAdapter.getCitys().get(0));
                            locationPresenter.upLoadFileAndSetAnket2(locationPresenter.getUser().getUserId(),
                                    "jpg", maskAvatarFile.getPath(),
                                    locationPresenter.getUser().getCity().getCountry_id() + "_" + locationPresenter.getUser().getCity().getId());
                        } else {
                            showToast(getString(R.string.select_city));
                        }
                    }
                } else {
                    if (locationPresenter.getUser().isPlaySound()) {
                        spPlayer.play(errorSound, 1, 1, 0, 0, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only a successful pick starts a crop; cancelled picks and other request codes are
        // ignored.
        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            Uri sourceUri = ImagePicker.getUriFromResult(getContext(), resultCode, imageReturnedIntent);
            // handleCrop is reached only through the "request_crop" bus event, never from this
            // method.
            Utils.beginCrop(sourceUri, getContext(), getActivity());
        }
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // Adds SettingAvatarFragment on top with a back stack entry, so Back returns here;
            // commitAllowingStateLoss avoids an exception if state was already saved.
            getFragmentManager().beginTransaction().
                    add(R.id.super_container,
                            SettingAvatarFragment.newInstance(Crop.getOutput(result), locationPresenter.getUser())).addToBackStack(null).commitAllowingStateLoss();
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(getContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static LocationFragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        LocationFragment fragment = new LocationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Subscribe
    public void onEventForLocationFragment(EventForLocationFragment eventForLocationFragment) {
        switch (eventForLocationFragment.type) {
            case "filePath":
                maskAvatarFile = new File(eventForLocationFragment.getFilePath());
                imgUserAvatar.setImageBitmap(eventForLocationFragment.getBitmapUserAvatar());
                imgDeletAvatar.setVisibility(View.VISIBLE);
                txtDeletAvatar.setVisibility(View.VISIBLE);
                imgAddPhoto.setVisibility(View.INVISIBLE);
                txtAddPhoto.setVisibility(View.INVISIBLE);
                break;
            case "request_crop":
                handleCrop(eventForLocationFragment.getData(), eventForLocationFragment.getIntent());
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Only the avatar is checked here; a missing city is handled separately in onClick.
     */
    private boolean validationValue() {
        boolean isCorrect = true;
        if (maskAvatarFile == null) {
            isCorrect = false;
            showToast(getString(R.string.select_photo));
        }
        return isCorrect;
    }

    void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

    }
}
