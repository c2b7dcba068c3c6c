/*
 * Shows a modal progress view that the user cannot cancel. getScreenFragment creates a single
 * shared instance on first use and returns it on every call.
 */
package zendalor.com.sexsearch.dialog_splash_screen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zendalor.com.sexsearch.R;

/**
 * Progress shown while the server works. Callers dismiss it whether or not it is showing.
 */
public class DialogSplashScreenFragment extends DialogFragment {

    /**
     * Static, so every caller shows and dismisses the same instance.
     */
    private static DialogSplashScreenFragment screenFragment;

    public static DialogSplashScreenFragment getScreenFragment() {
        if (screenFragment == null) screenFragment = new DialogSplashScreenFragment();
        return screenFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Back presses and taps outside the dialog do not close it, so only dismiss closes it.
        setCancelable(false);
        return inflater.inflate(R.layout.dialog_splash_screen, container, false);
    }

    @Override
    public void dismiss() {
        // Dismissing a dialog that is not added does nothing. dismissAllowingStateLoss avoids the
        // exception that a plain dismiss throws after the host's state has been saved.
        if (isAdded()) super.dismissAllowingStateLoss();
    }
}
