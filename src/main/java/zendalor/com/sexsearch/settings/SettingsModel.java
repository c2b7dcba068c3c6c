/*
 * Contract for the settings data layer: reading countries, and the cities of one country, from a
 * local database, and replacing the user's profile either with a newly uploaded photo or with an
 * existing avatar path. Each operation answers through its own listener interface, and the city
 * read hands its isFirstLoad flag back unchanged so the caller can tell the first load apart.
 */
package zendalor.com.sexsearch.settings;

import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.location.City;
import zendalor.com.sexsearch.location.Country;

import java.util.List;

public interface SettingsModel {
    interface OnReadCurrentCountryFromBD{
        void onSuccesReadCountry(List<Country> countries);
        void onErrorReadCountry(String error);
    }

    interface OnReadCurrentCityFromBD{
        void onSuccesReadCity(List<City> citys, boolean isFirstLoad);
        void onErrorReadCity(String error);
    }

    interface OnSetAnketListener{
        void onSuccesSetAnket(Anketa anketa);
        void onErrorSetAnket(Throwable throwable);
    }

    interface OnUpLoadFileAndSetAnketListener{
        void onSuccesUploadAndSetAnket(Anketa anketa);
        void onErrorUpload(Throwable throwable);
    }

    void readCurrentCountryFromBD (OnReadCurrentCountryFromBD onReadCurrentCountryFromBD);
    void readCurrentCityFromBD (String countryId,OnReadCurrentCityFromBD onReadCurrentCityFromBD, boolean isFirstLoad);

    void upLoadFileAndSetAnket2AndDeletOldAnket(String userId, String fileExtension,
                   String filePath, String city,
                   OnUpLoadFileAndSetAnketListener onUpLoadFileAndSetAnketListener);

    /**
     * Unlike the upload variant, avatarPath is used as given, with no file sent.
     */
    void setNewAnket2AndDeletOldAnket(String userId ,String city,String avatarPath,
                                      OnSetAnketListener onSetAnketListener);
}
