/*
 * Robolectric tests of the location step that follows registration: a masked avatar, country and
 * city completion, the profile stored on the server and where each sex goes next. openLocation
 * registers Anna through RegistrationTest.register and taps past the rules and instruction
 * screens. chooseMaskedAvatar, typeCountry and pickCountry build the input, and sentCity reads
 * back the city code the server stored for the saved user id.
 */
package zendalor.com.sexsearch.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.google.gson.JsonObject;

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
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.start.StartActivity;
import zendalor.com.sexsearch.vip.InUpActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Phone phone = Phone.freshInstall();

    /**
     * Runs after every test so each phone is closed even when a test fails.
     */
    @After
    public void close() {
        phone.close();
    }

    private void openLocation(int sexButton) {
        RegistrationTest.register(phone, "Anna", sexButton);
        phone.click(R.id.accept_pravila);
        phone.click(R.id.nextInstruction);
    }

    /**
     * findViewHolderForAdapterPosition returns null until the list has laid out that row, so it
     * waits for the third mask before clicking it and saving the avatar.
     */
    private void chooseMaskedAvatar() throws Exception {
        phone.click(R.id.user_avatar_register);
        phone.pickAndCropPicture();
        RecyclerView masks = phone.view(R.id.masks_recycleview);
        phone.waitFor("masks", () -> masks.findViewHolderForAdapterPosition(2) != null);
        masks.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.mask_image).performClick();
        phone.click(R.id.save_avatar);
    }

    private AutoCompleteTextView typeCountry(String text) {
        AutoCompleteTextView country = phone.view(R.id.autocomplite_country);
        // Setting the text starts filtering, and settle lets the suggestions load.
        country.setText(text);
        phone.settle();
        return country;
    }

    @Test
    public void womanWithMaskedPhotoAndCountryGetsProfileAndProfiles() throws Exception {
        openLocation(R.id.female_button);
        chooseMaskedAvatar();
        assertEquals(View.VISIBLE, phone.view(R.id.delet_avatar).getVisibility());
        AutoCompleteTextView country = typeCountry("ge");
        // "ge" yields two countries, and the next-action fills in "Germany".
        phone.waitFor("two countries", () -> country.getAdapter().getCount() == 2);
        country.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Germany", country.getText().toString());
        phone.click(R.id.next);

        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        phone.service(ChatService.class, true);
        String userId = Utils.readJson(Config.DIRECTORY + "/user_info.txt").getString("userId");
        JsonObject profile = Accounts.call(PhpClient.getApi().getMyAnket(PhpClient.buildGetMyAnket(userId)))
                .getAsJsonObject().getAsJsonObject("data");
        // The same code is stored when Berlin is picked explicitly in a later test.
        assertEquals("3_7", profile.get("anketSity").getAsString());
        String photo = profile.get("anketPhoto").getAsString();
        // The stored name is 64 lowercase hex characters followed by ".jpg".
        assertTrue(photo, photo.matches("[0-9a-f]{64}\\.jpg"));
        // The avatar must be served under the avatars path with HTTP 200.
        HttpURLConnection avatar = (HttpURLConnection) new URL(Config.BASE_URL + "avatars/" + photo).openConnection();
        assertEquals(200, avatar.getResponseCode());
    }

    @Test
    public void chooserOffersCameraWhosePhotoGoesToCrop() {
        openLocation(R.id.female_button);
        phone.click(R.id.user_avatar_register);
        // The first intent sent to other apps is the chooser, whose first extra initial intent
        // must be the camera.
        Intent chooser = phone.otherApps.remove(0);
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 40 by 40 bitmap in "data" plays the camera's answer; the next intent to other apps
        // must point at a non-empty file for cropping.
        shadowOf(phone.top()).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        phone.settle();
        assertTrue(new File(phone.otherApps.get(0).getData().getPath()).length() > 0);
    }

    @Test
    public void nextWithoutPhotoWarnsWithToastAndSound() throws Exception {
        openLocation(R.id.female_button);
        phone.click(R.id.next);
        // Without a photo the step shows the select-photo toast and plays the error sound from
        // LocationFragment's private SoundPool, read through reflection.
        assertEquals(phone.app.getString(R.string.select_photo), ShadowToast.getTextOfLatestToast());
        Fragment location = ((StartActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.super_container);
        Field player = LocationFragment.class.getDeclaredField("spPlayer");
        player.setAccessible(true);
        assertTrue(shadowOf((SoundPool) player.get(location)).wasResourcePlayed(R.raw.error));
    }

    /**
     * Waits until the country list has the expected number of matches before the editor action
     * picks one.
     */
    private void pickCountry(String text, int matches) {
        AutoCompleteTextView country = typeCountry(text);
        phone.waitFor("countries", () -> country.getAdapter().getCount() == matches);
        country.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    }

    /**
     * Waits for the profiles screen first so the profile is on the server before it is read.
     */
    private String sentCity() {
        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        String userId = Utils.readJson(Config.DIRECTORY + "/user_info.txt").optString("userId");
        return Accounts.call(PhpClient.getApi().getMyAnket(PhpClient.buildGetMyAnket(userId)))
                .getAsJsonObject().getAsJsonObject("data").get("anketSity").getAsString();
    }

    @Test
    public void deletedPhotoIsAskedForAgainAndPickedCityIsSent() throws Exception {
        openLocation(R.id.female_button);
        chooseMaskedAvatar();
        // After the avatar is deleted, next must ask for a photo again.
        phone.click(R.id.delet_avatar);
        phone.click(R.id.next);
        assertEquals(phone.app.getString(R.string.select_photo), ShadowToast.getTextOfLatestToast());

        chooseMaskedAvatar();
        pickCountry("ge", 2);
        AutoCompleteTextView city = phone.view(R.id.autocomplite_city);
        // The done action fills in "Berlin" as the city.
        city.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Berlin", city.getText().toString());
        phone.click(R.id.next);
        assertEquals("3_7", sentCity());
    }

    @Test
    public void newCountryByKeyboardDropsTheOldCountrysCity() throws Exception {
        openLocation(R.id.female_button);
        chooseMaskedAvatar();
        pickCountry("ge", 2);
        ((AutoCompleteTextView) phone.view(R.id.autocomplite_city)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Typing a new country must drop the Berlin choice, so the server gets "1_1".
        pickCountry("Rus", 1);
        phone.click(R.id.next);
        assertEquals("1_1", sentCity());
    }

    @Test
    public void manWithoutVipGoesToPaywall() throws Exception {
        // A man without VIP is sent to InUpActivity instead of the profiles screen.
        openLocation(R.id.male_button);
        chooseMaskedAvatar();
        pickCountry("Rus", 1);
        phone.click(R.id.next);
        phone.waitFor("paywall", () -> phone.top() instanceof InUpActivity);
    }
}
