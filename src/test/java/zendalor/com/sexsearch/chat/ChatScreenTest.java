/*
 * Robolectric tests that drive the chat screen on a fresh install while a Peer logged in as
 * another account is steered by command strings such as "click chat" or "wait Hello Anna". Each
 * test builds profiles in a city string made unique by System.nanoTime, matches them through
 * Chats.match and logs Anna in on the local phone. openChatFromRooms opens a room the way a user
 * would, and state reads a row's delivery mark. Results are checked both on screen and on the
 * server through Chats.onServer.
 */
package zendalor.com.sexsearch.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Peer;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.network.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zendalor.com.sexsearch.chat.Chats.match;
import static zendalor.com.sexsearch.chat.Chats.onServer;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    /**
     * JUnit makes a new test instance for every test method, so each test gets its own freshly
     * installed phone.
     */
    private Phone phone = Phone.freshInstall();

    /**
     * Runs after every test, including failed ones, so the phone is always closed.
     */
    @After
    public void close() {
        phone.close();
    }

    /**
     * Waits for the profiles screen, which shows that login finished, then opens the rooms list,
     * taps the name in the given row and returns the chat that is now on top.
     */
    private ChatActivity openChatFromRooms(int row) {
        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        phone.click(R.id.chat);
        // For row 0 at least one room must be loaded before the row is touched.
        phone.waitFor("rooms", () -> ((RecyclerView) phone.view(R.id.rooms_recycleview)).getAdapter().getItemCount() > row);
        phone.row(R.id.rooms_recycleview, row).findViewById(R.id.anket_name).performClick();
        phone.settle();
        return phone.top(ChatActivity.class);
    }

    /**
     * Reads the delivery mark ("sent", "read") under a chat row. Row 0 is the match greeting, so
     * with one incoming message Anna's first own message is row 2.
     */
    private String state(int index) {
        return ((TextView) phone.row(R.id.chat_recycleview, index).findViewById(R.id.message_state)).getText().toString();
    }

    @Test
    public void textPhotoTypingAndReadReachTheOtherPhone() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        // The room starts with the admin message, so server and list indexes are greeting 0,
        // "Hello Anna" 1, "Hi Boris" 2, photo 3.
        String room = match(anna, boris);
        boris.writes(anna, "Hello Anna");
        // try-with-resources closes Boris's peer even when an assertion fails.
        try (Peer borisPhone = new Peer(phone)) {
            borisPhone.login(boris);
            phone.logIn(anna);
            ChatActivity chat = openChatFromRooms(0);
            phone.waitForText("Hello Anna");
            borisPhone.send("click chat");
            borisPhone.send("wait Anna");
            borisPhone.send("tap rooms_recycleview 0 anket_name");
            borisPhone.send("wait Hello Anna");

            // Typing without sending must show "typing…" on Boris's side; after sending, the next
            // lines check that the indicator is gone.
            phone.type(R.id.chat_input, "Hi Boris");
            borisPhone.send("wait typing…");
            phone.click(R.id.chat_send);
            borisPhone.send("wait Hi Boris");
            assertFalse(borisPhone.send("screen").contains("typing…"));
            // Boris has the room open, so Anna's message is read.
            phone.waitFor("read mark", () -> state(2).equals("read"));
            // Server order is oldest first, and the admin message comes back parsed as the
            // greeting text.
            assertEquals(Arrays.asList("You like each other! Say hello", "Hello Anna", "Hi Boris"), onServer(phone.app, room));

            phone.click(R.id.chat_add_photo);
            // The cropped file is kept to compare byte for byte with what the server serves at the
            // photo's URL.
            File cropped = phone.pickAndCropPicture();
            phone.waitFor("photo sent", () -> state(3).equals("read"));
            // Index 3 follows the greeting, "Hello Anna" and "Hi Boris".
            PhotoMessage photo = (PhotoMessage) chat.getAllMessageFromChat().get(3);
            assertTrue(photo.getPath(), photo.getPath().startsWith(Config.CHAT_FILES_URL + "photos/"));
            try (InputStream uploaded = new URL(photo.getPath()).openStream()) {
                assertArrayEquals(Files.readAllBytes(cropped.toPath()), uploaded.readAllBytes());
            }
            assertEquals(photo.getPath(), onServer(phone.app, room).get(3));
            borisPhone.send("tap chat_recycleview 3 message_photo");

            // The click waits until the thumbnail has a drawable, and the enlarged dialog is then
            // found by its tag and must carry the same path under "imgPath".
            View photoView = phone.row(R.id.chat_recycleview, 3).findViewById(R.id.message_photo);
            phone.waitFor("photo shown", () -> ((ImageView) photoView).getDrawable() != null);
            photoView.performClick();
            phone.settle();
            DialogImgView large = (DialogImgView) chat.getFragmentManager().findFragmentByTag("dialogImgView");
            assertEquals(photo.getPath(), large.getArguments().getSerializable("imgPath"));
            phone.waitFor("large photo", () -> ((ImageView) large.getView().findViewById(R.id.img_dialog)).getDrawable() != null);
            large.dismiss();

            // The chat opened again from Boris's profile; then the system destroys the first one.
            phone.click(R.id.chat_partner_name);
            // The partner's profile is open once its write-message text shows; its like button
            // opens a second ChatActivity on top of the first.
            phone.waitForText(phone.app.getString(R.string.write_message));
            phone.click(R.id.send_like);
            ChatActivity second = phone.top(ChatActivity.class);
            // Finishing the first chat must leave the second one receiving: Boris's next message
            // still appears and the second chat stays on top.
            chat.finish();
            phone.settle();
            borisPhone.send("type chat_input Still here");
            borisPhone.send("click chat_send");
            phone.waitForText("Still here");
            assertEquals(second, phone.top());
        }
    }

    @Test
    public void olderPagesOnScrollingUp() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        String room = match(anna, boris);
        // Twelve messages plus the admin message make 13 in the room.
        for (int i = 1; i <= 12; i++) boris.writes(anna, "message " + i);
        phone.logIn(anna);
        ChatActivity chat = openChatFromRooms(0);
        // The server sends ten a page, the newest first; the chat shows them oldest first.
        phone.waitFor("first page", () -> chat.getAllMessageFromChat().size() == 10);
        assertEquals("message 3", ((TextMessage) chat.getAllMessageFromChat().get(0)).getContent());
        assertEquals("message 12", ((TextMessage) chat.getAllMessageFromChat().get(9)).getContent());
        ((RecyclerView) phone.view(R.id.chat_recycleview)).scrollBy(0, -100000);
        // The older page adds the remaining three (greeting, "message 1", "message 2"): 13 in all,
        // greeting at 0, "message 2" at 2, "message 3" moved to 3.
        phone.waitFor("older page", () -> chat.getAllMessageFromChat().size() == 13);
        assertEquals("You like each other! Say hello", ((TextMessage) chat.getAllMessageFromChat().get(0)).getContent());
        assertEquals("message 2", ((TextMessage) chat.getAllMessageFromChat().get(2)).getContent());
        assertEquals("message 3", ((TextMessage) chat.getAllMessageFromChat().get(3)).getContent());

        // Without the clock offset saved at login the message goes out with the phone's time.
        new File(Config.DIRECTORY, "deltaTime.txt").delete();
        phone.type(R.id.chat_input, "Hi Boris");
        phone.click(R.id.chat_send);
        // The message must still reach the server with the offset file gone.
        phone.waitFor("sent", () -> onServer(phone.app, room).contains("Hi Boris"));
    }

    @Test
    public void anotherRoomNeitherReadsThisChatNorCountsTwice() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        Accounts carl = Accounts.withProfile("Carl", "1", city);
        match(anna, boris);
        match(anna, carl);
        try (Peer carlPhone = new Peer(phone)) {
            carlPhone.login(carl);
            phone.logIn(anna);
            // The profile card's text shows that Anna's profiles screen is ready before the badge
            // is read.
            phone.waitForText("Write a message");
            TextView badge = phone.view(R.id.text_count_notification);
            // the admin messages of the two rooms
            assertEquals("2", badge.getText().toString());
            phone.click(R.id.send_like);
            // Anna's like opens the chat with Boris.
            phone.top(ChatActivity.class);
            phone.waitForText("Boris");
            phone.type(R.id.chat_input, "Hi Boris");
            phone.click(R.id.chat_send);
            // Row 1 follows the greeting; it stays "sent" because Boris has no phone open.
            phone.waitFor("sent", () -> state(1).equals("sent"));

            // Carl opens his room with Anna and writes there.
            carlPhone.send("click chat");
            carlPhone.send("wait Anna");
            carlPhone.send("tap rooms_recycleview 0 anket_name");
            carlPhone.send("type chat_input Hi Anna");
            carlPhone.send("click chat_send");
            phone.waitFor("notification", () -> !badge.getText().toString().equals("2"));
            // The pause gives a second count of Carl's message time to arrive, so "3" shows it was
            // counted once. Anna's message must still be "sent", not marked read by Carl's room,
            // and Carl's text must not appear in this chat.
            Thread.sleep(1000);
            phone.settle();
            assertEquals("3", badge.getText().toString());
            assertEquals("sent", state(1));
            assertFalse(phone.screen().contains("Hi Anna"));
        }
    }
}
