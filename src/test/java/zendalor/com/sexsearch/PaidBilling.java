package zendalor.com.sexsearch;

import android.app.Activity;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.billing.Billing;

/**
 * Test code only: makes the billing stand-in answer "paid", as the store would after a purchase.
 */
@Implements(className = "standin.billing.Billing", isInAndroidSdk = false)
public class PaidBilling {
    @Implementation
    protected static boolean isVip(Context context) {
        return true;
    }

    @Implementation
    protected static void buyVip(Activity activity, Billing.OnPurchase onPurchase) {
        onPurchase.onPurchased();
    }
}
