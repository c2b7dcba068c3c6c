/*
 * Passes the location screen's requests to the model and turns the model's callbacks into view
 * updates. It acts as the model's listener for all three operations.
 */
package zendalor.com.sexsearch.location;

import android.content.Context;

import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;

import java.util.List;

public class LocationPresenterImpl implements LocationPresenter, LocationModel.OnReadCurrentCountryFromBD,
        LocationModel.OnReadCurrentCityFromBD, LocationModel.OnUpLoadFileAndSetAnketListener {
    private LocationView locationView;
    private LocationModel locationModel;
    /**
     * Shared with the caller; a successful upload stores the new profile in this same object.
     */
    private User user;

    public LocationPresenterImpl(LocationView locationView, Context context, User user) {
        this.locationView = locationView;
        this.locationModel = new LocationModelImpl(context);
        this.user = user;
    }

    @Override
    public void readCurrentCountryFromBD() {
        locationModel.readCurrentCountryFromBD(this);
    }

    @Override
    public void readCurrentCityFromBD(String countryId) {
        locationModel.readCurrentCityFromBD(countryId, this);
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void upLoadFileAndSetAnket2(String userId, String extension, String mask, String cityId) {
        // Progress is shown before the model call and hidden again in both onSuccesUpload and
        // onErrorUpload.
        locationView.showProgress();
        locationModel.upLoadFileAndSetAnket2(userId, extension, mask, cityId, this);
    }

    @Override
    public void onSuccesReadCountry(List<Country> countries) {
        // Called synchronously from inside readCurrentCountryFromBD, while the database is still
        // open.
        locationView.showCurrentCountry(countries);
    }

    @Override
    public void onErrorReadCountry(String err) {
    }

    @Override
    public void onSuccesReadCity(List<City> cities) {
        locationView.showAllCity(cities);
    }

    @Override
    public void onErrorReadCity(String err) {
    }

    @Override
    public void onSuccesUpload(Anketa anketa) {
        // The profile is stored on the user before navigating, so the next screen sees it.
        user.setAnketa(anketa);
        locationView.hideProgress();
        locationView.navigateToNext();
    }

    @Override
    public void onErrorUpload(Throwable err) {
        locationView.hideProgress();
        locationView.showError(err);
    }
}
