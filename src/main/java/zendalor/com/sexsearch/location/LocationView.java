package zendalor.com.sexsearch.location;

import java.util.List;

/**
 * The location step's screen, driven by LocationPresenter.
 */
public interface LocationView {
    void showProgress();

    void hideProgress();

    void navigateToNext();

    void showAllCity(List<City> cities);

    void showCurrentCountry(List<Country> countries);

    void showError(Throwable err);
}
