/*
 * Passes settings screen requests to SettingsModelImpl and forwards results to the view: countries
 * and cities from the local database, and the outcome of replacing the profile with an uploaded
 * photo. After a successful replacement it stores the new Anketa on the shared User and clears its
 * messages, room ids and like lists. It then tells the view and posts an "updateUser" service
 * event carrying that User.
 */
package zendalor.com.sexsearch.settings;

import android.content.Context;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.location.City;
import zendalor.com.sexsearch.location.Country;

import java.util.List;

public class SettingsPresenterImpl implements SettingsPresenter,SettingsModel.OnReadCurrentCountryFromBD,
        SettingsModel.OnReadCurrentCityFromBD{
    private SettingsView settingsView;
    private SettingsModel settingsModel;
    private User user;
    public SettingsPresenterImpl(SettingsView settingsView, User user, Context context) {
        this.settingsView = settingsView;
        // Building the model here also creates the local database.
        settingsModel = new SettingsModelImpl(context);

        this.user = user;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void readCurrentCityFromBD(String countryId, boolean isFirstLoad) {
        // The model answers on this same call, so showAllCity runs before this method returns.
        settingsModel.readCurrentCityFromBD(countryId,this,isFirstLoad);
    }

    @Override
    public void onSuccesReadCity(List<City> citys, boolean isFirstLoad) {
        settingsView.showAllCity(citys,isFirstLoad);
    }

    @Override
    public void onErrorReadCity(String error) {
    }

    @Override
    public void readCurrentCountryFromBD() {
        settingsModel.readCurrentCountryFromBD(this);
    }

    @Override
    public void onSuccesReadCountry(List<Country> countries) {
        settingsView.showCurrentCountry(countries);
    }

    @Override
    public void onErrorReadCountry(String error) {

    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void upLoadFileAndSetAnket2AndDeletOldAnket(String userId, String fileExtension, String filePath, String city) {
        settingsModel.upLoadFileAndSetAnket2AndDeletOldAnket(userId, fileExtension, filePath, city, new SettingsModel.OnUpLoadFileAndSetAnketListener() {
            @Override
            public void onSuccesUploadAndSetAnket(Anketa anketa) {
                user.setAnketa(anketa);
               // The message map and mutual-likes list are null-checked; room ids, likeMe and
               // likeToMe must be non-null.
               if (user.getMapMessage()!= null) user.getMapMessage().clear();
                user.getRoomdsId().clear();
                user.getLikeMe().clear();
                user.getLikeToMe().clear();
               if (user.getVzaimnieLikes() != null) user.getVzaimnieLikes().clear();
                settingsView.successEditAnket();
                // Posted after the view is told, with the cleared User.
                BusProvider.getInstance().post(new EventForService("updateUser", user));
            }

            @Override
            public void onErrorUpload(Throwable throwable) {
                settingsView.showError(throwable);
            }
        });
    }
}
