/*
 * Runs the app as a second phone controlled by text commands on standard input, and answers each
 * command with one prefixed line on standard output. It starts a freshly installed phone and
 * announces "ready". It then loops: while no command is waiting, it lets the app's pending work
 * run, and each command is run by execute, whose result or exception becomes the reply. The loop
 * ends on "quit", which closes the phone.
 */
package zendalor.com.sexsearch;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.start.StartActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * The other user's phone: the whole app under Robolectric in a process of its own (the app has
 * one event bus a process), driven by {@link Peer} over standard input and output. Surefire runs
 * it only when Peer starts it. Its user has bought VIP.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = PaidBilling.class)
public class PeerPhone {
    private Phone phone;

    @Test
    public void run() throws Exception {
        // The phone is built before "ready" is printed, so the driving side sends nothing until
        // the phone exists.
        phone = Phone.freshInstall();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println(Peer.PREFIX + "ready");
        while (true) {
            if (!in.ready()) {
                phone.settle();
                // While no input is waiting, the app keeps settling every 20 ms, so its queued
                // work runs on between commands.
                Thread.sleep(20);
                continue;
            }
            // Splits only at the first space, so "type message_text hi there" gives "type" and
            // "message_text hi there".
            String[] command = in.readLine().split(" ", 2);
            if (command[0].equals("quit")) break;
            String reply;
            try {
                reply = execute(command[0], command.length > 1 ? command[1] : "");
            } catch (Throwable e) {
                // A thrown error becomes an "error" reply instead of ending the loop.
                reply = "error " + e;
            }
            // Each reply must fit on one line, so line breaks become " | ".
            System.out.println(Peer.PREFIX + reply.replace("\n", " | "));
        }
        phone.close();
    }

    private String execute(String command, String argument) throws Exception {
        String[] words = argument.split(" ", 2);
        switch (command) {
            case "login":
                new File(Config.DIRECTORY).mkdirs();
                // The command's JSON is written as user_info.txt, so the login on the start screen
                // finds an existing user.
                Files.write(new File(Config.DIRECTORY, "user_info.txt").toPath(), argument.getBytes("UTF-8"));
                phone.launch(StartActivity.class, null);
                phone.click(R.id.buttonStartLogin);
                phone.click(R.id.button_login);
                // Returns only once the top activity is the profiles screen.
                phone.waitFor("profiles", () -> phone.top().getClass().getSimpleName().equals("AnketsActivity"));
                return "ok";
            case "click":
                phone.click(id(argument));
                return "ok";
            case "type":
                phone.type(id(words[0]), words[1]);
                return "ok";
            case "tap":
                // waits for the row, then taps one of its views, e.g. "tap chat_recycleview 2 message_photo", if that view shows
                String[] tap = argument.split(" ");
                // Row indexes start at 0, so index 2 waits until the adapter counts at least three
                // items.
                phone.waitFor("row " + tap[1], () -> ((RecyclerView) phone.view(id(tap[0]))).getAdapter().getItemCount() > Integer.parseInt(tap[1]));
                View target = phone.row(id(tap[0]), Integer.parseInt(tap[1])).findViewById(id(tap[2]));
                if (target.getVisibility() != View.VISIBLE) return "error " + tap[2] + " not shown";
                target.performClick();
                phone.settle();
                return "ok";
            case "yes":
                ((MaterialDialog) phone.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
                phone.settle();
                return "ok";
            case "wait":
                phone.waitForText(argument);
                return "ok";
            case "screen":
                return phone.top().getClass().getSimpleName() + "\n" + phone.screen();
            case "file":
                return new String(Files.readAllBytes(new File(Config.DIRECTORY, argument).toPath()), "UTF-8");
            default:
                return "error unknown command";
        }
    }

    private int id(String name) {
        // Looks up the id resource by name; an unknown name gives 0.
        return phone.app.getResources().getIdentifier(name, "id", phone.app.getPackageName());
    }
}
