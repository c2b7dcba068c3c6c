package zendalor.com.sexsearch.eventbus;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * "filePath": the masked avatar that SettingAvatarFragment saved. "request_crop": the crop
 * result that StartActivity passes on, with the result code in data.
 */
public class EventForLocationFragment {
    public String type;
    private String filePath;
    private Bitmap bitmapUserAvatar;
    private int data;
    private Intent intent;

    public EventForLocationFragment(String type, String filePath, Bitmap bitmapUserAvatar) {
        this.type = type;
        this.filePath = filePath;
        this.bitmapUserAvatar = bitmapUserAvatar;
    }

    public EventForLocationFragment(String type, int data, Intent intent) {
        this.type = type;
        this.data = data;
        this.intent = intent;
    }

    public String getFilePath() {
        return filePath;
    }

    public Bitmap getBitmapUserAvatar() {
        return bitmapUserAvatar;
    }

    public int getData() {
        return data;
    }

    public Intent getIntent() {
        return intent;
    }
}
