/*
 * Settings screen callbacks: city and country lists from the database, and the outcome of
 * replacing the profile.
 */
package zendalor.com.sexsearch.settings;

import zendalor.com.sexsearch.location.City;
import zendalor.com.sexsearch.location.Country;

import java.util.List;

public interface SettingsView {
    void showAllCity(List<City> citys, boolean isFirstLoad);
    void showCurrentCountry(List<Country> countries);
    void successEditAnket();
    void showError(Throwable throwable);
}
