/*
 * Covers the chat rooms list seen from the woman's phone. It checks partner name, last message,
 * time and unread count, the large avatar photo, opening a room, and black-listing. It also covers
 * a new like raising badges and opening from the likes tab. Accounts, likes and messages are
 * prepared through the server API before login. In the first test a second phone (Peer) logged in
 * as the man keeps his chat open and later sends a message. openRooms records the profile badge
 * view in a field that later checks read.
 */
package zendalor.com.sexsearch.rooms;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Peer;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.ankets.AnketsActivity;
import zendalor.com.sexsearch.chat.ChatActivity;
import zendalor.com.sexsearch.chat.DialogImgView;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.UploadFile;
import zendalor.com.sexsearch.network.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static zendalor.com.sexsearch.chat.Chats.match;
import static zendalor.com.sexsearch.chat.Chats.onServer;
import static zendalor.com.sexsearch.chat.Chats.sounds;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    private Phone phone = Phone.freshInstall();
    /**
     * Set by openRooms, or by a test directly once the profiles screen is up. It is read again
     * after other screens close, so it must be taken from the profiles screen itself.
     */
    private TextView profilesBadge;

    @After
    public void close() {
        phone.close();
    }

    /**
     * Logs in, waits for the profiles screen, records its badge, opens the chat button, and waits
     * until the rooms adapter has at least one row.
     */
    private RecyclerView openRooms(Accounts user) {
        phone.logIn(user);
        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        profilesBadge = phone.view(R.id.text_count_notification);
        phone.click(R.id.chat);
        RecyclerView rooms = phone.view(R.id.rooms_recycleview);
        phone.waitFor("rooms", () -> rooms.getAdapter().getItemCount() > 0);
        return rooms;
    }

    /**
     * Text of the TextView with that id inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Taps the ban icon on the row at position, checks that the confirmation question shows, and
     * confirms it. The settle calls let the dialog appear, then let its click take effect.
     */
    private void blackList(int position) {
        phone.row(R.id.rooms_recycleview, position).findViewById(R.id.image_ban_user).performClick();
        phone.settle();
        assertTrue(phone.screen().contains("Add this user to the black list?"));
        ((MaterialDialog) phone.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        phone.settle();
    }

    /**
     * Any script name other than "getLike" asks getLikeToMe, passing an empty list as the second
     * argument. The answer comes back as raw JSON text so callers can test it with contains for a
     * user id.
     */
    private static String likesOf(String script, Accounts user) {
        JsonElement answer = Accounts.call(script.equals("getLike") ? PhpClient.getApi().getLike(PhpClient.buildGetLike(user.userId))
                : PhpClient.getApi().getLikeToMe(PhpClient.buildGetLikeToMe(user.userId, new ArrayList<String>())));
        return answer.toString();
    }

    @Test
    public void roomsShowPartnerOpenChatPhotoAndBlackList() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        Accounts boris = Accounts.withProfile("Boris", "1", city);
        // A generated picture is uploaded under avatars/. The upload emits a stored name, ".jpg"
        // is appended to it, and that name is set as the man's profile photo in the shared city.
        File avatar = new File(phone.app.getCacheDir(), "boris.jpg");
        Phone.writePicture(avatar);
        UploadFile upload = new UploadFile();
        upload.setImgType("avatars/");
        String photo = upload.startUpload(avatar.getPath()).toBlocking().first() + ".jpg";
        Accounts.call(PhpClient.getApi().setAnket2(PhpClient.buildSetAnket2(boris.userId, photo, city, null)));
        // match links the two accounts and returns the room id, checked later against the chat the
        // row opens.
        String room = match(anna, boris);
        boris.writes(anna, "Hello Anna");
        boris.writes(anna, "Are you there?");
        // try-with-resources closes the second phone even if an assertion fails. Its commands log
        // it in as the man, open his rooms, wait for the woman's row and tap it, leaving his chat
        // open.
        try (Peer borisPhone = new Peer(phone)) {
            borisPhone.login(boris);
            borisPhone.send("click chat");
            borisPhone.send("wait Anna");
            borisPhone.send("tap rooms_recycleview 0 anket_name");
            RecyclerView rooms = openRooms(anna);
            // The profile badge reads 3 on arrival.
            assertEquals("3", profilesBadge.getText().toString());
            View row = phone.row(R.id.rooms_recycleview, 0);
            assertEquals("Boris", text(row, R.id.anket_name));
            // the newest of the three messages that came while Anna was away
            assertEquals("Are you there?", text(row, R.id.last_message));
            // The message argument shows the actual text when it is not two digits, a colon and
            // two digits, for example "14:05".
            assertTrue(text(row, R.id.last_time_message), text(row, R.id.last_time_message).matches("\\d\\d:\\d\\d"));
            assertEquals("3", text(row, R.id.count_new_message));
            phone.waitFor("avatar", () -> ((ImageView) row.findViewById(R.id.anket_avatar)).getDrawable() != null);

            // Tapping the avatar opens DialogImgView, tagged "dialogImgView". Its imgPath argument
            // is the full URL: Config.BASE_URL, then avatars/, then the uploaded name.
            row.findViewById(R.id.anket_avatar).performClick();
            phone.settle();
            DialogImgView large = (DialogImgView) phone.top().getFragmentManager().findFragmentByTag("dialogImgView");
            assertEquals(Config.BASE_URL + "avatars/" + photo, large.getArguments().getSerializable("imgPath"));
            phone.waitFor("large photo", () -> ((ImageView) large.getView().findViewById(R.id.img_dialog)).getDrawable() != null);
            large.dismiss();

            // Tapping the last message opens ChatActivity for the matched room. Returning from it
            // drops the row's unread count and the profile badge to 0.
            row.findViewById(R.id.last_message).performClick();
            phone.settle();
            ChatActivity chat = phone.top(ChatActivity.class);
            assertEquals(room, chat.getIntent().getStringExtra("roomId"));
            phone.waitForText("Are you there?");
            chat.onBackPressed();
            phone.settle();
            assertEquals("0", text(phone.row(R.id.rooms_recycleview, 0), R.id.count_new_message));
            assertEquals("0", profilesBadge.getText().toString());

            blackList(0);
            phone.waitFor("row dropped", () -> rooms.getAdapter().getItemCount() == 0);
            // After black-listing, the local ban list holds just his id, and the server lists no
            // like between the two in either direction.
            assertEquals(Collections.singletonList(boris.userId), Utils.readBanList());
            assertFalse(likesOf("getLike", anna).contains(boris.userId));
            assertFalse(likesOf("getLikeToMe", anna).contains(boris.userId));
            // Anna's chat has left the room: what Boris writes now does not reach her.
            sounds(phone).clearPlayed();
            borisPhone.send("type chat_input Still there?");
            borisPhone.send("click chat_send");
            // Waiting until the server has the message proves it was sent. The one-second sleep
            // and a settle then give the app time to react before the negative checks: the badge
            // stays 0 and the incoming sound was not played.
            phone.waitFor("message on the server", () -> onServer(phone.app, room).contains("Still there?"));
            Thread.sleep(1000);
            phone.settle();
            assertEquals("0", profilesBadge.getText().toString());
            assertFalse(sounds(phone).wasResourcePlayed(R.raw.incoming_message));
        }
    }

    /**
     * A user with a profile whose id holds the other user's id.
     */
    private static Accounts idAround(Accounts other, String name, String sex, String city) {
        // Prefixing "1" gives an id that contains the other user's id; for example, "57" becomes
        // "157". The account is registered and given a profile through the API, then wrapped by
        // calling the three-string Accounts constructor by reflection.
        String userId = "1" + other.userId;
        Accounts.call(PhpClient.getApi().userRegistration(PhpClient.buildUserRegistration(userId, Accounts.PASSWORD, name, sex, "token", "7")));
        Accounts.call(PhpClient.getApi().setAnket2(PhpClient.buildSetAnket2(userId, "none.jpg", city, null)));
        return ReflectionHelpers.callConstructor(Accounts.class, from(String.class, userId), from(String.class, name), from(String.class, sex));
    }

    @Test
    public void afterBlackListTheOtherRowOpensItsOwnRoom() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        // The man's id contains the woman's, so the rows and the ban list must be told apart by
        // whole ids.
        Accounts boris = idAround(anna, "Boris", "1", city);
        Accounts carl = Accounts.withProfile("Carl", "1", city);
        match(anna, boris);
        boris.writes(anna, "Boris here");
        String carlRoom = match(anna, carl);
        carl.writes(anna, "Carl here");
        // Adds a photo message from Carl after his text. It is his message JSON with a photoPath
        // under Config.CHAT_FILES_URL's photos/, stored in his room.
        String photo = new JSONObject(carl.message("[photo message]")).put("photoPath", Config.CHAT_FILES_URL + "photos/none.jpg").toString();
        Accounts.call(PhpClient.getApi().setMessage2(PhpClient.buildSetMessage2(carlRoom, carl.userId, photo, "1")));
        RecyclerView rooms = openRooms(anna);
        phone.waitFor("two rooms", () -> rooms.getAdapter().getItemCount() == 2);
        // Boris's row is first, which is checked so that blackList(0) removes him and not Carl.
        assertEquals("Boris", text(phone.row(R.id.rooms_recycleview, 0), R.id.anket_name));
        blackList(0);
        phone.waitFor("row dropped", () -> rooms.getAdapter().getItemCount() == 1);
        // Only his id is banned, even though it contains the woman's.
        assertEquals(Collections.singletonList(boris.userId), Utils.readBanList());
        // Carl's row, which may reuse Boris's, shows no text or time for his photo.
        assertEquals("", text(phone.row(R.id.rooms_recycleview, 0), R.id.last_message) + text(phone.row(R.id.rooms_recycleview, 0), R.id.last_time_message));
        // The remaining row must open Carl's own room, not the room of the row it took the place
        // of.
        phone.row(R.id.rooms_recycleview, 0).findViewById(R.id.last_message).performClick();
        phone.settle();
        assertEquals(carlRoom, phone.top(ChatActivity.class).getIntent().getStringExtra("roomId"));
        phone.waitForText("Carl here");
    }

    @Test
    public void newLikeRaisesBadgesAndOpensFromLikesTab() throws Exception {
        String city = "1_" + System.nanoTime();
        Accounts anna = Accounts.withProfile("Anna", "0", city);
        Accounts.withProfile("Boris", "1", city);
        Accounts carl = Accounts.withProfile("Carl", "1", city);
        phone.logIn(anna);
        phone.waitFor("profiles", () -> phone.top() instanceof AnketsActivity);
        profilesBadge = phone.view(R.id.text_count_notification);
        assertEquals("0", profilesBadge.getText().toString());
        carl.likes(anna);
        // ChatService asks every 15 seconds
        phone.waitFor("badge", () -> profilesBadge.getText().toString().equals("1"));
        // The like also plays the incoming-message sound.
        assertTrue(sounds(phone).wasResourcePlayed(R.raw.incoming_message));

        phone.click(R.id.chat);
        TextView roomsBadge = phone.view(R.id.count_new_incoming_like);
        // On the rooms screen the likes badge is visible with count 1, and opening the likes tab
        // hides it.
        assertEquals(View.VISIBLE, roomsBadge.getVisibility());
        assertEquals("1", roomsBadge.getText().toString());
        phone.click(R.id.open_likeToMe);
        assertEquals(View.INVISIBLE, roomsBadge.getVisibility());
        RecyclerView likes = phone.view(R.id.likes_recycleview);
        phone.waitFor("likes", () -> likes.getAdapter().getItemCount() == 1);
        View row = phone.row(R.id.likes_recycleview, 0);
        assertEquals("Carl", text(row, R.id.like_name));
        // Tapping the like opens the profiles screen on Carl's profile.
        row.performClick();
        phone.settle();
        phone.top(AnketsActivity.class);
        ViewPager pager = phone.view(R.id.pager);
        // Boris, then Carl
        phone.waitFor("Carl's profile", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
    }
}
