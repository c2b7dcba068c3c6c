package zendalor.com.sexsearch.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import zendalor.com.sexsearch.Accounts;
import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.network.IPhpApi;
import zendalor.com.sexsearch.network.PhpClient;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.rooms.fragments.rooms.RoomsModelImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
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
     * A text message on the server, stored as the app stores one it sends.
     */
    public static void say(String room, Accounts from, String text) throws Exception {
        JSONObject json = new JSONObject();
        json.put("sendingTime", System.currentTimeMillis() / 1000);
        json.put("messageText", text);
        json.put("senderId", from.userId);
        Accounts.call(PhpClient.getApi().setMessage2(PhpClient.buildSetMessage2(room, from.userId, json.toString(), "0")));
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
     * The row at that position of a list on the screen.
     */
    public static View row(Phone phone, int list, int index) {
        RecyclerView view = phone.view(list);
        view.measure(0, 0);
        view.layout(0, 0, 1000, 2000);
        return view.findViewHolderForAdapterPosition(index).itemView;
    }

    public static void jpeg(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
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
        IPhpApi offline = (IPhpApi) Proxy.newProxyInstance(IPhpApi.class.getClassLoader(), new Class<?>[]{IPhpApi.class},
                (proxy, method, args) -> rx.Observable.error(new IOException("no network")));
        ReflectionHelpers.setStaticField(PhpClient.class, "API", on ? null : offline);
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.settle();
    }

    public static ShadowSoundPool sounds(Phone phone) {
        SoundPool pool = ReflectionHelpers.getField(phone.service(ChatService.class, true), "spPlayer");
        return shadowOf(pool);
    }
}
