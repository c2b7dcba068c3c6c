/*
 * Exercises the registration form. The helpers open it with a newly generated id and fill it in;
 * the tests check each validation toast, then what a valid form saves on the phone and on the
 * server. openRegistration and register are package-level so RulesTest can reuse them to reach the
 * rules screen.
 */
package zendalor.com.sexsearch.onboarding;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.soglashenie.SoglasheniePresenterImpl;
import zendalor.com.sexsearch.start.StartActivity;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Phone phone = Phone.freshInstall();

    @After
    public void close() {
        phone.close();
    }

    /**
     * The registration screen, as the app opens it once the agreement has saved an id.
     */
    static String openRegistration(Phone phone) {
        // Blocks on the first id the agreement presenter's generator emits and saves it as the
        // only key in user_info.txt. With that file in place, the start screen's login button
        // leads to the registration form.
        String userId = SoglasheniePresenterImpl.generedUserIdAsync().toBlocking().first();
        Utils.createAndWriteJson(new File(Config.DIRECTORY), "/user_info.txt", Collections.singletonMap("userId", userId));
        phone.launch(StartActivity.class, null);
        phone.click(R.id.buttonStartLogin);
        return userId;
    }

    /**
     * Registers a new user through the registration screen, up to the rules.
     */
    static void register(Phone phone, String name, int sexButton) {
        openRegistration(phone);
        submit(phone, name, "secret", sexButton);
        // The rules screen counts as reached once accept_pravila exists. A form that fails
        // validation never gets there, so this wait then fails.
        phone.waitFor("rules", () -> phone.view(R.id.accept_pravila) != null);
    }

    /**
     * Fills the form, taps next and returns the toast it gave, or null.
     */
    private static String submit(Phone phone, String name, String password, int sexButton) {
        // Clearing first means a null return really says this submit raised no toast. A sexButton
        // of 0 chooses no sex, which is how the last validation case is reached.
        ShadowToast.reset();
        phone.type(R.id.username_register, name);
        phone.type(R.id.password_register, password);
        if (sexButton != 0) phone.click(sexButton);
        phone.click(R.id.next);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachFormErrorHasItsToast() {
        // Each call fixes the previous error so the next check is reached: empty name, empty
        // password, a password with a space (reported with the same empty-password message), then
        // no sex chosen.
        openRegistration(phone);
        assertEquals(phone.app.getString(R.string.reg_error_name_empty), submit(phone, "", "secret", 0));
        assertEquals(phone.app.getString(R.string.reg_error_pass_empty), submit(phone, "Anna", "", 0));
        assertEquals(phone.app.getString(R.string.reg_error_pass_empty), submit(phone, "Anna", "sec ret", 0));
        assertEquals(phone.app.getString(R.string.reg_select_sex), submit(phone, "Anna", "secret", 0));
    }

    @Test
    public void goodFormRegistersOnServerSavesUserAndOpensRules() throws Exception {
        // an ampersand in the name reaches the server as part of the name
        register(phone, "Anna & Jo", R.id.female_button);
        // Reads back what the app saved after a successful registration; getString throws if a key
        // is missing.
        JSONObject saved = Utils.readJson(Config.DIRECTORY + "/user_info.txt");
        String userId = saved.getString("userId");

        // The female button is stored as sex "0", next to the name and password exactly as typed.
        assertEquals("Anna & Jo secret 0", saved.getString("name") + " " + saved.getString("password") + " " + saved.getString("sex"));
        assertTrue(new File(Config.DIRECTORY, "deltaTime.txt").exists());
        // Logging in on the server with the saved id and "secret" must return the same name,
        // ampersand included, and the same sex.
        JsonObject login = Accounts.call(PhpClient.getApi().userLogin(PhpClient.buildUserLogin(userId, "secret")))
                .getAsJsonObject().getAsJsonObject("data");
        assertEquals("Anna & Jo 0", login.get("userName").getAsString() + " " + login.get("userSex").getAsString());
    }
}
