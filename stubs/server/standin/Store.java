// Stand-in for the app's server side (not the real server): the data that the API stand-in and the
// chat stand-in share while StandIns runs (users, profiles, likes, messages, reports, uploaded
// files). Everything is kept in memory and lost when the process ends.
package standin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class Store {

    private final String milfWomanPay;
    private final int banReports;
    private final int pageSize;

    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    // profiles by owner user id, in the order they were made
    private final Map<String, Map<String, String>> ankets = new LinkedHashMap<>();
    // {who, whom, time} in the order they were made
    private final List<String[]> likes = new ArrayList<>();
    private final List<Map<String, String>> messages = new ArrayList<>();
    private final Map<String, Set<String>> reporters = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextUid = 1;
    private long nextAnketId = 1;
    private long nextMessageId = 1;

    Store(String milfWomanPay, int banReports, int pageSize) {
        this.milfWomanPay = milfWomanPay;
        this.banReports = banReports;
        this.pageSize = pageSize;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String v(Map<String, String> p, String key) {
        String value = p.get(key);
        return value != null ? value : "";
    }

    private static List<String> split(String joined, String separator) {
        List<String> list = new ArrayList<>();
        for (String s : joined.split(Pattern.quote(separator))) {
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    private static Map<String, Object> data(Object value) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", value);
        return answer;
    }

    private static Map<String, Object> status(int status) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        return answer;
    }

    private static boolean roomHasUser(String room, String userId) {
        return Arrays.asList(room.split(",")).contains(userId);
    }

    private <T> List<T> page(List<T> all, String page) {
        int n;
        try {
            n = Math.max(1, Integer.parseInt(page));
        } catch (NumberFormatException e) {
            n = 1;
        }
        int from = Math.min(all.size(), (n - 1) * pageSize);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    // a profile as the lists show it: the owner's name, id and sex, then the profile's fields
    private Map<String, String> anketItem(Map<String, String> anket) {
        Map<String, String> user = users.get(anket.get("anketForUser"));
        Map<String, String> item = new LinkedHashMap<>();
        item.put("userName", user.get("userName"));
        item.put("userId", user.get("userId"));
        item.put("userSex", user.get("userSex"));
        item.putAll(anket);
        return item;
    }

    private String[] findLike(String who, String whom) {
        for (String[] like : likes) {
            if (like[0].equals(who) && like[1].equals(whom)) return like;
        }
        return null;
    }

    synchronized void touch(String userId) {
        Map<String, String> anket = ankets.get(userId);
        if (anket != null) anket.put("anketLastTimeOnline", String.valueOf(now()));
    }

    synchronized Object userRegistration(Map<String, String> p) {
        String userId = v(p, "userId");
        if (userId.isEmpty() || users.containsKey(userId)) return data(new ArrayList<>());
        Map<String, String> user = new LinkedHashMap<>();
        user.put("userId", userId);
        user.put("userName", v(p, "name"));
        user.put("userPass", v(p, "pass"));
        user.put("userSex", v(p, "sex"));
        user.put("userToken", v(p, "pushToken"));
        user.put("userTokenType", v(p, "userTokenType"));
        user.put("regTime", String.valueOf(now()));
        user.put("isBan", "0");
        user.put("uid", String.valueOf(nextUid++));
        users.put(userId, user);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("userId", userId);
        return data(answer);
    }

    synchronized Object userLogin(Map<String, String> p) {
        Map<String, String> user = users.get(v(p, "userId"));
        if (user == null || !user.get("userPass").equals(v(p, "pass"))) return data(new ArrayList<>());
        touch(user.get("userId"));
        return data(new LinkedHashMap<>(user));
    }

    synchronized Object setAnket2(Map<String, String> p) {
        String userId = v(p, "userId");
        if (!users.containsKey(userId)) return data(new ArrayList<>());
        String now = String.valueOf(now());
        Map<String, String> anket = new LinkedHashMap<>();
        anket.put("anketId", String.valueOf(nextAnketId++));
        anket.put("anketForUser", userId);
        anket.put("anketPhoto", v(p, "photo"));
        anket.put("anketSity", v(p, "city"));
        anket.put("anketTTL", now);
        anket.put("anketLastTimeOnline", now);
        ankets.remove(userId);
        ankets.put(userId, anket);
        return data(new LinkedHashMap<>(anket));
    }

    synchronized Object getMyAnket(Map<String, String> p) {
        Map<String, String> anket = ankets.get(v(p, "userId"));
        return data(anket != null ? new LinkedHashMap<>(anket) : new ArrayList<>());
    }

    synchronized Object delByUserId(Map<String, String> p) {
        String userId = v(p, "userId");
        ankets.remove(userId);
        likes.removeIf(like -> like[0].equals(userId) || like[1].equals(userId));
        messages.removeIf(m -> roomHasUser(m.get("chatRoom"), userId));
        return status(1);
    }

    synchronized Object getAnket2(Map<String, String> p) {
        String userId = v(p, "userId");
        Map<String, String> me = users.get(userId);
        Map<String, String> myAnket = ankets.get(userId);
        List<Map<String, String>> found = new ArrayList<>();
        if (me != null && myAnket != null) {
            List<String> ban = split(v(p, "banUsers"), "','");
            for (Map<String, String> anket : ankets.values()) {
                String owner = anket.get("anketForUser");
                if (!owner.equals(userId) && !ban.contains(owner)
                        && !users.get(owner).get("userSex").equals(me.get("userSex"))
                        && anket.get("anketSity").equals(myAnket.get("anketSity"))) {
                    found.add(anketItem(anket));
                }
            }
        }
        return data(page(found, v(p, "page")));
    }

    synchronized Object getAnketByUserIds(Map<String, String> p) {
        List<Map<String, String>> found = new ArrayList<>();
        for (String userId : split(v(p, "userIds"), ",")) {
            Map<String, String> anket = ankets.get(userId);
            if (anket == null) continue;
            Map<String, String> item = anketItem(anket);
            item.put("bot", "0");
            found.add(item);
        }
        return data(found);
    }

    synchronized Object setLike2(Map<String, String> p) {
        String whom = v(p, "whomId");
        String who = v(p, "whoId");
        if (findLike(who, whom) == null) likes.add(new String[] {who, whom, String.valueOf(now())});
        String[] back = findLike(whom, who);
        if (back == null) return data(new ArrayList<>());
        Map<String, String> mutual = new LinkedHashMap<>();
        mutual.put("whoId", back[0]);
        mutual.put("whomId", back[1]);
        mutual.put("timeAdd", back[2]);
        return data(mutual);
    }

    synchronized Object getLike(Map<String, String> p) {
        String userId = v(p, "userId");
        List<Map<String, String>> found = new ArrayList<>();
        for (String[] like : likes) {
            Map<String, String> anket = ankets.get(like[1]);
            if (like[0].equals(userId) && anket != null) found.add(anketItem(anket));
        }
        return data(found);
    }

    synchronized Object getLikeToMe(Map<String, String> p) {
        String userId = v(p, "userId");
        List<String> ban = split(v(p, "banUsers"), "','");
        List<Map<String, String>> found = new ArrayList<>();
        for (String[] like : likes) {
            Map<String, String> anket = ankets.get(like[0]);
            if (like[1].equals(userId) && anket != null && !ban.contains(like[0])) {
                Map<String, String> item = anketItem(anket);
                item.put("timeAdd", like[2]);
                found.add(item);
            }
        }
        return data(found);
    }

    synchronized Object delLikeById(Map<String, String> p) {
        String a = v(p, "userId");
        String b = v(p, "banId");
        likes.removeIf(like -> like[0].equals(a) && like[1].equals(b) || like[0].equals(b) && like[1].equals(a));
        return status(1);
    }

    synchronized Object setMessage2(Map<String, String> p) {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("id", String.valueOf(nextMessageId++));
        message.put("chatRoom", v(p, "chatRoom"));
        message.put("chatUser", v(p, "chatUser"));
        message.put("chatMessage", v(p, "chatMessage"));
        message.put("chatPhoto", v(p, "isPhoto"));
        message.put("chatTime", String.valueOf(now()));
        messages.add(message);
        return data(new LinkedHashMap<>(message));
    }

    synchronized Object getOpenChats2(Map<String, String> p) {
        String userId = v(p, "userId");
        Set<String> rooms = new LinkedHashSet<>();
        for (Map<String, String> m : messages) {
            if (roomHasUser(m.get("chatRoom"), userId)) rooms.add(m.get("chatRoom"));
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (String room : rooms) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("chatRoom", room);
            found.add(item);
        }
        return data(found);
    }

    synchronized Object getMessagesByUserId2(Map<String, String> p) {
        List<String> rooms = split(v(p, "userId"), "','");
        long after;
        try {
            after = Long.parseLong(v(p, "time"));
        } catch (NumberFormatException e) {
            after = -1;
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, String> m = messages.get(i);
            if (rooms.contains(m.get("chatRoom")) && Long.parseLong(m.get("chatTime")) > after) {
                found.add(new LinkedHashMap<>(m));
            }
        }
        return data(page(found, v(p, "page")));
    }

    synchronized Object setReport(Map<String, String> p) {
        String userId = v(p, "userId");
        Set<String> by = reporters.computeIfAbsent(userId, k -> new HashSet<>());
        by.add(v(p, "selfId"));
        Map<String, String> user = users.get(userId);
        if (user == null || by.size() < banReports) return data(new ArrayList<>());
        user.put("isBan", "1");
        Map<String, String> banned = new LinkedHashMap<>();
        banned.put("userId", userId);
        banned.put("isBan", "1");
        return data(banned);
    }

    Object getStrings(Map<String, String> p) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("string", v(p, "tag").equals("milfWomanPay") ? milfWomanPay : "");
        return answer;
    }

    synchronized Object checkSHA(Map<String, String> p) {
        String name = v(p, "name");
        byte[] bytes = files.get(name);
        String fileName = name.substring(name.lastIndexOf('/') + 1);
        String sha = fileName.contains(".") ? fileName.substring(0, fileName.indexOf('.')) : fileName;
        if (bytes == null || !sha256(bytes).equals(sha)) return status(0);
        Map<String, Object> answer = status(1);
        answer.put(sha, sha);
        return answer;
    }

    synchronized void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    synchronized byte[] file(String path) {
        return files.get(path);
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
