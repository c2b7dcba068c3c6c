/*
 * Runs the settings jobs as a logged-in user. It edits the profile's country, city and avatar
 * (pick, crop and mask), saves it, and checks the result on the server, in the profiles screen's
 * user and in ChatService's user. It also covers the sound switch surviving a new start, the terms
 * screen, the support mail intents, deleting the profile and back navigation. Requests to other
 * apps are captured in phone.otherApps. Tests answer them through the shadow activity, as the
 * picture chooser or crop screen would. The phone field is not final, because one test replaces it
 * with a second Phone so @After closes the one in use.
 */
package zendalor.com.sexsearch.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.ankets.AnketsPresenter;
import zendalor.com.sexsearch.chat.ChatService;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.LoadAndWriteFIle;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.rooms.RoomsActivity;
import zendalor.com.sexsearch.start.StartActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings jobs, run by a logged-in user. Native graphics: the edit screen saves what its
 * avatar view draws (getDrawingCache), which Robolectric's default graphics mode does not paint.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Phone phone = Phone.freshInstall();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void editProfileReplacesAvatarAndCityAndClearsOldContacts() throws Exception {
        // The woman starts in the KAZAN city. A man in another city likes her and writes, so her
        // user holds one like and the badge counts 1 before editing.
        Accounts anna = Accounts.withProfile("Anna", "0", Accounts.KAZAN);
        Accounts boris = Accounts.withProfile("Boris", "1", "1_" + System.nanoTime());
        boris.likes(anna);
        boris.writes(anna, "Hi");
        User before = profilesUser(logIn(anna));
        phone.waitFor("the message counted", () -> text(R.id.text_count_notification).equals("1"));
        assertEquals(1, before.getLikeToMe().size());
        phone.click(R.id.settings);
        phone.click(R.id.change_anket);
        phone.waitForText("Kazan");
        assertTrue(phone.screen().contains("Russia"));

        // Picking a new country clears the city field; the city is then chosen from what "L"
        // offers.
        pick(R.id.autocomplite_settings_country, "Ukr");
        assertEquals("", text(R.id.autocomplite_settings_city));
        pick(R.id.autocomplite_settings_city, "L");
        // The avatar must be cleared before tapping it requests a picture. The chooser's answer
        // leads to a crop request whose EXTRA_OUTPUT file is filled with a red picture before
        // answering.
        phone.click(R.id.clear_avatar);
        phone.click(R.id.background_avatar);
        answer(phone.otherApps.remove(0), new Intent().setData(Uri.fromFile(redPicture(new File(phone.top().getCacheDir(), "picked.jpg")))));
        Intent crop = phone.otherApps.remove(0);
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        redPicture(new File(cropped.getPath()));
        answer(crop, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        RecyclerView masks = phone.view(R.id.masks_recycleview);
        // Chooses the mask at adapter position 1, then saves the avatar. The bitmap now shown is
        // kept to compare with the uploaded image.
        masks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mask_image).performClick();
        phone.click(R.id.save_avatar);
        Bitmap shown = ((BitmapDrawable) ((ImageView) phone.view(R.id.background_avatar)).getDrawable()).getBitmap();
        phone.click(R.id.settings_save);

        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        JsonObject profile = Accounts.call(PhpClient.getApi().getMyAnket(PhpClient.buildGetMyAnket(anna.userId)))
                .getAsJsonObject().getAsJsonObject("data");
        assertEquals("2_6", profile.get("anketSity").getAsString());
        String photo = profile.get("anketPhoto").getAsString();
        // The uploaded avatar is downloaded from Config.BASE_URL plus avatars/. Its coordinates
        // are four times the shown bitmap's, so (25,25) matches (100,100) and (2,2) matches (8,8).
        BufferedImage uploaded = ImageIO.read(new URL(Config.BASE_URL + "avatars/" + photo));
        assertSameColour(shown.getPixel(25, 25), uploaded.getRGB(100, 100));
        assertSameColour(shown.getPixel(2, 2), uploaded.getRGB(8, 8));
        assertEquals("0", text(R.id.text_count_notification));
        // After saving, ChatService's user holds the new photo, and its likes, rooms and messages
        // are all empty; the badge reads 0.
        User told = (User) ReflectionHelpers.getField(phone.service(ChatService.class, true), "user");
        assertEquals(photo, told.getAnketa().getAnketPhoto());
        assertTrue(told.getLikeToMe().isEmpty() && told.getRoomdsId().isEmpty() && told.getMapMessage().isEmpty());

        // Reopening the edit screen shows the saved city and country and loads the new avatar.
        phone.click(R.id.settings);
        phone.click(R.id.change_anket);
        phone.waitForText("Lviv");
        assertTrue(phone.screen().contains("Ukraine"));
        ImageView avatar = phone.view(R.id.background_avatar);
        phone.waitFor("the new avatar", () -> avatar.getDrawable() != null);
    }

    @Test
    public void avatarChangesOnlyOnceClearedAndCropped() throws Exception {
        logIn(Accounts.withProfile("Anna", "0", "1_" + System.nanoTime()));
        phone.click(R.id.settings);
        phone.click(R.id.change_anket);
        phone.click(R.id.background_avatar);
        // Tapping the avatar before it is cleared sends no request to another app.
        assertTrue(phone.otherApps.isEmpty());
        phone.click(R.id.clear_avatar);
        phone.click(R.id.background_avatar);
        // A cancelled picture choice leads to no crop request.
        shadowOf(phone.top()).receiveResult(phone.otherApps.remove(0), Activity.RESULT_CANCELED, null);
        phone.settle();
        assertTrue(phone.otherApps.isEmpty());

        phone.click(R.id.background_avatar);
        answer(phone.otherApps.remove(0), new Intent().setData(Uri.fromFile(redPicture(new File(phone.top().getCacheDir(), "picked.jpg")))));
        Intent crop = phone.otherApps.remove(0);
        // A crop error shows the message of the Throwable in the "error" extra. A cancel
        // afterwards leaves no mask list.
        shadowOf(phone.top()).receiveResult(crop, Crop.RESULT_ERROR, new Intent().putExtra("error", new RuntimeException("Crop failed")));
        phone.settle();
        assertEquals("Crop failed", ShadowToast.getTextOfLatestToast());
        shadowOf(phone.top()).receiveResult(crop, Activity.RESULT_CANCELED, null);
        phone.settle();
        assertNull(phone.view(R.id.masks_recycleview));

        // the settings screen is made again while the crop screen is open: the edit screen stays
        phone.click(R.id.background_avatar);
        answer(phone.otherApps.remove(0), new Intent().setData(Uri.fromFile(redPicture(new File(phone.top().getCacheDir(), "picked.jpg")))));
        Uri cropped = phone.otherApps.remove(0).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        redPicture(new File(cropped.getPath()));
        // The last ActivityController in the phone's private list belongs to the top screen, which
        // is recreated here while the crop request is out.
        List<ActivityController<?>> screens = ReflectionHelpers.getField(phone, "activities");
        screens.get(screens.size() - 1).recreate();
        phone.settle();
        assertNotNull(phone.view(R.id.settings_save));
        // The recreated screen did not start the crop request itself, so the result is delivered
        // by request code rather than through receiveResult. The mask list then appears.
        shadowOf(phone.top()).callOnActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        phone.settle();
        assertNotNull(phone.view(R.id.masks_recycleview));
    }

    @Test
    public void savingWhenThePictureCannotBeWrittenSaysSo() throws Exception {
        logIn(Accounts.withProfile("Anna", "0", "1_" + System.nanoTime()));
        phone.click(R.id.settings);
        phone.click(R.id.change_anket);
        // a file where the app's picture folder would be
        File folder = new File(Environment.getExternalStorageDirectory(), "SexSearch");
        Utils.deleteRecursive(folder);
        assertTrue(folder.createNewFile());
        try {
            // Saving shows no dialog, shows a toast naming the folder, and stays on
            // SettingsActivity. The file is deleted in finally so later tests can create the
            // folder.
            phone.click(R.id.settings_save);
            assertNull(phone.dialog());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("SexSearch"));
            phone.top(SettingsActivity.class);
        } finally {
            folder.delete();
        }
    }

    @Test
    public void doneWithNoCitiesToOfferKeepsTheField() throws Exception {
        // a country the app does not ship
        logIn(Accounts.withProfile("Anna", "0", "9_" + System.nanoTime()));
        phone.click(R.id.settings);
        phone.click(R.id.change_anket);
        ((AutoCompleteTextView) phone.view(R.id.autocomplite_settings_city)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", text(R.id.autocomplite_settings_city));
    }

    @Test
    public void countryChosenByKeyboardOffersItsOwnCities() throws Exception {
        Accounts anna = Accounts.withProfile("Anna", "0", Accounts.KAZAN);
        logIn(anna);
        phone.click(R.id.settings);
        phone.click(R.id.change_anket);
        phone.waitForText("Kazan");
        AutoCompleteTextView country = phone.view(R.id.autocomplite_settings_country);
        AutoCompleteTextView city = phone.view(R.id.autocomplite_settings_city);
        // Next fills the country with the single suggestion and clears the city. Done on the city
        // takes a suggestion from those left for "K", here Kyiv.
        country.setText("Ukr");
        phone.waitFor("Ukraine alone", () -> country.getAdapter().getCount() == 1);
        country.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Ukraine", text(R.id.autocomplite_settings_country));
        assertEquals("", text(R.id.autocomplite_settings_city));
        city.setText("K");
        phone.waitFor("cities filtered", () -> city.getAdapter().getCount() < 3);
        city.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Kyiv", text(R.id.autocomplite_settings_city));

        // another country by Next, saved before a city is chosen: Kyiv is not kept
        country.setText("Rus");
        phone.waitFor("Russia alone", () -> country.getAdapter().getCount() == 1);
        country.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // After Next moves to another country and the form is saved without a city, the stored
        // city value ends at the underscore, so Kyiv is not kept.
        phone.click(R.id.settings_save);
        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        assertEquals("1_", Accounts.call(PhpClient.getApi().getMyAnket(PhpClient.buildGetMyAnket(anna.userId)))
                .getAsJsonObject().getAsJsonObject("data").get("anketSity").getAsString());
    }

    @Test
    public void soundStaysOffForTheNextStartUntilTurnedOn() throws Exception {
        Accounts anna = Accounts.withProfile("Anna", "0", "1_" + System.nanoTime());
        // The switch's label names the action it will take, so "Sound off" means sound is on.
        AnketsActivity profiles = logIn(anna);
        phone.click(R.id.chat);
        phone.click(R.id.open_settings);
        assertEquals("Sound off", text(R.id.volume_off));
        phone.click(R.id.volume_off);
        assertSound(false, profiles);
        phone.top().onBackPressed();
        phone.settle();
        phone.top().onBackPressed();
        phone.settle();
        // After going back twice, the profiles screen's user has sound off.
        assertFalse(profilesUser(phone.top(AnketsActivity.class)).isPlaySound());

        // A new Phone is stored in the field, so @After closes it rather than the closed one.
        // Logging in again must keep sound off until the switch is tapped.
        phone.close();
        phone = new Phone();
        profiles = logIn(anna);
        assertFalse(profilesUser(profiles).isPlaySound());
        phone.click(R.id.settings);
        assertEquals("Sound on", text(R.id.volume_off));
        phone.click(R.id.volume_off);
        assertSound(true, profiles);
    }

    @Test
    public void termsShowTheAgreementAndBackReturns() throws Exception {
        logIn(Accounts.withProfile("Anna", "0", "1_" + System.nanoTime()));
        phone.click(R.id.settings);
        phone.click(R.id.uslovia_use);
        // The agreement loads, and the back image returns to settings.
        phone.waitForText("User agreement (placeholder text).");
        phone.click(R.id.img_back);
        assertFalse(phone.screen().contains("User agreement"));
        assertTrue(phone.screen().contains("Terms of use"));

        // no connection: the spinner goes and the user is told
        LoadAndWriteFIle.ILoadingAPI served = LoadAndWriteFIle.api;
        LoadAndWriteFIle.api = new Retrofit.Builder().baseUrl("http://127.0.0.1:9/")
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build().create(LoadAndWriteFIle.ILoadingAPI.class);
        try {
            phone.click(R.id.uslovia_use);
            phone.waitFor("the spinner to go", () -> phone.view(R.id.progress_load_soglashenie).getVisibility() == View.INVISIBLE);
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        } finally {
            LoadAndWriteFIle.api = served;
        }
    }

    @Test
    public void supportMailGoesToSupportThroughAChooser() throws Exception {
        logIn(Accounts.withProfile("Anna", "0", "1_" + System.nanoTime()));
        phone.click(R.id.settings);
        phone.click(R.id.send_email);
        // The mail is wrapped in a chooser. Inside it is an ACTION_SEND with type message/rfc822
        // and exactly one recipient.
        Intent chooser = phone.otherApps.remove(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void supportMailWithoutMailAppSaysSo() throws Exception {
        logIn(Accounts.withProfile("Anna", "0", "1_" + System.nanoTime()));
        phone.click(R.id.settings);
        // checkActivities(true) makes Robolectric fail to start an activity for an intent nothing
        // resolves, which leads to the no-mail-app toast while settings stays on top.
        shadowOf(phone.app).checkActivities(true);
        phone.click(R.id.send_email);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
        phone.top(SettingsActivity.class);
    }

    @Test
    public void deleteProfileAsksThenStartsOverWithNewId() throws Exception {
        Accounts anna = Accounts.withProfile("Anna", "0", "1_" + System.nanoTime());
        logIn(anna);
        phone.click(R.id.settings);
        phone.click(R.id.delet_profile);
        assertTrue(phone.screen().contains("All your data on this device will be deleted"));
        ((MaterialDialog) phone.dialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        phone.settle();
        assertEquals(anna.name, userInfo().getString("name"));

        phone.click(R.id.delet_profile);
        ((MaterialDialog) phone.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        phone.waitFor("start screen", () -> phone.top() instanceof StartActivity);
        JSONObject info = userInfo();
        assertEquals(1, info.length());
        assertNotEquals(anna.userId, info.getString("userId"));
        assertNull(phone.service(ChatService.class, false));
        assertTrue(phone.screen().contains("Start"));
    }

    @Test
    public void backReturnsWhereSettingsWereOpened() throws Exception {
        logIn(Accounts.withProfile("Anna", "0", "1_" + System.nanoTime()));
        phone.click(R.id.settings);
        // From settings opened on the profiles screen, the home menu item returns to profiles.
        shadowOf(phone.top()).clickMenuItem(android.R.id.home);
        phone.settle();
        phone.top(AnketsActivity.class);

        // From settings opened on the rooms screen, the edit screen's back image returns to
        // settings, and the back button returns to RoomsActivity.
        phone.click(R.id.chat);
        phone.click(R.id.open_settings);
        phone.click(R.id.change_anket);
        phone.click(R.id.img_back);
        assertTrue(phone.screen().contains("Edit profile"));
        phone.top().onBackPressed();
        phone.settle();
        phone.top(RoomsActivity.class);
    }

    /**
     * Logs in, waits until the profiles screen is on top, and returns it.
     */
    private AnketsActivity logIn(Accounts user) {
        phone.logIn(user);
        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        return phone.top(AnketsActivity.class);
    }

    /**
     * Checks the sound setting in four places: the switch's label, the saved preference, the
     * profiles screen's user and ChatService's user. The preference default is the opposite of on,
     * so a missing key fails.
     */
    private void assertSound(boolean on, AnketsActivity profiles) {
        assertEquals(on ? "Sound off" : "Sound on", text(R.id.volume_off));
        SharedPreferences preferences = phone.app.getSharedPreferences("user_preferences", 0);
        assertEquals(on, preferences.getBoolean("user_play_sound", !on));
        assertEquals(on, profilesUser(profiles).isPlaySound());
        assertEquals(on, ((User) ReflectionHelpers.getField(phone.service(ChatService.class, true), "user")).isPlaySound());
    }

    private static User profilesUser(AnketsActivity profiles) {
        // Reads the profiles screen's private anketsPresenter by reflection and returns its user.
        return ((AnketsPresenter) ReflectionHelpers.getField(profiles, "anketsPresenter")).getUser();
    }

    /**
     * Types into that field and taps the one suggestion in its drop-down.
     */
    private void pick(int field, String typed) {
        // Waits until exactly one suggestion is left, opens the drop-down, and clicks the first
        // row of the latest popup list.
        AutoCompleteTextView view = phone.view(field);
        view.requestFocus();
        view.setText(typed);
        phone.waitFor("one suggestion", () -> view.getAdapter().getCount() == 1);
        view.showDropDown();
        phone.settle();
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        phone.settle();
    }

    /**
     * Another app (the picture chooser, the crop screen) answers the request it got.
     */
    private void answer(Intent request, Intent result) {
        // Sends RESULT_OK with result for request to the top activity, then settles so the app
        // handles it.
        shadowOf(phone.top()).receiveResult(request, Activity.RESULT_OK, result);
        phone.settle();
    }

    private static File redPicture(File file) throws Exception {
        // A 50 by 50 opaque red bitmap saved as JPEG at quality 90. JPEG loses detail, so colours
        // are compared with a tolerance.
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffff0000);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    private static void assertSameColour(int expected, int actual) {
        // Compares the low three bytes (blue, green, red), each within 24, and ignores alpha. For
        // example, 0xffff0000 and 0xfff80a05 pass, with differences of 7, 10 and 5.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                    expected >> shift & 0xff, actual >> shift & 0xff, 24);
        }
    }

    private String text(int id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    private static JSONObject userInfo() {
        // The app's saved user file read as JSON.
        return Utils.readJson(Config.DIRECTORY + "/user_info.txt");
    }
}
