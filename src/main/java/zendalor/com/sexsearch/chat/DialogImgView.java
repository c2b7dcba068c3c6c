/*
 * Shows one image in a frameless full-screen dialog with no title and a transparent window
 * background, loaded by Picasso from the path given to newInstance. The path travels in the
 * fragment arguments under "imgPath", so it survives re-creation of the fragment.
 */
package zendalor.com.sexsearch.chat;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import zendalor.com.sexsearch.R;

public class DialogImgView extends DialogFragment {
    private ImageView imgUserAvatar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style applies only to a dialog not yet built, so it is set here.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_imageview, container, false);
        imgUserAvatar = (ImageView) v.findViewById(R.id.img_dialog);
        // Arguments exist only when the fragment was built through newInstance.
        String imgPath = (String) getArguments().getSerializable("imgPath");
        Picasso.with(getActivity()).load(imgPath).into(imgUserAvatar);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Factory to use instead of the constructor, so the path is stored where the system restores
     * it.
     */
    public static DialogImgView newInstance(String imgPath) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("imgPath", imgPath);
        DialogImgView dialogImgView = new DialogImgView();
        dialogImgView.setArguments(bundle);
        return dialogImgView;
    }
}
