/*
 * Drives the app's login screen in Robolectric against accounts prepared on the server. It checks
 * where each outcome ends up: the profiles screen, the city step, the paywall, a new start after a
 * ban, an error toast, or registration after a forgotten password. Each test gets a newly
 * installed phone from the field initialiser. The @After method closes that phone and resets any
 * API address a test has moved. Results are read from the top activity, from the fragment in the
 * start screen's container, and from the user_info.txt and deltaTime.txt files under
 * Config.DIRECTORY.
 */
package zendalor.com.sexsearch.onboarding;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.chat.ChatService;
import zendalor.com.sexsearch.location.LocationFragment;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.register.RegisterFragment;
import zendalor.com.sexsearch.start.StartActivity;
import zendalor.com.sexsearch.vip.InUpActivity;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Phone phone = Phone.freshInstall();
    /**
     * A city value built from the nanosecond clock, so the accounts one test creates share a city
     * that differs from run to run.
     */
    private final String city = "1_" + System.nanoTime();

    @After
    public void close() {
        phone.close();
        // Some tests point Accounts at another API address with useApi; passing null here undoes
        // that before the next test.
        Accounts.useApi(null);
    }

    /**
     * The fragment in the start screen's super_container. The cast fails unless StartActivity is
     * on top, so only call this while the start screen shows.
     */
    private Fragment shown() {
        return ((StartActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.super_container);
    }

    /**
     * Returns the saved value for key, or "" when the file is absent, unreadable or lacks the key,
     * since optString gives "" for a missing key. It never throws, so it can be polled inside
     * waitFor.
     */
    private String userInfo(String key) {
        // While the app rewrites the file it may be missing or empty.
        if (!new File(Config.DIRECTORY, "user_info.txt").exists()) return "";
        JSONObject saved = Utils.readJson(Config.DIRECTORY + "/user_info.txt");
        return saved == null ? "" : saved.optString(key);
    }

    /**
     * Confirms the dialog the phone is showing by clicking its positive button; this fails unless
     * that dialog is a MaterialDialog.
     */
    private void tapYes() {
        ((MaterialDialog) phone.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Both profiles share one city and like each other, and the man writes before the woman's
     * account is stored on this phone. The login form should therefore open already filled with
     * her name and the password "secret". After login the profile badge reads 1, and deltaTime.txt
     * has been written.
     */
    @Test
    public void savedFormLogsInWithLikesAndMessagesToProfiles() throws Exception {
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        anna.likes(boris);
        boris.likes(anna);
        boris.writes(anna, "hello Anna");
        anna.onThisPhone();
        phone.launch(StartActivity.class, null);
        phone.click(R.id.buttonStartLogin);
        assertEquals("Anna secret", ((TextView) phone.view(R.id.username_login)).getText() + " "
                + ((TextView) phone.view(R.id.password_login)).getText());

        phone.click(R.id.button_login);
        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        phone.service(ChatService.class, true);
        // the mutual like and the message that came while she was away
        phone.waitForText("Write a message");
        assertEquals("1", ((TextView) phone.view(R.id.text_count_notification)).getText().toString());
        assertTrue(new File(Config.DIRECTORY, "deltaTime.txt").exists());
    }

    @Test
    public void registrationWithoutProfileGoesOnAtCity() {
        phone.logIn(Accounts.registered("Anna", "0"));
        phone.waitFor("city", () -> shown() instanceof LocationFragment);
    }

    @Test
    public void manWithoutVipGoesToPaywall() {
        phone.logIn(Accounts.withProfile("Boris", "1", city));
        phone.waitFor("paywall", () -> phone.top() instanceof InUpActivity);
    }

    @Test
    public void womanGoesToPaywallWhenServerSaysWomenPay() throws Exception {
        int apiPort;
        try (ServerSocket free = new ServerSocket(0); ServerSocket freeChat = new ServerSocket(0)) {
            apiPort = free.getLocalPort();
            freeChat.close();
            free.close();
            // A second JVM on the test class path (surefire's property, or java.class.path when
            // that is unset) runs standin.StandIns with the women-pay switch on. inheritIO sends
            // its output to the test console.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "standin.StandIns",
                    "--api-port=" + apiPort, "--chat-port=" + freeChat.getLocalPort(), "--milf-woman-pay=1").inheritIO().start();
            try {
                // The child needs time before it accepts connections, so this polls until a TCP
                // connect to the API port succeeds.
                phone.waitFor("the other server", () -> {
                    try (Socket ignored = new Socket("127.0.0.1", apiPort)) {
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                });
                Accounts.useApi("http://127.0.0.1:" + apiPort + "/");
                phone.logIn(Accounts.withProfile("Anna", "0", city));
                phone.waitFor("paywall", () -> phone.top() instanceof InUpActivity);
                // A woman sent to the paywall leaves no ChatService running.
                assertNull(phone.service(ChatService.class, false));
            } finally {
                // Destroying the child in finally keeps it from outliving a failed assertion.
                server.destroy();
            }
        }
    }

    @Test
    public void bannedUserIsToldAndStartsOverWithNewId() {
        Accounts banned = Accounts.withProfile("Boris", "1", city);
        // Files as many reports against the account as the standin.banReports system property
        // gives, each from a newly registered reporter.
        for (int i = 0; i < Integer.getInteger("standin.banReports"); i++) Accounts.registered("Reporter", "0").reports(banned);
        phone.logIn(banned);
        phone.waitForText(phone.app.getString(R.string.text_user_ban_title));
        tapYes();
        // Done only when the saved userId is non-empty and differs from the banned one. The empty
        // check matters because userInfo returns "" while the app rewrites the file.
        phone.waitFor("a new start", () -> phone.top() instanceof StartActivity && !userInfo("userId").equals(banned.userId)
                && !userInfo("userId").isEmpty());
        assertFalse(new File(Config.DIRECTORY, "deltaTime.txt").exists());
    }

    @Test
    public void noConnectionShowsInternetToast() throws Exception {
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        // Points the API at a local port where this test starts no server, so login cannot
        // connect.
        Accounts.useApi("http://127.0.0.1:9/");
        phone.logIn(anna);
        phone.waitFor("toast", () -> phone.app.getString(R.string.internet_exeption).equals(ShadowToast.getTextOfLatestToast()));
        // forgot password gets no new id either: the toast, and the progress screen goes away
        ShadowToast.reset();
        phone.click(R.id.button_forgot_pass);
        tapYes();
        phone.waitFor("toast", () -> phone.app.getString(R.string.internet_exeption).equals(ShadowToast.getTextOfLatestToast()));
        // Once the failure toast shows, no progress dialog may remain.
        assertNull(phone.dialog());
    }

    @Test
    public void forgotPasswordClearsDataAndRegistersWithNewId() {
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        anna.onThisPhone();
        phone.launch(StartActivity.class, null);
        phone.click(R.id.buttonStartLogin);
        phone.click(R.id.button_forgot_pass);
        tapYes();
        phone.waitFor("registration", () -> shown() instanceof RegisterFragment);
        assertNotEquals(anna.userId, userInfo("userId"));
        assertEquals("", userInfo("name"));
    }
}
