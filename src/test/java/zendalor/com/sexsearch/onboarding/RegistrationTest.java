package zendalor.com.sexsearch.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.chat.ChatService;
import zendalor.com.sexsearch.start.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Phone phone = Phone.freshInstall();
    static { org.robolectric.shadows.ShadowLog.stream = System.out; }

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void womanRegistersAndReachesProfiles() throws Exception {
        phone.launch(StartActivity.class, null);
        phone.click(R.id.buttonStartLogin);
        phone.waitForText("placeholder");
        phone.click(R.id.accept_sogl);
        phone.waitFor("registration", () -> phone.view(R.id.username_register) != null);
        phone.type(R.id.username_register, "Anna");
        phone.type(R.id.password_register, "secret");
        phone.click(R.id.female_button);
        phone.click(R.id.next);
        phone.waitFor("rules", () -> phone.view(R.id.accept_pravila) != null);
        phone.waitForText("SexSearch");
        System.out.println(phone.screen());
        phone.click(R.id.accept_pravila);
        phone.click(R.id.nextInstruction);
        phone.waitFor("location", () -> phone.view(R.id.user_avatar_register) != null);
        phone.click(R.id.user_avatar_register);
        Activity start = phone.top();
        Intent chooser = phone.otherApps.remove(0);
        File picture = new File(start.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(start).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        phone.settle();
        Intent crop = phone.otherApps.remove(0);
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        out = new FileOutputStream(cropped.getPath());
        Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(start).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        phone.settle();
        RecyclerView masks = phone.view(R.id.masks_recycleview);
        assertNotNull(masks);
        masks.measure(0, 0); masks.layout(0, 0, 1000, 200);
        masks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mask_image).performClick();
        phone.click(R.id.save_avatar);
        android.widget.AutoCompleteTextView country = phone.view(R.id.autocomplite_country);
        country.setText("Geo");
        phone.waitFor("filter", () -> { phone.settle(); return country.getAdapter().getCount() == 1; });
        country.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        phone.click(R.id.next);
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        assertNotNull(phone.service(ChatService.class, true));
        System.out.println(phone.screen());
    }
}
