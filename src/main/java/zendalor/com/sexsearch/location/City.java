package zendalor.com.sexsearch.location;

import java.io.Serializable;

/**
 * A city of the shipped location data. It lives in User, so it is Serializable.
 */
public class City implements Serializable {
    private String id;
    private String country_id;
    private String cityName;

    public City(String id, String country_id, String cityName) {
        this.id = id;
        this.country_id = country_id;
        this.cityName = cityName;
    }

    public String getId() {
        return id;
    }

    public String getCountry_id() {
        return country_id;
    }

    public String getCityName() {
        return cityName;
    }
}
