/*
 * Shared string keys for push registration status flags.
 */
package zendalor.com.sexsearch.start.push;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
