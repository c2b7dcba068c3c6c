/*
 * Shows a buy button for VIP. Once billing reports a purchase, it marks the user as VIP, starts
 * the chat service and opens the profiles screen; when billing reports no payment, it shows a
 * short message and stays.
 */
package zendalor.com.sexsearch.vip;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import standin.billing.Billing;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.chat.ChatService;

/**
 * The VIP offer for users who must pay. After a purchase the user goes on to the profiles with
 * the chat service started; unpaid, the user stays here.
 */
public class InUpActivity extends AppCompatActivity implements View.OnClickListener, Billing.OnPurchase {
    private User user;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_up);
        // The user comes from the "user" extra; after a purchase it is changed and passed on to
        // both the service and the next screen.
        user = (User) getIntent().getSerializableExtra("user");
        findViewById(R.id.buy_vip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This activity is both the activity billing runs in and the listener that receives the
        // outcome.
        Billing.buyVip(this, this);
    }

    @Override
    public void onPurchased() {
        user.setVip(true);
        Intent intentService = new Intent(this, ChatService.class);
        intentService.putExtra("user", user);
        startService(intentService);
        Intent intentAnkets = new Intent(this, AnketsActivity.class);
        intentAnkets.putExtra("user", user);
        // The finish below removes this offer screen, so going back does not return to it.
        intentAnkets.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentAnkets);
        finish();
    }

    @Override
    public void onNotPaid() {
        Toast.makeText(this, getString(R.string.vip_not_paid), Toast.LENGTH_SHORT).show();
    }
}
