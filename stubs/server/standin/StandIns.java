// Stand-in for the app's two servers (not the real ones): starts the API stand-in and the chat
// stand-in in one process, sharing one in-memory Store, and runs until killed.
// Options (all optional): --api-port=18080 --chat-port=13333 --milf-woman-pay=0 --ban-reports=3
// --page-size=10 --files=stubs/server/files
package standin;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandIns {

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>();
        options.put("api-port", "18080");
        options.put("chat-port", "13333");
        options.put("milf-woman-pay", "0");
        options.put("ban-reports", "3");
        options.put("page-size", "10");
        options.put("files", "stubs/server/files");
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (!arg.startsWith("--") || eq < 0 || !options.containsKey(arg.substring(2, eq))) {
                System.err.println("unknown option " + arg + "; options (with defaults): " + options);
                System.exit(2);
            }
            options.put(arg.substring(2, eq), arg.substring(eq + 1));
        }

        try {
            Store store = new Store(options.get("milf-woman-pay"), Integer.parseInt(options.get("ban-reports")),
                    Integer.parseInt(options.get("page-size")));
            new ApiServer(store, Paths.get(options.get("files"))).start(Integer.parseInt(options.get("api-port")));
            new ChatServer(store).start(Integer.parseInt(options.get("chat-port")));
        } catch (Exception e) {
            // a server that did not start (a port in use, a bad number) ends the process
            e.printStackTrace();
            System.exit(1);
        }
        Thread.currentThread().join();
    }
}
