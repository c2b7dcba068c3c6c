package zendalor.com.sexsearch;

import android.app.Activity;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.billing.Billing;

/**
 * Test code only: the billing stand-in as a store where buying works. VIP is bought unless a
 * test sets vip to false; buying then succeeds.
 */
@Implements(className = "standin.billing.Billing", isInAndroidSdk = false)
public class PaidBilling {
    public static boolean vip = true;

    @Implementation
    protected static boolean isVip(Context context) {
        return vip;
    }

    @Implementation
    protected static void buyVip(Activity activity, Billing.OnPurchase onPurchase) {
        vip = true;
        onPurchase.onPurchased();
    }
}
