// Stand-in for the app's PHP API server (not the real server): answers scripts/NAME.php?data=D for
// the endpoints the app calls, takes uploaded files, and serves them and the placeholder texts
// under sity/, all from the shared in-memory Store.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;

final class ApiServer {

    private final Store store;
    private final Path sity;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Function<Map<String, String>, Object>> scripts = new HashMap<>();

    ApiServer(Store store, Path files) {
        this.store = store;
        this.sity = files.resolve("sity").toAbsolutePath().normalize();
        scripts.put("time", p -> Store.now());
        scripts.put("userRegistration", store::userRegistration);
        scripts.put("userLogin", store::userLogin);
        scripts.put("setAnket2", store::setAnket2);
        scripts.put("getMyAnket", store::getMyAnket);
        scripts.put("delByUserId", store::delByUserId);
        scripts.put("getAnket2", store::getAnket2);
        scripts.put("getAnketByUserIds", store::getAnketByUserIds);
        scripts.put("setLike2", store::setLike2);
        scripts.put("getLike", store::getLike);
        scripts.put("getLikeToMe", store::getLikeToMe);
        scripts.put("delLikeById", store::delLikeById);
        scripts.put("setMessage2", store::setMessage2);
        scripts.put("getOpenChats2", store::getOpenChats2);
        scripts.put("getMessagesByUserId2", store::getMessagesByUserId2);
        scripts.put("setReport", store::setReport);
        scripts.put("getStrings", store::getStrings);
        scripts.put("checkSHA", store::checkSHA);
    }

    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // the app asks for some avatars as "//avatars/NAME" (which URI.getPath() would read as a host),
            // so the path is taken from the request text, with repeated slashes counting as one
            String target = exchange.getRequestURI().toString();
            String path = target.replaceFirst("[?#].*", "").replaceAll("/{2,}", "/");
            boolean get = exchange.getRequestMethod().equals("GET");
            if (get && path.startsWith("/sity/")) {
                Path file = sity.resolve(path.substring("/sity/".length())).normalize();
                if (!file.startsWith(sity) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "text/plain; charset=utf-8", Files.readAllBytes(file));
                }
                return;
            }
            if (get && (path.startsWith("/avatars/") || path.startsWith("/photos/"))) {
                byte[] bytes = store.file(path.substring(1));
                if (bytes == null) send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", bytes);
                return;
            }
            Object answer = null;
            if (path.startsWith("/scripts/") && path.endsWith(".php")) {
                String name = path.substring("/scripts/".length(), path.length() - ".php".length());
                if (name.equals("setFileFtpPost3")) {
                    if (exchange.getRequestMethod().equals("POST")) answer = upload(exchange, params(exchange));
                } else if (get && scripts.containsKey(name)) {
                    answer = scripts.get(name).apply(params(exchange));
                }
            }
            if (answer == null) send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // data = 5 random characters, then Base64 of "k1=v1&k2=v2..." whose values are percent-decoded;
    // a '+' in the query or in a value is a literal '+'
    private static Map<String, String> params(HttpExchange exchange) {
        String data = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith("data=")) data = pair.substring("data=".length());
        }
        if (data == null) throw new IllegalArgumentException("no data");
        data = URLDecoder.decode(data.replace("+", "%2B"), StandardCharsets.UTF_8);
        if (data.length() < 5) throw new IllegalArgumentException("data too short");
        String text = new String(Base64.getDecoder().decode(data.substring(5)), StandardCharsets.UTF_8);
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return p;
    }

    private Object upload(HttpExchange exchange, Map<String, String> p) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        String target = p.getOrDefault("targetPath", "");
        byte[] file = part(exchange.getRequestBody().readAllBytes(),
                boundary(exchange.getRequestHeaders().getFirst("Content-Type")), "userfile");
        if (file == null || !target.matches("(avatars|photos)/[^/]+")) {
            answer.put("status", 0);
        } else {
            store.putFile(target, file);
            answer.put("status", 1);
        }
        return answer;
    }

    private static String boundary(String contentType) {
        for (String param : (contentType != null ? contentType : "").split(";")) {
            param = param.trim();
            if (param.startsWith("boundary=")) return param.substring("boundary=".length()).replace("\"", "");
        }
        throw new IllegalArgumentException("no multipart boundary");
    }

    // the body of the multipart/form-data part with that name, or null
    private static byte[] part(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern disposition = Pattern.compile("(?is).*content-disposition:[^\r\n]*\\bname=\"" + Pattern.quote(name) + "\".*");
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int contentStart = indexOf(body, headersEnd, start);
            if (contentStart < 0) break;
            String headers = new String(body, start, contentStart - start, StandardCharsets.ISO_8859_1);
            contentStart += headersEnd.length;
            int end = indexOf(body, next, contentStart);
            if (end < 0) break;
            if (disposition.matcher(headers).matches()) return Arrays.copyOfRange(body, contentStart, end);
            at = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
