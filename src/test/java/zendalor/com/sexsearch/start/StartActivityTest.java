/*
 * Drives StartActivity through a Phone made per test and closed after each one, then checks which
 * fragment ends up in R.id.super_container after the start button is tapped. The permission cases
 * deny camera and storage first so the tap must ask, then deliver the answer by hand, because
 * Robolectric shows no system dialog. One case answers only after the start fragment is gone, and
 * expects no crash and an empty container. Another case expects the choice between login and
 * registration to follow the saved user info.
 */
package zendalor.com.sexsearch.start;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.login.LoginFragment;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.register.RegisterFragment;
import zendalor.com.sexsearch.soglashenie.FragmentSoglashenie;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * JUnit creates a new test object for each test method, so every test gets its own Phone,
     * which close() ends afterwards.
     */
    private final Phone phone = Phone.freshInstall();

    @After
    public void close() {
        phone.close();
    }

    private Fragment shown() {
        return ((StartActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.super_container);
    }

    /**
     * Taps start on a new install and answers the permission request.
     */
    private void start(int answer) {
        // With both permissions denied, the tap has to ask, so there is a recorded request to
        // answer.
        shadowOf(phone.app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity activity = phone.launch(StartActivity.class, null);
        phone.click(R.id.buttonStartLogin);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(request.requestedPermissions.length == 2);
        // On a grant, the shadow app also gets both permissions, so a later checkSelfPermission
        // agrees with the answer passed in.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(phone.app).grantPermissions(request.requestedPermissions);
        // Robolectric shows no dialog, so the activity's callback is called directly, with the
        // same answer for both permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer, answer});
        phone.settle();
    }

    @Test
    public void grantedOnNewInstallOpensAgreement() {
        start(PackageManager.PERMISSION_GRANTED);
        assertTrue(shown() instanceof FragmentSoglashenie);
    }

    @Test
    public void refusedShowsNeedPermission() {
        start(PackageManager.PERMISSION_DENIED);
        assertEquals(phone.app.getString(R.string.sorry_need_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof FragmentStart);
    }

    @Test
    public void answerAfterStartScreenIsGoneIsDropped() {
        shadowOf(phone.app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity activity = phone.launch(StartActivity.class, null);
        phone.click(R.id.buttonStartLogin);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // commitNow removes the start fragment at once, so it is already gone when the answer
        // arrives.
        activity.getSupportFragmentManager().beginTransaction().remove(shown()).commitNow();
        shadowOf(phone.app).grantPermissions(request.requestedPermissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        // A crash in the answer's callback reaches the main thread's handler, which fails the test.
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler before = main.getUncaughtExceptionHandler();
        main.setUncaughtExceptionHandler((thread, crash) -> {
            throw new AssertionError(crash);
        });
        try {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted});
            phone.settle();
        } finally {
            // Restored in finally so that a failing answer still leaves the main thread's normal
            // handler for later tests.
            main.setUncaughtExceptionHandler(before);
        }
        // The dropped answer must not have put any fragment in the container.
        assertEquals(null, shown());
    }

    @Test
    public void savedSexOpensLoginElseRegistration() throws Exception {
        Accounts.registered("Lena", "0").onThisPhone();
        phone.launch(StartActivity.class, null);
        phone.click(R.id.buttonStartLogin);
        assertTrue(shown() instanceof LoginFragment);

        // Rewriting user_info.txt under Config.DIRECTORY with a userId of "1.5" must make the next
        // launch's start tap open registration instead of login.
        Files.write(new File(Config.DIRECTORY, "user_info.txt").toPath(), "{\"data\":{\"userId\":\"1.5\"}}".getBytes());
        phone.launch(StartActivity.class, null);
        phone.click(R.id.buttonStartLogin);
        assertTrue(shown() instanceof RegisterFragment);
    }
}
