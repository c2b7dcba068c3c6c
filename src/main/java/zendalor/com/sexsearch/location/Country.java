package zendalor.com.sexsearch.location;

/**
 * A country of the shipped location data, under its own name.
 */
public class Country {
    private String country_id;
    private String self_name;

    public Country(String country_id, String self_name) {
        this.country_id = country_id;
        this.self_name = self_name;
    }

    public String getCountry_id() {
        return country_id;
    }

    public String getSelf_name() {
        return self_name;
    }
}
