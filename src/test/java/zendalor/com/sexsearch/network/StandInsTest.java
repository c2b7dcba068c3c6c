package zendalor.com.sexsearch.network;

import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForAnkets;
import zendalor.com.sexsearch.eventbus.EventForService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StandInsTest {
    private final Phone phone = Phone.freshInstall();
    private final List<String> online = new ArrayList<>();

    @After
    public void close() {
        BusProvider.getInstance().unregister(this);
        phone.close();
    }

    @Subscribe
    public void onEventForAnkets(EventForAnkets event) {
        if (event.type.equals("chatCheckOnlineSucces")) online.addAll(event.getUserIdsOnline());
    }

    /**
     * The login runs through PhpClient against the API stand-in; the online check goes through
     * ChatService's socket to the chat stand-in, which knows this user's socket.
     */
    @Test
    public void appReachesApiAndChatStandIns() {
        Accounts anna = Accounts.withProfile("Anna", "0", "1_" + System.nanoTime());
        phone.logIn(anna);
        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        // The profiles screen shows none only once the chat stand-in has answered its own check.
        phone.waitForText(phone.app.getString(R.string.no_active_user));
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(new EventForService("chatCheckOnline", Arrays.asList(anna.userId, "1.000001")));
        phone.waitFor("online check", () -> online.equals(Collections.singletonList(anna.userId)));
    }
}
