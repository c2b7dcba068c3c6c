/*
 * Declares the data operations the location screen uses, and each one reports back through its own
 * callback interface with one success method and one error method. The country and city reads
 * return lists, and the city read is keyed by country id. The upload returns an Anketa, while the
 * accept call reports only success or failure.
 */
package zendalor.com.sexsearch.location;

import zendalor.com.sexsearch.ankets.Anketa;

import java.util.List;

public interface LocationModel {
    void upLoadFileAndSetAnket2(String userId, String extension, String mask,String cityId, OnUpLoadFileAndSetAnketListener onUpLoadFileAndSetAnketListener);
    interface OnUpLoadFileAndSetAnketListener {
        void onSuccesUpload(Anketa anketa);
        void onErrorUpload(Throwable err);
    }
    void ancetAccept(String userId, String age, OnAncetAccept onAncetAccept);
    interface OnAncetAccept {
        void onSuccesAncetAccept();
        void onErrorAncetAccept();
    }
    void readCurrentCountryFromBD(OnReadCurrentCountryFromBD onReadCurrentCountryFromBD);
    interface OnReadCurrentCountryFromBD{
        void onSuccesReadCountry(List<Country> countries);
        void onErrorReadCountry(String err);
    }
    void readCurrentCityFromBD(String countryId, OnReadCurrentCityFromBD onReadCurrentCityFromBD);
    interface OnReadCurrentCityFromBD{
        void onSuccesReadCity(List<City> cities);
        void onErrorReadCity(String err);
    }
}
