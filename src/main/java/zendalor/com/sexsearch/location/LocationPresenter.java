package zendalor.com.sexsearch.location;

import zendalor.com.sexsearch.User;

/**
 * Loads the location lists and sets the user's profile on the server.
 */
public interface LocationPresenter {
    void readCurrentCountryFromBD();

    void readCurrentCityFromBD(String countryId);

    User getUser();

    /**
     * cityId is "countryId_cityId".
     */
    void upLoadFileAndSetAnket2(String userId, String extension, String mask, String cityId);
}
