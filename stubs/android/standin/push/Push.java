/*
 * Stand-in for the push service, which no host here gives: it hands out a token for this install
 * (made once and kept), and nothing is ever pushed to it.
 */
package standin.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Push {
    private static final String PREFERENCES = "push";
    private static final String TOKEN = "token";

    public static String getToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN, token).apply();
        }
        return token;
    }
}
