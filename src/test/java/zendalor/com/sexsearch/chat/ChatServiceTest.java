/*
 * Robolectric tests of the chat service's background work: unread counts and sounds for messages
 * to a room that is not open, and failing and resending while the phone is offline. A Peer logged
 * in as Boris is steered with command strings; write and openChatWithAnna bundle the usual ones.
 * Chats.network switches the phone's connectivity and the app's API address together. close
 * restores the API address after closing the phone.
 */
package zendalor.com.sexsearch.chat;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Peer;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.rooms.RoomsActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zendalor.com.sexsearch.chat.Chats.match;
import static zendalor.com.sexsearch.chat.Chats.network;
import static zendalor.com.sexsearch.chat.Chats.onServer;
import static zendalor.com.sexsearch.chat.Chats.sounds;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {
    /**
     * A new instance per test method gives each test a freshly installed phone.
     */
    private Phone phone = Phone.freshInstall();

    @After
    public void close() {
        // Runs after every test, so a test that ends offline cannot leave the next one offline.
        phone.close();
        // the app's requests work again in the next test, whatever happened in this one
        Accounts.useApi(null);
    }

    /**
     * Types into the peer's input before sending; the text must be in the field when send is
     * clicked.
     */
    private static void write(Peer peer, String text) throws Exception {
        peer.send("type chat_input " + text);
        peer.send("click chat_send");
    }

    /**
     * Row 0 is Anna's room because Boris is matched with no one else.
     */
    private static void openChatWithAnna(Peer peer) throws Exception {
        peer.send("click chat");
        peer.send("wait Anna");
        peer.send("tap rooms_recycleview 0 anket_name");
    }

    @Test
    public void messageForClosedRoomIsCountedKeptAndSoundFollowsSettings() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        match(anna, boris);
        try (Peer borisPhone = new Peer(phone)) {
            borisPhone.login(boris);
            phone.logIn(anna);
            phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
            // Anna starts the app and logs in again while the chat service runs: one connection
            // stays.
            phone.logIn(anna);
            phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
            TextView badge = phone.view(R.id.text_count_notification);
            // "1" is the admin message of the single room.
            assertEquals("1", badge.getText().toString());
            openChatWithAnna(borisPhone);
            write(borisPhone, "Are you there?");
            phone.waitFor("badge", () -> badge.getText().toString().equals("2"));
            // Waits for a possible duplicate delivery before checking again that the badge stays
            // at "2".
            Thread.sleep(1000);
            phone.settle();
            assertEquals("2", badge.getText().toString());
            // With default settings the incoming sound plays.
            assertTrue(sounds(phone).wasResourcePlayed(R.raw.incoming_message));

            phone.click(R.id.settings);
            phone.click(R.id.volume_off);
            phone.top().onBackPressed();
            phone.settle();
            // Earlier plays are cleared so the next check only sees sounds played after the volume
            // was turned off.
            sounds(phone).clearPlayed();
            write(borisPhone, "Hello?");
            phone.waitFor("badge", () -> badge.getText().toString().equals("3"));
            // The badge still counts to "3" while the sound stays silent.
            assertFalse(sounds(phone).wasResourcePlayed(R.raw.incoming_message));

            phone.click(R.id.chat);
            phone.top(RoomsActivity.class);
            phone.waitForText("Hello?");
            // The room row shows the same three unread messages as the badge.
            assertEquals("3", ((TextView) phone.row(R.id.rooms_recycleview, 0).findViewById(R.id.count_new_message)).getText().toString());
        }
    }

    @Test
    public void offlineMessageFailsAndIsSentAgainOnReconnect() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        String room = match(anna, boris);
        try (Peer borisPhone = new Peer(phone)) {
            borisPhone.login(boris);
            phone.logIn(anna);
            phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
            phone.click(R.id.chat);
            phone.waitForText("Boris");
            phone.row(R.id.rooms_recycleview, 0).findViewById(R.id.anket_name).performClick();
            phone.settle();
            ChatActivity chat = phone.top(ChatActivity.class);
            openChatWithAnna(borisPhone);

            // Offline the send fails and the row shows "not sent".
            network(phone, false);
            phone.type(R.id.chat_input, "Sent offline");
            phone.click(R.id.chat_send);
            phone.waitForText("not sent");
            // The chat is disconnected: what Boris writes meanwhile does not come.
            write(borisPhone, "Lost while away");
            Thread.sleep(1000);
            phone.settle();
            assertFalse(phone.screen().contains("Lost while away"));

            network(phone, true);
            borisPhone.send("wait Sent offline");
            // split with -1 gives one more piece than there are matches, so 2 means "Sent offline"
            // arrived exactly once.
            assertEquals(2, borisPhone.send("screen").split("Sent offline", -1).length);
            phone.waitFor("sent again", () -> !phone.screen().contains("not sent"));
            // The offline message reaches the server only after reconnecting, so it comes after
            // what Boris wrote meanwhile.
            assertEquals(Arrays.asList("You like each other! Say hello", "Lost while away", "Sent offline"), onServer(phone.app, room));
            write(borisPhone, "Back again");
            phone.waitForText("Back again");
            // Three rows: greeting, "Sent offline" and "Back again"; the message written while
            // offline is not added to the open chat.
            assertEquals(3, ((RecyclerView) phone.view(R.id.chat_recycleview)).getAdapter().getItemCount());
            assertEquals(chat, phone.top());
        }
        // The stopped service no longer listens for the network.
        phone.close();
        // After the service stops, none of the app's registered receivers may be a
        // NetworkStateReceiver.
        for (ShadowApplication.Wrapper receiver : shadowOf(phone.app).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver() instanceof NetworkStateReceiver);
        }
    }
}
