package zendalor.com.sexsearch.start;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.soglashenie.FragmentSoglashenie;

import java.io.File;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startButtonOpensAgreementForNewInstall() {
        Utils.deleteRecursive(new File(Config.DIRECTORY));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity.findViewById(R.id.buttonStartLogin).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.super_container) instanceof FragmentSoglashenie);
    }
}
