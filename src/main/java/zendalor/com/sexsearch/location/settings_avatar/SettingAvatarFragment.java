/*
 * Lets the user lay one of three mask pictures over a photo and save the result. The photo is
 * decoded once from the photoUri argument. avatar starts as that photo and is replaced by a masked
 * copy on each tap, so saving without a tap writes the plain photo. Saving writes avatar to a
 * uniquely named JPEG under Config.DIRECTORY and, only if the write succeeds, posts the path and
 * bitmap on the event bus before leaving.
 */
package zendalor.com.sexsearch.location.settings_avatar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForLocationFragment;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * Shows the cropped photo with a row of masks; a tapped mask is drawn over the photo. Saving
 * writes the result as a JPEG, posts "filePath" for the screen below, and closes this one.
 */
public class SettingAvatarFragment extends Fragment implements View.OnClickListener {
    /**
     * The masks appear in the row in this order.
     */
    private static final int[] MASKS = {R.drawable.mask_1, R.drawable.mask_2, R.drawable.mask_3};

    private ImageView imgAvatar;
    private Bitmap photo;
    private Bitmap avatar;

    public static SettingAvatarFragment newInstance(Uri photoUri, java.io.Serializable user) {
        Bundle args = new Bundle();
        args.putParcelable("photoUri", photoUri);
        args.putSerializable("user", user);
        SettingAvatarFragment fragment = new SettingAvatarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting_avatar, container, false);
        imgAvatar = (ImageView) v.findViewById(R.id.avatar_with_mask);
        v.findViewById(R.id.save_avatar).setOnClickListener(this);
        try {
            // If the Uri cannot be opened, the error is only printed and photo stays null.
            photo = BitmapFactory.decodeStream(getContext().getContentResolver()
                    .openInputStream((Uri) getArguments().getParcelable("photoUri")));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        avatar = photo;
        imgAvatar.setImageBitmap(avatar);

        List<Bitmap> masks = new ArrayList<>();
        for (int mask : MASKS) masks.add(BitmapFactory.decodeResource(getResources(), mask));
        SettingMaskAvatarAdapter maskAdapter = new SettingMaskAvatarAdapter(masks, getContext());
        maskAdapter.getPositionClicks().subscribe(new Action1<Bitmap>() {
            @Override
            public void call(Bitmap mask) {
                // Each tap copies the untouched photo into a new mutable bitmap, so masks never
                // stack: tapping mask 1 and then mask 2 shows only mask 2.
                avatar = photo.copy(Bitmap.Config.ARGB_8888, true);
                // A null source rect takes the whole mask, stretched to the avatar's full size, so
                // a 200x100 mask on a 600x600 photo is drawn at 600x600.
                new Canvas(avatar).drawBitmap(mask, null, new Rect(0, 0, avatar.getWidth(), avatar.getHeight()), null);
                imgAvatar.setImageBitmap(avatar);
            }
        });
        RecyclerView masksView = (RecyclerView) v.findViewById(R.id.masks_recycleview);
        masksView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        masksView.setAdapter(maskAdapter);
        return v;
    }

    @Override
    public void onClick(View v) {
        File directory = new File(Config.DIRECTORY);
        // Creates the folder when it is absent, so the stream below can open the file inside it.
        directory.mkdirs();
        File file = new File(directory, Utils.getUniqueFileName("jpg"));
        try {
            FileOutputStream out = new FileOutputStream(file);
            avatar.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed write nothing is posted and the screen stays open.
            return;
        }
        // The "filePath" event carries the saved path and the bitmap for the screen below; the
        // back stack is popped only after posting.
        BusProvider.getInstance().post(new EventForLocationFragment("filePath", file.getPath(), avatar));
        getFragmentManager().popBackStack();
    }
}
