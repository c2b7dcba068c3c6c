/*
 * Logs a fresh account in and checks where the buy button and the store's answer lead. Without a
 * shadow, the purchase reports not paid, so the account stays on InUpActivity with a toast and no
 * chat service. With PaidBilling installed through @Config, its static vip flag decides the route:
 * false means the paywall first and then profiles after buying, and true means straight to
 * profiles.
 */
package zendalor.com.sexsearch.vip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.PaidBilling;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.chat.ChatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InUpActivityTest {
    private final Phone phone = Phone.freshInstall();
    /**
     * The nanoTime suffix gives each test's account a third argument that differs from earlier
     * tests'.
     */
    private final Accounts boris = Accounts.withProfile("Boris", "1", "1_" + System.nanoTime());

    @After
    public void close() {
        phone.close();
        // PaidBilling.vip is static and outlives the test, so it is set back to true here after
        // purchaseGoesOnToProfilesAsVip sets it false.
        PaidBilling.vip = true;
    }

    @Test
    public void unpaidStaysOnOfferAndIsTold() {
        phone.logIn(boris);
        phone.waitFor("paywall", () -> phone.top() instanceof InUpActivity);
        phone.click(R.id.buy_vip);
        assertEquals(phone.app.getString(R.string.vip_not_paid), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof InUpActivity);
        assertNull(phone.service(ChatService.class, false));
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void purchaseGoesOnToProfilesAsVip() {
        PaidBilling.vip = false;
        phone.logIn(boris);
        phone.waitFor("paywall", () -> phone.top() instanceof InUpActivity);
        phone.click(R.id.buy_vip);
        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        // The User passed to the profiles screen must already carry VIP after the purchase.
        assertTrue(((User) phone.top().getIntent().getSerializableExtra("user")).isVip());
        phone.service(ChatService.class, true);
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void vipFromStoreLogsManInStraightToProfiles() {
        phone.logIn(boris);
        // vip is true here, as close() leaves it, so login must skip the paywall.
        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
    }
}
