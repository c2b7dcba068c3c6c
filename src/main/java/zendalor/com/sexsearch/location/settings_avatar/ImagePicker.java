package zendalor.com.sexsearch.location.settings_avatar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user pick a photo from the gallery or take one with the camera.
 */
public class ImagePicker {

    public static Intent getPickImageIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooser = Intent.createChooser(pickIntent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        return chooser;
    }

    /**
     * The gallery answers with the picture's Uri; the camera answers with the photo itself, which
     * is saved to the cache first. Null when nothing was picked.
     */
    public static Uri getUriFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        if (resultCode != Activity.RESULT_OK || imageReturnedIntent == null) return null;
        if (imageReturnedIntent.getData() != null) return imageReturnedIntent.getData();
        Bitmap photo = imageReturnedIntent.getParcelableExtra("data");
        if (photo == null) return null;
        File file = new File(context.getCacheDir(), "camera.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(file);
    }
}
