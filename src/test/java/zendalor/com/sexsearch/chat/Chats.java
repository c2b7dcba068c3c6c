package zendalor.com.sexsearch.chat;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonElement;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.rooms.fragments.rooms.RoomsModelImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the chat tests share: a mutual like with its room, messages on the server, rows of a list,
 * a picture, the network of the phone and the sounds of ChatService.
 */
public class Chats {

    /**
     * Both like each other and the room holds the admin message, as after a mutual like in the
     * app (ChatModelImpl.sendMessage with no message). Returns the room id.
     */
    public static String match(Accounts a, Accounts b) {
        a.likes(b);
        b.likes(a);
        String room = Utils.generedRoomId(a.userId, b.userId);
        Accounts.call(PhpClient.getApi().setMessage2(PhpClient.buildSetMessage2(room, "admin", "[admin message]", "0")));
        return room;
    }

    /**
     * The texts of the room's messages on the server, oldest first, read by the app's own parser.
     */
    public static List<String> onServer(Context context, String room) {
        JsonElement answer = Accounts.call(PhpClient.getApi().getMessagesByUserId2(
                PhpClient.buildGetMessagesByUserId2(Collections.singletonList(room), "-1", "1")));
        List<String> texts = new ArrayList<>();
        for (JsonElement message : answer.getAsJsonObject().get("data").getAsJsonArray()) {
            Message parsed = RoomsModelImpl.parseMessage(message.getAsJsonObject().get("chatMessage").getAsString(), "", context);
            texts.add(0, parsed instanceof TextMessage ? ((TextMessage) parsed).getContent() : ((PhotoMessage) parsed).getPath());
        }
        return texts;
    }

    /**
     * The phone loses or finds its network: the system says so, and meanwhile the app's requests
     * fail as they would without one.
     */
    public static void network(Phone phone, boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        Accounts.useApi(on ? null : "http://127.0.0.1:9/");
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.settle();
    }

    public static ShadowSoundPool sounds(Phone phone) {
        SoundPool pool = ReflectionHelpers.getField(phone.service(ChatService.class, true), "spPlayer");
        return shadowOf(pool);
    }
}
