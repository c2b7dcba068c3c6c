/*
 * Tests the profiles screen, AnketsActivity. It pages through the server's profiles and shows
 * online and last-seen labels. It plays the flip sound unless the preference turns it off, and it
 * shows the empty state when there are no profiles. It stores the last time online when the screen
 * is destroyed, and it copes with event-bus answers that arrive before a new screen's first page.
 * Each test gets a fresh install and a city name built from System.nanoTime, which the accounts
 * made in that test share. Extra socket.io connections play other users' apps.
 */
package zendalor.com.sexsearch.ankets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import io.socket.client.IO;
import io.socket.client.Socket;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForAnkets;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.UploadFile;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private Phone phone = Phone.freshInstall();
    private Socket otherApp;

    @After
    public void close() {
        // The extra connection exists only in tests that opened it.
        if (otherApp != null) otherApp.disconnect();
        phone.close();
    }

    /**
     * Going back from the rooms screen makes a new profiles screen while the online check of the
     * one before may still be answered: that answer comes before the new screen's first page. So
     * can a ban from the rooms screen.
     */
    @Test
    public void onlineAnswerBeforeTheFirstPageIsHarmless() {
        phone.logIn(Accounts.withProfile("Anna", "0", "1_" + System.nanoTime()));
        // Only Anna has a profile in this city, so the screen settles on the empty label.
        phone.waitForText(phone.app.getString(R.string.no_active_user));
        // the new screen's own first page is slow: here it does not come at all
        Accounts.useApi("http://127.0.0.1:9/");
        // The screen is built with Robolectric directly rather than through Phone.launch, so Phone
        // neither tracks nor settles it. It gets the same intent as the screen on top.
        ActivityController<AnketsActivity> again = Robolectric.buildActivity(AnketsActivity.class, phone.top().getIntent()).setup();
        try {
            // The bus is shared, so the new screen receives this empty online answer before it has
            // any page.
            BusProvider.getInstance().post(new EventForAnkets("chatCheckOnlineSucces", Collections.<String>emptyList()));
            assertEquals(phone.app.getString(R.string.no_active_user), Pages.text(again.get().getWindow().getDecorView(), R.id.send_like_succes));
            // A ban for id "1" arriving with no pages must not throw.
            BusProvider.getInstance().post(new EventForAnkets("banUser", "1"));
        } finally {
            // This runs in finally, so the extra screen is destroyed and useApi is called again
            // even when an assertion fails.
            again.pause().stop().destroy();
            Accounts.useApi(null);
        }
    }

    @Test
    public void pagerShowsTheServersProfilesPageByPage() throws Exception {
        String city = "1_" + System.nanoTime();
        // Man1 first registers without a profile, then gets one whose avatar is uploaded below.
        Accounts withPhoto = Accounts.registered("Man1", "1");
        File photo = new File(phone.app.getCacheDir(), "man1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        UploadFile upload = new UploadFile();
        upload.setImgType("avatars/");
        // startUpload gives an observable; toBlocking().first() waits for the uploaded name, and
        // the extension is added to it.
        String photoName = upload.startUpload(photo.getPath()).toBlocking().first() + ".jpg";
        Accounts.call(PhpClient.getApi().setAnket2(PhpClient.buildSetAnket2(withPhoto.userId, photoName, city, null)));
        Accounts online = Accounts.withProfile("Man2", "1", city);
        // This adds Man3 to Man11, nine more, making eleven men: one more than fits on the first
        // page.
        for (int i = 3; i <= 11; i++) Accounts.withProfile("Man" + i, "1", city);
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        // Man2's app is connected to the chat server; the others were last seen as their profiles
        // were made.
        otherApp = IO.socket(Config.CHAT_URL).connect();
        otherApp.emit("adduser", online.userId);
        // The wait makes sure the server sees Man2 as connected before Anna's app checks who is
        // online.
        phone.waitFor("Man2's app to connect", otherApp::connected);

        phone.logIn(anna);
        phone.waitForText("Man1");
        // the stand-in's page size
        assertEquals(10, Pages.count(phone));
        // Page 0 is the page being shown, so the pager keeps it.
        View first = Pages.page(phone, 0);
        assertEquals("Man1", Pages.text(first, R.id.user_anket_name_txt));
        // Man1 was last seen when his profile was made seconds ago, which falls in the "just now"
        // range.
        assertEquals("Offline just now", Pages.text(first, R.id.text_online));
        // The photo loads asynchronously, so the test waits for the drawable instead of asserting
        // it.
        phone.waitFor("Man1's photo", () -> ((ImageView) first.findViewById(R.id.image_anket)).getDrawable() != null);
        View second = Pages.page(phone, 1);
        assertEquals("Man2", Pages.text(second, R.id.user_anket_name_txt));
        assertEquals("Online", Pages.text(second, R.id.text_online));

        // Nothing is played before the first flip; flipping to page 1 plays the flip sound.
        SoundPool player = soundPool();
        assertFalse(shadowOf(player).wasResourcePlayed(R.raw.flip));
        Pages.flipTo(phone, 1);
        assertTrue(shadowOf(player).wasResourcePlayed(R.raw.flip));

        // Flipping to index 9, the last of the 10 pages, asks for the next page; Man11 arrives at
        // index 10.
        Pages.flipTo(phone, 9);
        phone.waitFor("the next page", () -> Pages.count(phone) == 11);
        assertEquals("Man11", Pages.text(Pages.page(phone, 10), R.id.user_anket_name_txt));

        // opened from the chat with Man2: at his page, and the next page keeps the place
        Anketa man2 = ((AnketsPresenter) ReflectionHelpers.getField(phone.top(), "anketsPresenter")).getAnkets().get(1);
        // A second profiles screen is opened with Man2 passed in the "anketa" extra, as the chat
        // would open it.
        phone.launch(AnketsActivity.class, new Intent(phone.top().getIntent()).putExtra("anketa", man2));
        // The new screen loads the first 10 pages and starts at Man2's index, 1.
        phone.waitFor("Man2's page", () -> Pages.count(phone) == 10 && Pages.pager(phone).getCurrentItem() == 1);
        Pages.flipTo(phone, 9);
        phone.waitFor("the next page", () -> Pages.count(phone) == 11);
        // Loading the 11th page leaves the pager where it was, at 9.
        assertEquals(9, Pages.pager(phone).getCurrentItem());
    }

    @Test
    public void leavingTheProfilesStoresTheLastTimeOnlineAtOnce() throws Exception {
        Accounts anna = Accounts.withProfile("Anna", "0", "1_" + System.nanoTime());
        phone.logIn(anna);
        phone.waitForText(phone.app.getString(R.string.no_active_user));
        ActivityController<AnketsActivity> again = Robolectric.buildActivity(AnketsActivity.class, phone.top().getIntent()).setup();
        // The file is read right after destroy, with no settle, so the time must be written during
        // destroy itself.
        again.pause().stop().destroy();
        // The stored value for Anna's id must differ from "-1".
        assertNotEquals("-1", Utils.readJson(Config.DIRECTORY + "/user_last_online.txt").getString(anna.userId));
    }

    @Test
    public void flipIsSilentWhenSoundIsOff() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts.withProfile("Boris", "1", city);
        Accounts.withProfile("Carl", "1", city);
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        // commit() writes synchronously, so the activity reads the sound as off when it starts.
        phone.app.getSharedPreferences(Config.USER_PREFERENCES, 0).edit().putBoolean(Config.USER_PLAYING_SOUND, false).commit();
        phone.logIn(anna);
        phone.waitForText("Carl");
        Pages.flipTo(phone, 1);
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.flip));
    }

    @Test
    public void noProfilesShowsNoActiveUsers() {
        Accounts anna = Accounts.withProfile("Anna", "0", "1_" + System.nanoTime());
        phone.logIn(anna);
        phone.waitForText("No active users");
        assertEquals(0, Pages.count(phone));
        // With no profile to like, the like button is hidden.
        assertEquals(View.INVISIBLE, phone.view(R.id.send_like).getVisibility());
    }

    @Test
    public void lastSeenCountsInTheLargestWholeUnit() {
        // This is in seconds; each case is the string form of now minus that many seconds.
        long now = System.currentTimeMillis() / 1000;
        // 300 s is 5 min, 10800 s is 3 h, 172800 s is 2 d, and 5616000 s (65 days) reads as 2
        // months.
        String[][] cases = {{"30", "just now"}, {"300", "5 min ago"}, {"10800", "3 h ago"},
                {"172800", "2 d ago"}, {"5616000", "2 mon ago"}};
        for (String[] c : cases) {
            assertEquals(c[1], Utils.timeAgoString(String.valueOf(now - Long.parseLong(c[0])), phone.app));
        }
    }

    private SoundPool soundPool() throws Exception {
        // spPlayer is private, so it is read by reflection from the top screen.
        // top(AnketsActivity.class) fails if another activity is on top.
        Field player = AnketsActivity.class.getDeclaredField("spPlayer");
        player.setAccessible(true);
        return (SoundPool) player.get(phone.top(AnketsActivity.class));
    }
}
