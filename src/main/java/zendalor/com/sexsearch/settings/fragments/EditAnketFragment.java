/*
 * Lets the user change their profile's country, city and avatar, then saves them through the
 * presenter. onCreateView splits the user's stored "country_city" value into two ids and asks the
 * presenter for countries and cities. The presenter answers through showCurrentCountry and
 * showAllCity, which fill the autocomplete adapters. Dropdown and keyboard choices keep
 * currentCountryId and currentCityId up to date. A new avatar is picked, cropped, handled by
 * SettingAvatarFragment and reported back over the event bus. Save writes the shown image to a
 * JPEG, hands it to the presenter with "country_city", and shows a splash that successEditAnket or
 * showError closes.
 */
package zendalor.com.sexsearch.settings.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.squareup.picasso.Picasso;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.dialog_splash_screen.DialogSplashScreenFragment;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForLocationFragment;
import zendalor.com.sexsearch.location.City;
import zendalor.com.sexsearch.location.Country;
import zendalor.com.sexsearch.location.CustomCitysAdapter;
import zendalor.com.sexsearch.location.CustomCountryesAdapter;
import zendalor.com.sexsearch.location.settings_avatar.ImagePicker;
import zendalor.com.sexsearch.location.settings_avatar.SettingAvatarFragment;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.settings.SettingsPresenter;
import zendalor.com.sexsearch.settings.SettingsPresenterImpl;
import zendalor.com.sexsearch.settings.SettingsView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditAnketFragment extends Fragment implements View.OnClickListener, SettingsView {

    /**
     * Forwards a crop result to handleCrop, which opens the avatar screen on success or shows the
     * crop error as a toast.
     */
    public void setResult(int result, Intent data) {
        handleCrop(result, data);
    }

    private final int SELECT_IMAGE = 333;
    private ImageView imgClearAvatar;
    private ImageView imgBackgroundAvatar;
    private AutoCompleteTextView txtCity;
    private AutoCompleteTextView txtCountry;
    private Button btnSave;
    private TextView txtAddPhoto;
    private ImageView imgAddPhoto;
    private User user;
    private ImageView imgBack;
    private SettingsPresenter settingsPresenter;
    private CustomCitysAdapter customCitysAdapter;
    private CustomCountryesAdapter customCountryesAdapter;

    /**
     * Map of country id to name, rebuilt on each showCurrentCountry call so the user's current
     * country name can be looked up by id.
     */
    private Map<String, String> countryMap;
    private Map<String, String> cityMap;
    /**
     * The selected ids; Save joins them as country + "_" + city, and either becomes "" when a new
     * country makes the city choice stale.
     */
    private String currentCountryId;
    private String currentCityId;

    /**
     * Set by the bus event when an image is chosen and overwritten by reSaveBitmapToFile on each
     * save.
     */
    private File newAvatarFile;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_anket, container, false);
        // The arguments must hold a User under "user", as newInstance puts it there.
        user = (User) getArguments().getSerializable("user");
        imgClearAvatar = (ImageView) v.findViewById(R.id.clear_avatar);
        imgBackgroundAvatar = (ImageView) v.findViewById(R.id.background_avatar);
        txtCity = (AutoCompleteTextView) v.findViewById(R.id.autocomplite_settings_city);
        txtCountry = (AutoCompleteTextView) v.findViewById(R.id.autocomplite_settings_country);
        txtAddPhoto = (TextView) v.findViewById(R.id.txt_add_photo);
        imgAddPhoto = (ImageView) v.findViewById(R.id.img_add_photo);
        btnSave = (Button) v.findViewById(R.id.settings_save);
        imgBack = (ImageView) v.findViewById(R.id.img_back);

        Picasso.with(getContext()).load(Config.BASE_URL + "/avatars/" + user.getAnketa().getAnketPhoto()).into(imgBackgroundAvatar);

        // For a stored value "12_345", indexOf("_") is 2, substring gives "_345" and removing
        // underscores leaves city id "345"; the value must contain an underscore.
        currentCityId = user.getAnketa().getAnketSity().substring(user.getAnketa().getAnketSity().indexOf("_")).replace("_", "");
        // Removing "_345" from "12_345" leaves country id "12".
        currentCountryId = user.getAnketa().getAnketSity().replace("_" + currentCityId, "");
        // Built before the listeners below, because they all call into the presenter.
        settingsPresenter = new SettingsPresenterImpl(this, user, getContext());

        // адаптер стран для поля ввода страны
        customCountryesAdapter = new CustomCountryesAdapter(getContext(), new ArrayList<Country>());
        txtCountry.setAdapter(customCountryesAdapter);
        txtCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = (Country) parent.getAdapter().getItem(position);
                currentCountryId = country.getCountry_id();
                // false keeps showAllCity from filling the city field, and the two lines below
                // clear any city left over from the previous country.
                settingsPresenter.readCurrentCityFromBD(country.getCountry_id(), false);
                txtCity.setText("");
                currentCityId = "";
            }
        });

        // слушатель на edit текст: по нажатию "далее" выбираем первую страну из списка
        final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        txtCountry.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // On Next, takes the first suggestion as the country; this expects the
                        // adapter to hold at least one country.
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            txtCountry.setText(customCountryesAdapter.getCountrys().get(0).getSelf_name());
                            currentCountryId = customCountryesAdapter.getCountrys().get(0).getCountry_id();
                            settingsPresenter.readCurrentCityFromBD(currentCountryId, false);
                            txtCountry.dismissDropDown();
                            txtCity.setText("");
                            currentCityId = "";
                        }
                        // Returning false leaves the event unconsumed, so the default Next
                        // handling still runs.
                        return false;
                    }
                });


        customCitysAdapter = new CustomCitysAdapter(getContext(), new ArrayList<City>());
        txtCity.setAdapter(customCitysAdapter);
        // On Done, takes the first city suggestion and hides the keyboard; with no cities it does
        // nothing.
        txtCity.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE && !customCitysAdapter.getCitys().isEmpty()) {
                            txtCity.setText(customCitysAdapter.getCitys().get(0).getCityName());
                            txtCity.dismissDropDown();
                            currentCityId = customCitysAdapter.getCitys().get(0).getId();
                            // v is the inflated root view from onCreateView; its window token
                            // tells which window's keyboard to hide.
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        return false;
                    }
                });

        txtCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the id is stored here; the dropdown itself puts the chosen text in the
                // field.
                currentCityId = ((City) parent.getAdapter().getItem(position)).getId();
            }
        });


        // Both loads use currentCountryId parsed above; true tells showAllCity to put the user's
        // current city into the field.
        settingsPresenter.readCurrentCountryFromBD();
        settingsPresenter.readCurrentCityFromBD(currentCountryId, true);

        imgClearAvatar.setOnClickListener(this);
        imgBackgroundAvatar.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                getActivity().onBackPressed();
                break;
            case R.id.background_avatar:
                // Tapping the avatar opens the picker only after clear_avatar has set the tag to
                // 1; until then the tap does nothing.
                if (v.getTag() != null) {
                    if (v.getTag().equals(1)) {
                        Intent intentCamera = ImagePicker.getPickImageIntent(getContext());
                        // The picker's result comes back to onActivityResult under
                        // Crop.REQUEST_PICK.
                        startActivityForResult(intentCamera, Crop.REQUEST_PICK);
                    }
                }
                break;
            case R.id.clear_avatar:
                // Empties the avatar and marks it pickable, showing the add-photo prompts again;
                // the bus event below does the reverse.
                imgBackgroundAvatar.setImageDrawable(null);
                imgBackgroundAvatar.setTag(1);
                txtAddPhoto.setVisibility(View.VISIBLE);
                imgAddPhoto.setVisibility(View.VISIBLE);
                break;
            case R.id.settings_save:
                // The splash stays up during the save; successEditAnket, showError or the catch
                // below closes it.
                DialogSplashScreenFragment.getScreenFragment().show(getFragmentManager(), "DialogSplashScreenFragment");
                // Saves whatever the avatar view shows now: the loaded avatar, a newly chosen
                // image or an emptied view.
                imgBackgroundAvatar.buildDrawingCache();
                Bitmap bm = imgBackgroundAvatar.getDrawingCache();
                try {
                    // The callback runs only after the file has been written and closed, so the
                    // upload always gets a complete file; the location goes out as "country_city",
                    // e.g. "12_345".
                    reSaveBitmapToFile(bm, Utils.getUniqueFileName("jpg"), new OnSuccesResave() {
                        @Override
                        public void succes(File file) {
                            settingsPresenter.upLoadFileAndSetAnket2AndDeletOldAnket(
                                    settingsPresenter.getUser().getUserId(), "jpg", file.getPath(), currentCountryId + "_" + currentCityId);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // the splash shown above is added first, so that it can be dismissed
                    getFragmentManager().executePendingTransactions();
                    DialogSplashScreenFragment.getScreenFragment().dismiss();
                    // Shows the exception's message as a toast.
                    showToast(e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void showCurrentCountry(List<Country> countries) {
        countryMap = new HashMap<>();
        for (Country country : countries) {
            countryMap.put(country.getCountry_id(), country.getSelf_name());
        }
        // задаем в поле страну где живет пользователь
        txtCountry.setThreshold(1);
        txtCountry.setText(countryMap.get(currentCountryId));
        customCountryesAdapter.addAll(countries);
        customCountryesAdapter.notifyDataSetChanged();
    }

    @Override
    public void showAllCity(List<City> citys, boolean isFirstLoad) {
        cityMap = new HashMap<>();
        for (City city : citys) {
            cityMap.put(city.getId(), city.getCityName());
        }

        txtCity.setThreshold(1);
        // задаем в поле город где живет пользователь
        if (isFirstLoad) {
            // Only on the first load, so after a country change the field stays empty, as the
            // listeners cleared it.
            txtCity.setText(cityMap.get(currentCityId));
        }
        customCitysAdapter.addAll(citys);
        customCitysAdapter.notifyDataSetChanged();
    }

    @Override
    public void successEditAnket() {
        Intent intentAnketActivity = new Intent(getActivity(), AnketsActivity.class);
        intentAnketActivity.putExtra("user", user);
        // CLEAR_TOP with NEW_TASK brings up the profile list with the updated user, clearing
        // activities above it; this activity is then finished.
        intentAnketActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentAnketActivity);
        // The splash is dismissed only when it is showing.
        if (DialogSplashScreenFragment.getScreenFragment().isVisible())
            DialogSplashScreenFragment.getScreenFragment().dismiss();
        getActivity().finish();
    }

    @Override
    public void showError(Throwable e) {
        // Closes the splash opened by Save before handing the error to Utils.
        if (DialogSplashScreenFragment.getScreenFragment().isVisible())
            DialogSplashScreenFragment.getScreenFragment().dismiss();
        Utils.chekIntetnerExeption(e, getContext());
    }

    /**
     * Puts the user under "user", the key onCreateView reads.
     */
    public static EditAnketFragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        EditAnketFragment fragment = new EditAnketFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // Adds the avatar screen on top of this one with the cropped image's Uri;
            // addToBackStack lets Back return here, and commitAllowingStateLoss lets the commit
            // run even after the activity's state has been saved.
            getFragmentManager().beginTransaction().add(R.id.settings_container, SettingAvatarFragment.newInstance(Crop.getOutput(result), user)).addToBackStack(null).commitAllowingStateLoss();
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(getContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick starts cropping; any other request or result goes to the default
        // handling.
        if ((requestCode == Crop.REQUEST_PICK) && resultCode == Activity.RESULT_OK) {
            Utils.beginCrop(ImagePicker.getUriFromResult(getContext(), resultCode, data), getContext(), getActivity());
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Calback EventBuss если картинку выбрали из галереи
     *
     * @param event обект события, проверяем по его типу
     */
    @Subscribe
    public void onEventForLocationFragment(EventForLocationFragment event) {
        // Only "filePath" events are handled; other types fall through and are ignored.
        switch (event.type) {
            case "filePath":

                // Records the chosen file, but Save still re-encodes the bitmap shown in the view.
                newAvatarFile = new File(event.getFilePath());

                imgBackgroundAvatar.setImageBitmap(event.getBitmapUserAvatar());
                // Shows the clear button and hides the add-photo prompts, the reverse of
                // clear_avatar.
                imgClearAvatar.setVisibility(View.VISIBLE);
                imgAddPhoto.setVisibility(View.INVISIBLE);
                txtAddPhoto.setVisibility(View.INVISIBLE);
                break;
        }
    }


    /**
     * Writes bmp as a JPEG at quality 85 into a folder under external storage, making the folder
     * if needed. The finally block closes the stream even if compress or flush throws. An
     * IOException goes up to the Save handler before the callback runs, so the callback is reached
     * only after a complete write.
     */
    private void reSaveBitmapToFile(Bitmap bmp, String fileName, OnSuccesResave onSuccesResave) throws IOException {
        File luxesDir  = Environment.getExternalStorageDirectory();
        String file_path = luxesDir.getAbsolutePath() + "/SexSearch";
        File dir = new File(file_path);
        if (!dir.exists())
            dir.mkdirs();
        newAvatarFile = new File(dir, fileName);

        FileOutputStream fOut = new FileOutputStream(newAvatarFile);
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();
        } finally {
            fOut.close();
        }
        onSuccesResave.succes(newAvatarFile);
    }

    /**
     * Callback for reSaveBitmapToFile that gets the written file.
     */
    interface OnSuccesResave {

        void succes(File file);
    }

    void showToast(String massage) {
        Toast.makeText(getContext(), massage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole lifetime, so the @Subscribe method still gets the
        // avatar event while SettingAvatarFragment is on top.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering events to a destroyed fragment.
        BusProvider.getInstance().unregister(this);
    }
}
