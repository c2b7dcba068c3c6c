/*
 * Hosts the settings screens. It reads the User passed as the "user" serializable extra and shows
 * the settings fragment in the container on first creation. Crop results go to the fragment tagged
 * "EditAnketFragment", and the home button posts a "playClick" service event before the screen
 * finishes.
 */
package zendalor.com.sexsearch.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.soundcloud.android.crop.Crop;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.settings.fragments.EditAnketFragment;
import zendalor.com.sexsearch.settings.fragments.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {
    private FragmentManager fragmentManager;
    private User user;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_settings);
        // getSerializableExtra returns null when no "user" extra was put, and that value is handed
        // as is to the settings fragment.
        user = (User)getIntent().getSerializableExtra("user");

    fragmentManager = getSupportFragmentManager();

    // Only on the first onCreate: on recreation the fragment manager restores the fragments shown,
    // such as the edit fragment waiting for a crop result.
    if (savedInstanceState == null) {
        fragmentManager.beginTransaction()
                .replace(R.id.settings_container, SettingsFragment.newInstance(user))
                .commit();
    }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Crop results are handed to the edit fragment
        if (requestCode == Crop.REQUEST_CROP){
           // Relies on the edit fragment having been added under the tag "EditAnketFragment"; the
           // result code and data are passed to it unchanged.
           EditAnketFragment fragment = (EditAnketFragment) getSupportFragmentManager()
                .findFragmentByTag("EditAnketFragment");
        fragment.setResult(resultCode,data);
        }else super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // The bus event is posted before finish; the call still falls through to the
            // superclass.
            BusProvider.getInstance().post(new EventForService("playClick"));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
