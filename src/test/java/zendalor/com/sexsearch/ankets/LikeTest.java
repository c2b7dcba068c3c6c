/*
 * Tests the like button on the profiles pager. A like reaches the server, and the button's state
 * stays tied to the profile while the user flips. A like back to someone who already liked this
 * user opens a chat room on both phones. Boris's app is a Peer, driven by text commands such as
 * "wait", "screen" and "click".
 */
package zendalor.com.sexsearch.ankets;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Peer;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.network.PhpClient;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LikeTest {
    private Phone phone = Phone.freshInstall();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void likeIsSentAndShownForThatProfile() {
        String city = "1_" + System.nanoTime();
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        Accounts.withProfile("Carl", "1", city);
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        phone.logIn(anna);
        phone.waitForText("Boris");
        // The first page is Boris's, so the like goes to him.
        phone.click(R.id.send_like);
        phone.waitForText("Like sent");
        assertEquals(View.INVISIBLE, phone.view(R.id.send_like).getVisibility());
        // The server is asked for Boris's likes; Anna's id must appear as anketForUser.
        String likesToBoris = Accounts.call(PhpClient.getApi().getLikeToMe(
                PhpClient.buildGetLikeToMe(boris.userId, new ArrayList<String>()))).toString();
        assertTrue(likesToBoris, likesToBoris.contains("\"anketForUser\":\"" + anna.userId + "\""));

        // Carl, not yet liked, shows the button; flipping back to Boris shows the success label in
        // its place.
        Pages.flipTo(phone, 1);
        assertEquals(View.VISIBLE, phone.view(R.id.send_like).getVisibility());
        assertEquals("I like", ((TextView) phone.view(R.id.send_like)).getText().toString());
        Pages.flipTo(phone, 0);
        assertEquals(View.VISIBLE, phone.view(R.id.send_like_succes).getVisibility());
        assertEquals(View.INVISIBLE, phone.view(R.id.send_like).getVisibility());
    }

    @Test
    public void likeBackOpensRoomOnBothPhones() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        // Boris likes Anna before either logs in, so Anna's like below makes the like mutual.
        boris.likes(anna);
        try (Peer borisPhone = new Peer(phone)) {
            borisPhone.login(boris);
            // Boris's app must be showing Anna before her like is sent.
            borisPhone.send("wait Anna");
            phone.logIn(anna);
            phone.waitForText("Boris");
            phone.click(R.id.send_like);
            phone.waitForText("Like sent");
            // Boris's app gets the mutual like (its button) and the room's first message (its badge).
            borisPhone.send("wait Write a message");
            String profiles = borisPhone.send("screen");
            // The screen answer is the top activity's name followed by its texts joined by " | ";
            // the "1" is the badge.
            assertTrue(profiles, profiles.startsWith("AnketsActivity | Settings | Chats | 1 | Report | Anna"));
            borisPhone.send("click send_like");
            borisPhone.send("wait You like each other");
            String chat = borisPhone.send("screen");
            assertTrue(chat, chat.startsWith("ChatActivity | Anna | You like each other! Say hello"));
        }
    }
}
