/*
 * Builds StartActivity through Robolectric's full lifecycle on a fixed 360x640dp xxhdpi screen
 * with native graphics. It then walks the decor view tree to print the texts and draws the same
 * tree into a bitmap, so the printed texts and the picture come from one laid-out state. The
 * output path comes from the screen.png system property and falls back to target/start-screen.png.
 */
package zendalor.com.sexsearch.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): opens StartActivity against the stand-in servers, prints the
 * texts the screen shows and saves a picture of it. Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ShowStartScreen {

    @Test
    public void show() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Start screen shows:");
        printTexts(screen);
        // setup() has already laid the window out, so the decor view's size is known here. At
        // 360x640dp and xxhdpi, which is 3 pixels per dp, a full-screen decor view gives a
        // 1080x1920 bitmap.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        String path = System.getProperty("screen.png", "target/start-screen.png");
        FileOutputStream out = new FileOutputStream(path);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture saved to " + path);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so returning here also skips its
        // children, matching what is drawn.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
