/*
 * Tests reporting a profile. A report asks for confirmation in a dialog. The reported page leaves
 * the pager and its id goes into the local ban list. Once the server's report count reaches the
 * ban count, the reported user is sent back to the start screen and the user info is replaced. A
 * banned user is refused at login, and profiles already in the local ban list never reach the
 * pager.
 */
package zendalor.com.sexsearch.ankets;

import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Peer;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.chat.ChatService;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.start.StartActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * This is the report count at which the server bans a user. parseInt throws if the property is
     * missing, which fails every test in the class.
     */
    private static final int BAN_REPORTS = Integer.parseInt(System.getProperty("standin.banReports"));
    private Phone phone = Phone.freshInstall();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void reportedProfileLeavesThePagerAndIsBannedHere() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        Accounts.withProfile("Carl", "1", city);
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        // Reporters 2 up to BAN_REPORTS-1 file reports first. With a ban count of 5, for example,
        // that is 3 reports, Anna's report is the 4th, and the extra reporter below makes the 5th.
        for (int i = 2; i < BAN_REPORTS; i++) Accounts.registered("Reporter" + i, "0").reports(boris);
        phone.logIn(anna);
        phone.waitForText("Carl");
        report(0);
        // Of Boris and Carl, only Carl is left.
        phone.waitFor("Boris's page to leave", () -> Pages.count(phone) == 1);
        assertEquals("Carl", Pages.text(Pages.page(phone, 0), R.id.user_anket_name_txt));
        assertFalse(phone.screen().contains("Boris"));
        // The like button now belongs to Carl's page.
        assertEquals("I like", ((TextView) phone.view(R.id.send_like)).getText().toString());
        // The ban list is local to this phone.
        assertEquals(boris.userId, Utils.readBanList().get(0));
        // the server counted the report: one more reaches the ban count
        assertTrue(Accounts.registered("Reporter", "0").reports(boris).getAsJsonObject().get("data").isJsonObject());
    }

    @Test
    public void reportingTheLastProfileLeavesNoProfiles() {
        String city = "1_" + System.nanoTime();
        Accounts.withProfile("Boris", "1", city);
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        phone.logIn(anna);
        phone.waitForText("Boris");
        report(0);
        // Reporting the only profile leaves no pages, so the empty label shows and the like button
        // is hidden.
        phone.waitFor("Boris's page to leave", () -> Pages.count(phone) == 0);
        phone.waitForText("No active users");
        assertEquals(View.INVISIBLE, phone.view(R.id.send_like).getVisibility());
    }

    @Test
    public void reportsReachingTheBanCountKickTheUser() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        // Here BAN_REPORTS-1 reports come first, so Anna's report reaches the ban count.
        for (int i = 1; i < BAN_REPORTS; i++) Accounts.registered("Reporter" + i, "0").reports(boris);
        try (Peer borisPhone = new Peer(phone)) {
            borisPhone.login(boris);
            phone.logIn(anna);
            phone.waitForText("Boris");
            report(0);
            // Boris's app shows the ban, the user answers yes, and the app returns to the start
            // screen.
            borisPhone.send("wait You are banned");
            borisPhone.send("yes");
            borisPhone.send("wait Start");
            assertTrue(borisPhone.send("screen").startsWith("StartActivity"));
            // The info kept in Boris's app has a single field, and its userId is no longer
            // Boris's.
            JSONObject info = new JSONObject(borisPhone.send("file user_info.txt")).getJSONObject("data");
            assertEquals(1, info.length());
            assertNotEquals(boris.userId, info.getString("userId"));
        }
    }

    @Test
    public void bannedUserIsRefusedAtLogin() throws Exception {
        Accounts boris = Accounts.withProfile("Boris", "1", "1_" + System.nanoTime());
        // The ban count is already reached before Boris logs in.
        for (int i = 0; i < BAN_REPORTS; i++) Accounts.registered("Reporter" + i, "0").reports(boris);
        phone.logIn(boris);
        phone.waitForText("You are banned");
        ((MaterialDialog) phone.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        phone.waitForText("Start");
        // This throws unless StartActivity is on top.
        phone.top(StartActivity.class);
        JSONObject info = Utils.readJson(Config.DIRECTORY + "/user_info.txt");
        assertEquals(1, info.length());
        assertNotEquals(boris.userId, info.getString("userId"));
        // After the refusal, the chat service is no longer running.
        assertNull(phone.service(ChatService.class, false));
    }

    @Test
    public void bannedProfilesStayOutOfThePager() {
        String city = "1_" + System.nanoTime();
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        Accounts.withProfile("Carl", "1", city);
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        // freshInstall deleted the directory, so it is made again before the ban list is written.
        new File(Config.DIRECTORY).mkdirs();
        Utils.createAndWriteFile(new File(Config.DIRECTORY), "banlist.txt", boris.userId);
        phone.logIn(anna);
        phone.waitForText("Carl");
        // Boris is in the local ban list, so only Carl's page is left.
        assertEquals(1, Pages.count(phone));
        assertFalse(phone.screen().contains("Boris"));
    }

    /**
     * Taps the report icon of that page and answers yes.
     */
    private void report(int page) {
        // The page must be one the pager keeps, either the shown one or a neighbour.
        Pages.page(phone, page).findViewById(R.id.report_user).performClick();
        // The settle lets the confirmation dialog show before it is read.
        phone.settle();
        MaterialDialog ask = (MaterialDialog) phone.dialog();
        assertEquals("Report this user?", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // The settle runs the work that follows the yes before the caller checks the result.
        phone.settle();
    }
}
