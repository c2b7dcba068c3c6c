package zendalor.com.sexsearch;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone would: the activities and services that the app starts are created, the
 * main looper runs, and what the screen shows can be read and tapped. Intents for other apps (the
 * picture chooser, the crop screen, mail) are kept in {@link #otherApps}.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> otherApps = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private static final Clock REAL_TIME = Clock.systemUTC();
    private long lastSettle = REAL_TIME.millis();

    /**
     * A new install: no local data, permissions granted.
     */
    public static Phone freshInstall() {
        waitForServers();
        Utils.deleteRecursive(new File(Config.DIRECTORY));
        Phone phone = new Phone();
        shadowOf(phone.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return phone;
    }

    /**
     * The app started on a phone where that user registered before, then "log in" tapped.
     */
    public void logIn(Accounts user) {
        user.onThisPhone();
        launch(zendalor.com.sexsearch.start.StartActivity.class, null);
        click(R.id.buttonStartLogin);
        click(R.id.button_login);
    }

    /**
     * The build starts the stand-in servers just before the tests; the first test waits until
     * both answer.
     */
    private static void waitForServers() {
        for (String address : new String[]{Config.BASE_URL, Config.CHAT_URL}) {
            URI uri = URI.create(address);
            long end = REAL_TIME.millis() + 60000;
            while (true) {
                try (Socket ignored = new Socket(uri.getHost(), uri.getPort())) {
                    break;
                } catch (IOException e) {
                    if (REAL_TIME.millis() > end) throw new AssertionError("no server at " + address);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException interrupted) {
                        throw new AssertionError(interrupted);
                    }
                }
            }
        }
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        activities.add(controller);
        controller.setup();
        settle();
        return controller.get();
    }

    /**
     * Runs what is due on the main looper and starts what the app asked to start, until nothing
     * more is due.
     */
    @SuppressWarnings("unchecked")
    public void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean started = true;
        while (started) {
            started = false;
            // The looper's clock keeps up with real time, as on a phone, so layout passes, delayed
            // work and the chat connection's timers run when they are due.
            // (java.time reads the real clock; System's is the app's simulated one.)
            long now = REAL_TIME.millis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastSettle)));
            lastSettle = now;
            // A service the app starts is created before an activity it starts after it, as on a phone.
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; started = true) {
                ServiceController<? extends Service> running = service(load(intent));
                if (running != null) running.withIntent(parceled(intent)).startCommand(0, 1);
                else services.add(Robolectric.buildService((Class<? extends Service>) load(intent), parceled(intent)).create().startCommand(0, 1));
            }
            // Robolectric hands the started activities back newest first.
            List<Intent> startedActivities = new ArrayList<>();
            for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) startedActivities.add(0, intent);
            for (Intent intent : startedActivities) {
                started = true;
                if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith("zendalor.")) {
                    otherApps.add(intent);
                    continue;
                }
                Class<? extends Activity> cls = (Class<? extends Activity>) load(intent);
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) finishFrom(0);
                else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    for (int i = 0; i < activities.size(); i++) {
                        if (activities.get(i).get().getClass() == cls) finishFrom(i);
                    }
                }
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, parceled(intent));
                activities.add(controller);
                controller.setup();
            }
            for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; started = true) {
                ServiceController<? extends Service> running = service(load(intent));
                if (running != null) {
                    services.remove(running);
                    running.destroy();
                }
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().isFinishing()) {
                    activities.remove(i).pause().stop().destroy();
                    started = true;
                }
            }
        }
    }

    /**
     * The intent as the started component gets it on a phone: its extras are copies.
     */
    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static Class<?> load(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void finishFrom(int index) {
        while (activities.size() > index) activities.remove(activities.size() - 1).pause().stop().destroy();
    }

    private ServiceController<? extends Service> service(Class<?> cls) {
        for (ServiceController<? extends Service> controller : services) {
            if (controller.get().getClass() == cls) return controller;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls, boolean required) {
        ServiceController<? extends Service> controller = service(cls);
        if (controller == null && required) throw new AssertionError(cls.getSimpleName() + " is not running");
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Lets the app and the servers work until the condition holds; fails after 30 seconds.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen: " + screen());
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void waitForText(String text) {
        waitFor("\"" + text + "\"", () -> screen().contains(text));
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        if (activities.isEmpty() || top().getClass() != cls) {
            throw new AssertionError("expected " + cls.getSimpleName() + " on top, screen: " + screen());
        }
        return (T) top();
    }

    public <T extends View> T view(int id) {
        Dialog dialog = dialog();
        T view = dialog == null ? null : dialog.findViewById(id);
        return view != null ? view : top().findViewById(id);
    }

    /**
     * The row at that position of a list on the screen, laid out.
     */
    public View row(int list, int index) {
        RecyclerView view = view(list);
        view.measure(0, 0);
        view.layout(0, 0, 1000, 2000);
        return view.findViewHolderForAdapterPosition(index).itemView;
    }

    public void click(int id) {
        View view = view(id);
        if (view == null) throw new AssertionError("no view " + id + " on screen: " + screen());
        view.performClick();
        settle();
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        settle();
    }

    /**
     * The dialog on top of the screen, or null.
     */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The texts the top activity and its dialog show, one a line.
     */
    public String screen() {
        StringBuilder texts = new StringBuilder();
        if (!activities.isEmpty()) texts(top().getWindow().getDecorView(), texts);
        if (dialog() != null) texts(dialog().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void texts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Answers the picture chooser that the app opened last with a picture, then the crop screen
     * that it opens next with the cropped picture, as those apps would. Returns the cropped one.
     */
    public File pickAndCropPicture() throws IOException {
        Activity activity = top();
        Intent chooser = otherApps.remove(otherApps.size() - 1);
        File picture = new File(app.getCacheDir(), "picked.jpg");
        writePicture(picture);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
        Intent crop = otherApps.remove(otherApps.size() - 1);
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(cropped.getPath()));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        settle();
        return new File(cropped.getPath());
    }

    public static void writePicture(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Closes everything the app left open, so that nothing stays on the event bus or connected.
     */
    public void close() {
        settle();
        finishFrom(0);
        while (!services.isEmpty()) services.remove(0).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
