package zendalor.com.sexsearch.network;

import android.os.Environment;

public class Config {

    // The servers' addresses are settings (Java system properties), so a run can point them at
    // another machine.
    public static final String BASE_URL=System.getProperty("sexsearch.api", "http://203.0.113.10/");

    public static final String CHAT_URL=System.getProperty("sexsearch.chat", "http://203.0.113.1:3333/");

    public static final String CHAT_FILES_URL=System.getProperty("sexsearch.chatFiles", "http://203.0.113.1/");

    public static final String BASE_SCRIPT_URL= BASE_URL + "scripts/";

    public static final String DIRECTORY = Environment.getExternalStorageDirectory()+"/SexSearch";

    public static final String PACKAGE = "com.example.xdating";

    public static final String USER_PREFERENCES = "user_preferences";

    public static final String USER_PLAYING_SOUND = "user_play_sound";
}
