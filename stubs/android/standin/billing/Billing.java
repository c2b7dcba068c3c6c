/*
 * Stand-in for the app store's billing service, which no host here gives. It is not a billing
 * client: every answer is "not paid", so VIP can't be had through it.
 */
package standin.billing;

import android.app.Activity;
import android.content.Context;

public class Billing {

    public interface OnPurchase {
        void onPurchased();

        void onNotPaid();
    }

    /**
     * Whether this install has bought VIP.
     */
    public static boolean isVip(Context context) {
        return false;
    }

    public static void buyVip(Activity activity, OnPurchase onPurchase) {
        onPurchase.onNotPaid();
    }
}
