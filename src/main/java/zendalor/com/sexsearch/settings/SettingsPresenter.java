/*
 * Operations the settings screen asks of its presenter: reading countries and cities, replacing
 * the profile with a photo, and teardown.
 */
package zendalor.com.sexsearch.settings;

import zendalor.com.sexsearch.User;

public interface SettingsPresenter {
    void readCurrentCountryFromBD ();
    void onDestroy();
        void readCurrentCityFromBD (String contryId, boolean isFirstLoad);
    User getUser();
    void upLoadFileAndSetAnket2AndDeletOldAnket(String userId, String fileExtension,
          String filePath, String city);
}
