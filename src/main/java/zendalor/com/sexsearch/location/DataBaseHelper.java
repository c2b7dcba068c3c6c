/*
 * Builds an SQLite database from an SQL script in the app's assets and answers two read queries on
 * it. createDataBase runs before any read and executes the whole script inside one transaction.
 * Readers then call openDataBase, which stores a readable handle in dataBase, run one of the two
 * queries on that shared handle, and close the helper. Both queries return rows in the order the
 * script inserted them.
 */
package zendalor.com.sexsearch.location;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Countries and cities. They ship as a plain SQL file in assets and are loaded into the app's
 * database on first use.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "locations.db";
    private static final String DATA_FILE = "locations.sql";

    private final Context context;
    private SQLiteDatabase dataBase;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    /**
     * Does nothing when the database already exists.
     */
    public void createDataBase() throws IOException {
        // The check comes before getWritableDatabase, which creates the file, so on later runs the
        // script is not run again.
        if (context.getDatabasePath(DB_NAME).exists()) return;
        String sql = readData();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The script is cut at each semicolon, and blank pieces, such as the text after the
            // last one, are skipped.
            for (String statement : sql.split(";")) {
                if (!statement.trim().isEmpty()) db.execSQL(statement);
            }
            // Reached only if every statement ran; if execSQL throws, endTransaction rolls all of
            // them back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private String readData() throws IOException {
        InputStream in = context.getAssets().open(DATA_FILE);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public void openDataBase() {
        dataBase = getReadableDatabase();
    }

    public List<Country> getCurrentCountryFromBd() {
        List<Country> countries = new ArrayList<>();
        Cursor cursor = dataBase.rawQuery("SELECT country_id, self_name FROM country ORDER BY rowid", null);
        while (cursor.moveToNext()) countries.add(new Country(cursor.getString(0), cursor.getString(1)));
        cursor.close();
        return countries;
    }

    public List<City> getCurrentCityFromBd(String countryId) {
        List<City> cities = new ArrayList<>();
        // The country id is bound as a parameter, so for "1" only cities whose country_id is "1"
        // come back, in script order.
        Cursor cursor = dataBase.rawQuery("SELECT id, country_id, city_name FROM city WHERE country_id = ? ORDER BY rowid", new String[]{countryId});
        while (cursor.moveToNext()) cities.add(new City(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        cursor.close();
        return cities;
    }

    /**
     * Left empty because the tables come from createDataBase, not from the helper's own create
     * step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
