package zendalor.com.sexsearch.network;

import android.os.Environment;

public class Config {

    public static final String BASE_URL="http://203.0.113.10/";

    public static final String BASE_SCRIPT_URL= BASE_URL + "scripts/";

    public static final String DIRECTORY = Environment.getExternalStorageDirectory()+"/SexSearch";

    public static final String PACKAGE = "com.example.xdating";

    public static final String USER_PREFERENCES = "user_preferences";

    public static final String USER_PLAYING_SOUND = "user_play_sound";
}
