/*
 * Checks that the chat icon's badge adds one for each unread message and each new like. It counts
 * a message Boris left before Anna logged in, then Carl's like, then a message Boris sends live
 * over a socket.io connection to the chat server. After each event the test reads the badge text
 * through Phone.waitFor, which settles the app between reads.
 */
package zendalor.com.sexsearch.ankets;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.socket.client.IO;
import io.socket.client.Socket;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
    private Phone phone = Phone.freshInstall();
    /**
     * Plays Boris's app on the chat server; it stays null unless the test gets as far as
     * connecting it.
     */
    private Socket borisApp;

    @After
    public void close() {
        if (borisApp != null) borisApp.disconnect();
        phone.close();
    }

    @Test
    public void chatIconCountsUnreadMessagesAndNewLikes() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        Accounts carl = Accounts.withProfile("Carl", "1", city);
        // The room is derived from both user ids; it is used to join the room and to post in it.
        String room = Utils.generedRoomId(anna.userId, boris.userId);
        // Boris wrote to Anna while she was away, as his app stores a message.
        boris.writes(anna, "Hello");
        phone.logIn(anna);
        phone.waitForText("Boris");
        // The message Boris stored earlier gives 1, and Carl's like then raises it to 2.
        waitForBadge("1");
        carl.likes(anna);
        waitForBadge("2");
        // Boris writes again, as his app sends a message through the chat server.
        borisApp = IO.socket(Config.CHAT_URL).connect();
        // Order matters here: the user id is registered, then the room is joined, and only then is
        // the message posted.
        borisApp.emit("adduser", boris.userId);
        borisApp.emit("joinRoom", room);
        borisApp.emit("room message", room, Utils.base64EncodeWithRandomString(boris.message("Are you there?")));
        waitForBadge("3");
    }

    private void waitForBadge(String count) {
        // The view is looked up once; the condition rereads its text on every round of waitFor.
        TextView badge = phone.view(R.id.text_count_notification);
        phone.waitFor("badge " + count, () -> badge.getText().toString().equals(count));
    }
}
