package zendalor.com.sexsearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other user's phone as seen from a test: starts {@link PeerPhone} in a process of its own,
 * sends it commands and returns its replies. A reply that starts with "error" fails the test.
 */
public class Peer implements AutoCloseable {
    static final String PREFIX = "PEER> ";
    private final Process process;
    private final PrintWriter commands;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    private final Phone phone;

    /**
     * phone: this test's own phone, which goes on working while the other phone answers.
     */
    public Peer(Phone phone) throws Exception {
        this.phone = phone;
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("--add-opens=java.base/java.io=ALL-UNNAMED");
        for (String property : new String[]{"robolectric.usePreinstrumentedJars", "maven.repo.local",
                "sexsearch.api", "sexsearch.chat", "sexsearch.chatFiles"}) {
            command.add("-D" + property + "=" + System.getProperty(property, "false"));
        }
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add("org.junit.runner.JUnitCore");
        command.add(PeerPhone.class.getName());
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        commands = new PrintWriter(process.getOutputStream(), true);
        // Its output is read all the time, or the other phone would stop when the pipe is full.
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = output.readLine()) != null; ) {
                    if (line.contains(PREFIX)) replies.add(line.substring(line.indexOf(PREFIX) + PREFIX.length()));
                }
            } catch (Exception ignored) {
            }
            replies.add("error the other phone stopped");
        });
        reader.setDaemon(true);
        reader.start();
        replies.take();
    }

    /**
     * Logs that user in on the other phone, as the app does when user_info.txt is there.
     */
    public void login(Accounts user) throws Exception {
        send("login {\"data\":{\"userId\":\"" + user.userId + "\",\"name\":\"" + user.name + "\",\"password\":\""
                + Accounts.PASSWORD + "\",\"sex\":\"" + user.sex + "\"}}");
    }

    public String send(String command) throws Exception {
        commands.println(command);
        String reply;
        while ((reply = replies.poll(30, TimeUnit.MILLISECONDS)) == null) phone.settle();
        if (reply.startsWith("error")) throw new AssertionError("other phone, " + command + ": " + reply);
        return reply;
    }

    @Override
    public void close() throws Exception {
        commands.println("quit");
        process.waitFor();
    }
}
