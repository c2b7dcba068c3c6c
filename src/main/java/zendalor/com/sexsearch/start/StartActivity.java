package zendalor.com.sexsearch.start;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.soundcloud.android.crop.Crop;

import standin.billing.Billing;
import standin.push.Push;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForLocationFragment;

/**
 * The launcher. Its container holds the start screens, from the start button to the location
 * step.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.super_container, FragmentStart.newInstance(Push.getToken(this), Billing.isVip(this)))
                    .commit();
        }
    }

    /**
     * The crop is started from this activity, so its result is passed on to the location step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Crop.REQUEST_CROP) {
            BusProvider.getInstance().post(new EventForLocationFragment("request_crop", resultCode, data));
        } else super.onActivityResult(requestCode, resultCode, data);
    }
}
