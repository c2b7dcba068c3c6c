// Stand-in for the app's socket.io chat server (not the real server): keeps which socket is which
// user and which rooms it is in, passes room messages, typing and watching notices to the others
// in a room, answers checkOnline and forwards adminKickPunch. Pushes are only logged.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ChatServer {

    private static final String USER = "userId";

    private final Store store;
    private SocketIOServer server;

    ChatServer(Store store) {
        this.store = store;
    }

    void start(int port) {
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(port);
        cfg.getSocketConfig().setReuseAddress(true); // a restart soon after clients left may bind again
        // Long polling only: the client's upgrade to a websocket sometimes stalls, and it holds back
        // what it sends until the upgrade is over. Pings every 5 s end each poll well within the
        // client's 10 s read timeout.
        cfg.setTransports(Transport.POLLING);
        cfg.setPingInterval(5000);
        cfg.setPingTimeout(20000);
        server = new SocketIOServer(cfg);

        server.addEventListener("adduser", String.class, (client, userId, ack) -> client.set(USER, userId));
        server.addEventListener("joinRoom", String.class, (client, room, ack) -> client.joinRoom(room));
        server.addMultiTypeEventListener("forceJoinRoom", (client, args, ack) -> {
            String room = args.get(0);
            client.joinRoom(room);
            for (SocketIOClient other : socketsOf(args.get(1))) other.joinRoom(room);
        }, String.class, String.class);
        server.addEventListener("forceLeaveRoom", String.class, (client, room, ack) -> client.leaveRoom(room));
        server.addMultiTypeEventListener("room message", (client, args, ack) -> {
            // typed locals: with args.get(...) inline, javac picks sendEvent(name, data, excluded, ackCallback)
            String room = args.get(0);
            String payload = args.get(1);
            server.getRoomOperations(room).sendEvent("room message", client, room, payload);
        }, String.class, String.class);
        for (String event : new String[] {"typing", "stop typing", "watching", "stop watching"}) {
            server.addEventListener(event, String.class, (client, room, ack) -> {
                Map<String, Object> notice = new HashMap<>();
                notice.put("username", client.get(USER));
                notice.put("room", room);
                server.getRoomOperations(room).sendEvent(event, client, notice);
            });
        }
        server.addMultiTypeEventListener("checkOnline", (client, args, ack) -> {
            List<String> online = new ArrayList<>();
            for (String userId : ((String) args.get(1)).split(",")) {
                if (!userId.isEmpty() && !socketsOf(userId).isEmpty()) online.add(userId);
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("data", String.join(",", online));
            client.sendEvent("checkOnline", answer);
        }, String.class, String.class);
        server.addEventListener("adminKickPunch", String.class, (client, userId, ack) -> {
            for (SocketIOClient other : socketsOf(userId)) other.sendEvent("adminKickPunch");
        });
        server.addMultiTypeEventListener("sendPush", (client, args, ack) ->
                System.out.println("push to " + args.get(0) + " (not sent): " + args.get(1)), String.class, String.class);
        server.addDisconnectListener(client -> {
            String userId = client.get(USER);
            if (userId != null) store.touch(userId);
        });

        server.start();
        System.out.println("Chat stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private List<SocketIOClient> socketsOf(String userId) {
        List<SocketIOClient> sockets = new ArrayList<>();
        for (SocketIOClient client : server.getAllClients()) {
            if (userId.equals(client.get(USER))) sockets.add(client);
        }
        return sockets;
    }
}
