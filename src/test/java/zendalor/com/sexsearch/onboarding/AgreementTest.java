/*
 * Robolectric tests of the user agreement reached from the start screen's login button. Accepting
 * must store a user id in user_info.txt and open registration, declining returns to the start
 * fragment, and a Russian locale shows the Russian text.
 */
package zendalor.com.sexsearch.onboarding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.start.FragmentStart;
import zendalor.com.sexsearch.start.StartActivity;

import java.io.File;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    private final Phone phone = Phone.freshInstall();

    @After
    public void close() {
        phone.close();
    }

    /**
     * Launches the start screen and taps its login button, which shows the agreement.
     */
    private void openAgreement() {
        phone.launch(StartActivity.class, null);
        phone.click(R.id.buttonStartLogin);
    }

    @Test
    public void acceptTakesIdFromServerTimeAndOpensRegistration() {
        openAgreement();
        phone.waitForText("User agreement (placeholder text).");
        // Server time is read before accepting so the stored id can be compared with it.
        long serverTime = Long.parseLong(Accounts.call(PhpClient.getApi().time(PhpClient.buildTime())).toString());
        phone.click(R.id.accept_sogl);
        phone.waitFor("registration", () -> phone.view(R.id.username_register) != null);

        String userId = Utils.readJson(Config.DIRECTORY + "/user_info.txt").optString("userId");
        // The id must be digits, a dot and six characters, each 0 to 6.
        assertTrue(userId, userId.matches("\\d+\\.[0-6]{6}"));
        // The part before the dot must lie within 60 of the server time; with a server time of
        // 1000, values 941 to 1059 pass.
        assertTrue(userId, Math.abs(Long.parseLong(userId.split("\\.")[0]) - serverTime) < 60);
    }

    @Test
    public void folderWithoutUserInfoStillGetsId() {
        // The folder exists but holds no user_info.txt; accepting must still create the file with
        // an id.
        new File(Config.DIRECTORY).mkdirs();
        openAgreement();
        phone.click(R.id.accept_sogl);
        phone.waitFor("registration", () -> phone.view(R.id.username_register) != null);
        assertTrue(Utils.readJson(Config.DIRECTORY + "/user_info.txt").has("userId"));
    }

    /**
     * Written out in full because the imported Config is the network one.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "ru-rRU")
    public void russianCountryGetsRussianAgreement() {
        openAgreement();
        phone.waitForText("Пользовательское соглашение");
    }

    @Test
    public void declineReturnsToStart() {
        openAgreement();
        phone.click(R.id.cancel_sogl);
        // Declining must leave FragmentStart in the start screen's container.
        assertTrue(((StartActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.super_container) instanceof FragmentStart);
    }
}
