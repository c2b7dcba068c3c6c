/*
 * Gives start-screen fragments a single-stream SoundPool that loads the click sound when the view
 * is created and is released with the view; subclasses call playSound with the user's sound
 * setting.
 */
package zendalor.com.sexsearch.start;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zendalor.com.sexsearch.R;

public abstract class BaseStartFragment extends Fragment {
    private SoundPool spPlayer;
    private int clickSound;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        spPlayer = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
        spPlayer.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

            }
        });
        // The returned sample ID is what playSound passes to play; loading is asynchronous, and
        // the listener above ignores completion.
        clickSound = spPlayer.load(getContext(), R.raw.click, 0);
        // Subclasses call this first and ignore its result, inflating their own layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        spPlayer.release();
    }


    /**
     * Plays the click at full volume on both channels, with no loop and at normal rate, and only
     * when sound is true.
     */
    protected void playSound(boolean sound) {
        if (sound) {
            spPlayer.play(clickSound, 1f, 1f, 0, 0, 1f);
        }
    }
}
