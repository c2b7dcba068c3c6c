/*
 * Static helpers for a chat and search client: random-prefixed Base64 encoding, relative-time and
 * clock strings, word-form choice by count, country-name lookup, and reading and writing small
 * files in the app's storage. Several helpers work in pairs: createAndWriteFile appends
 * comma-separated entries that readBanList splits on commas, createAndWriteJson wraps a map under
 * "data" which readJson unwraps, and createAndWriteMapLastMessage serializes a map that
 * readLastMessagesMap deserializes. Server times arrive as epoch seconds in timeAgoString and
 * saveDeltaTime but as milliseconds in getDate. The class keeps no state; every method works only
 * on its arguments and files.
 */
package zendalor.com.sexsearch.network;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.soundcloud.android.crop.Crop;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.chat.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class Utils {

    /**
     * Encodes the platform-default bytes of the string; NO_WRAP keeps the output on a single line
     * without line breaks.
     */
    private static String base64Encode(String what) {
        return Base64.encodeToString(what.getBytes(), Base64.NO_WRAP);
    }

    /**
     * The random prefix is always five characters, so a reader can strip it by position before
     * decoding the rest.
     */
    public static String base64EncodeWithRandomString(String what) {
        return generateString(5) + base64Encode(what);
    }

    /**
     * Draws uniformly from 26 uppercase letters and 10 digits with a fresh Random per call; length
     * 0 yields an empty string.
     */
    public static String generateString(int length) {
        return generateString(new Random(), "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", length);
    }

    private static String generateString(Random rng, String characters, int length) {
        char[] text = new char[length];
        for (int i = 0; i < length; i++) {
            text[i] = characters.charAt(rng.nextInt(characters.length()));
        }
        return new String(text);
    }

    /**
     * The crop output always goes to one fixed file named "cropped" in the cache directory, so
     * each crop overwrites the last; the result is delivered to the given activity.
     */
    public static void beginCrop(Uri source, Context context, Activity activity) {
        Uri destination = Uri.fromFile(new File(context.getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(activity);
    }


    /**
     * Also turns '+' into a space; if decoding fails, the input is returned unchanged.
     */
    public static String decodeUrlString(String src) {
        try {
            src = URLDecoder.decode(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return src;
    }

    /**
     * Puts the separator only between items: ["a","b"] with ", " gives "a, b", and an empty list
     * gives "".
     */
    public static String joinedBy(List<String> src, String separator) {
        StringBuilder sb = new StringBuilder();
        String prefix = "";
        for (String s : src) {
            sb.append(prefix);
            prefix = separator;
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns the last decoded path segment of the URL, or null when the URL has no path.
     */
    public static String getLastPathSegment(String url) {
        Uri uri = Uri.parse(url);
        return uri.getLastPathSegment();
    }


    /**
     * Uses matches(), so the whole input must be an address; surrounding text makes it fail.
     */
    public static boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The server value is epoch seconds and is scaled to milliseconds; a non-numeric string throws
     * NumberFormatException.
     */
    public static String timeAgoString(String fromServer, Context context) {
        return timeAgoString(Long.parseLong(fromServer) * 1000, new Date().getTime(), context);
    }

    /**
     * Each larger unit overrides the smaller when it reaches 1, with a month counted as 30 days.
     * Example: 150 minutes gives hour 2 and day 0, so "2 " plus the hour word; 45 days gives "1 "
     * plus the month word; under a minute res stays 0 and only the "just" word is returned.
     */
    private static String timeAgoString(long millisOld, long millisNow, Context context) {
        long diff = (millisNow - millisOld) / 1000 / 60; //in minutes
        long res = 0;
        String resDesc = context.getString(R.string.just);

        long min = diff;
        if (min >= 1) {
            res = min;
            resDesc = context.getString(R.string.min);
        }

        long hour = min/60;
        if (hour >= 1) {
            res = hour;
            resDesc = context.getString(R.string.hour);
        }

        long day = hour/24;
        if (day >= 1) {
            res = day;
            resDesc = context.getString(R.string.day);
        }

        long mon = day/30;
        if (mon >= 1) {
            res = mon;
            resDesc = context.getString(R.string.mon);
        }

        String result = resDesc;

        if (res > 0) {
            result = String.valueOf(res) + " " + resDesc;
        }

        return result;
    }

    /**
     *
     * Склоняем словоформу
     * @ Parameter n - Int
     */
    public static String declensionWords(int n, String s1, String s2, String s5){
        // Only the last two digits of the magnitude count. Examples: 21 gives s1, 3 or 24 gives
        // s2, 12 or 111 (11) gives s5, and 0 or 5 gives s5.
        n = Math.abs(n) % 100;
        int n1 = n % 10;

        if (n > 10 && n < 20) return  s5;
        if (n1 > 1 && n1 < 5) return  s2;
        if (n1 == 1) return  s1;

        return  s5;
    }


    /*Date to Calendar object conversion:*/
    public static Calendar DateToCalendar(Date date){
        // The calendar takes the default time zone and locale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static void createAndWriteFile(File path,  String fileName, String content) {
        File file;

        file = new File(path, fileName);
        BufferedReader br = null;
        try {
            // Append mode keeps earlier entries; opening the writer creates the file if needed, so
            // the exists check after it normally finds the file present.
            FileWriter fileWriter = new FileWriter(file, true);

            if (!file.exists()) {
                file.createNewFile();
            }
            br = new BufferedReader(new FileReader(file.getPath()));
            // Reading the first line before anything is written tells whether the file already had
            // content, so a comma goes only between entries: "a", then "a,b".
            if (br.readLine() == null) {
                fileWriter.append(content);
            } else {
                fileWriter.append("," + content);
            }
            br.close();

            fileWriter.flush();
            fileWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Deferred: the file is written only when subscribed, on whatever scheduler the caller picks,
     * and the observable then emits null once.
     */
    public static Observable<Void> createAndWriteFileRx(final File path, final String fileName, final String content) {
        return Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                createAndWriteFile(path, fileName, content);
                return null;
            }
        });
    }


        public static List<String> readBanList() {
        // Lines are joined without separators and then split on commas, matching the comma-joined
        // format from createAndWriteFile; a read error is ignored and whatever text was read so
        // far is still split.
        File file = new File(Config.DIRECTORY + "/banlist.txt");

        StringBuilder text = new StringBuilder();

        List bansList;

        if (file == null) {
            bansList = new ArrayList();
        } else {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
            } catch (IOException e) {
            }
            bansList = new ArrayList();
            bansList.addAll(Arrays.asList(text.toString().split(",")));
        }
        return bansList;

    }


    /**
     * Only connection and timeout failures show a toast; any other throwable is ignored. Toasts
     * must be shown from a thread with a looper, normally the main thread.
     */
    public static void chekIntetnerExeption(Throwable e, Context context) {

        if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
            Toast.makeText(context, context.getString(R.string.internet_exeption), Toast.LENGTH_SHORT).show();
        }
    }


    public static void createAndWriteJson(File path, String fileName, Map<String, String> map) {
        File file;
        FileWriter fw = null;
        BufferedWriter bw = null;

        // The map is nested under a "data" key because readJson returns only that inner object.
        JSONObject json = new JSONObject();
        JSONObject manJson = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : map.entrySet())
                manJson.put(entry.getKey(), entry.getValue());
            json.put("data", manJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String content = json.toString();

        file = new File(path, fileName);
        // mkdir creates only the immediate parent, not missing ancestors.
        if (!file.exists()) {
            try {
                (new File(file.getParent())).mkdir();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Without append, the file is overwritten; if the writer cannot be opened nothing is
            // written.
            fw = new FileWriter(file);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        bw = new BufferedWriter(fw);

        try {
            bw.write(content);
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses Java serialization, so the map and every Message in it must be serializable or
     * writeObject throws, caught and logged here. The file is overwritten each time.
     */
    public static void createAndWriteMapLastMessage(File path,  String fileName, Map<String, List<Message>> map) {
        File file;
        file = new File(path, fileName);
        if (!file.exists()) {
            try {
                (new File(file.getParent())).mkdir();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileOutputStream fos = null;
            fos = new FileOutputStream(file.getPath());
            ObjectOutputStream oos = null;
            oos = new ObjectOutputStream(fos);
            oos.writeObject(map);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when the file is missing, unreadable, or holds an unknown class; callers must
     * check before use.
     */
    public static Map readLastMessagesMap(String filePath) {
        Map anotherMap =null;
        File file;

        file = new File(filePath);

        try {
            FileInputStream fis = null;
            fis = new FileInputStream(file.getPath());
            ObjectInputStream ois = null;
            ois = new ObjectInputStream(fis);
            anotherMap = (Map) ois.readObject();

            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return anotherMap;
    }


    /**
     * Orders the ids numerically so both users get the same key: ("12","7") and ("7","12") both
     * give "7,12". Equal ids keep id1 first; non-numeric ids throw NumberFormatException.
     */
    public static String generedRoomId(String id1, String id2) {

        String roomId;
        Log.d("TAG", "id1= "+id1.toString() +"id2= " +id2.toString() );
        if (Double.parseDouble(id1) > Double.parseDouble(id2))

        {
            roomId = id2 + "," + id1;
        } else {
            roomId = id1 + "," + id2;
        }

        return roomId;

    }


    /**
     * Read JSON from file
     *
     * @param path
     * @return
     */
    public static JSONObject readJson(String path) {

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        String jsonStr = null;
        try {
            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            // The whole file is mapped and decoded with the platform default charset. The method
            // returns the "data" object, or null when the file is missing or parsing fails.
            jsonStr = Charset.defaultCharset().decode(bb).toString();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONObject data = null;
        try {
            data = new JSONObject(jsonStr).getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * Get field STATUS from JsonElement
     *
     * @param element
     * @return
     */
    public static int statusFromJson(JsonElement element) {
        // Expects a JSON object with an integer "status" member; any other shape throws.
        return element.getAsJsonObject().get("status").getAsInt();
    }

    /**
     * Children are deleted before their directory, since a directory must be empty to delete.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }


    /**
     * Unlike timeAgoString, this input is epoch milliseconds; only the hour and minute in the
     * default zone are returned, and unparsable input returns the initial placeholder.
     */
    public static String getDate(String OurDate) {
        String OurDateString = "00-00-0000 00:00";
        try {

            Date date = new Date(Long.parseLong(OurDate));
            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
            dateFormatter.setTimeZone(TimeZone.getDefault());
            OurDateString = dateFormatter.format(date);

        } catch (Exception e) {
            return OurDateString;
        }

        return OurDateString;
    }

    public static void saveDeltaTime(JsonElement jsonElement) {
        // Both times are in seconds: client 1000 and server 990 give a delta of 10.
        long timeClient = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // toString of a JSON number gives its digits; a quoted JSON string would include quotes
        // and fail to parse.
        long timeServer =Long.valueOf(jsonElement.toString());

        long deltaTime = timeClient - timeServer;

        Map<String, Long> deltaMap = new HashMap<String, Long>();
        deltaMap.put("deltaTime", deltaTime);

        ObjectOutputStream objectOutputStream = null;

        try {
            // The map is serialized under key "deltaTime", overwriting the earlier value.
            FileOutputStream fileOutputStream = new FileOutputStream(Config.DIRECTORY + "/deltaTime.txt");
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            objectOutputStream.writeObject(deltaMap);
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Expects a lowercase two-letter code; unknown or uppercase codes keep the initial "USA", a
     * null argument throws, and "kr" and "kp" both map to "Korea". The "default" case matches only
     * that literal word, not every other value.
     */
    public static String convertCountryToDisplayCountry(String countryToLowercase) {
        String country = "USA";
        switch (countryToLowercase) {
            case ("ca"):
                country = "Canada";
                break;
            case ("es"):
                country = "Spain";
                break;
            case ("jp"):
                country = "Japan";
                break;
            case ("us"):
                country = "USA";
                break;
            case ("gb"):
                country = "UK";
                break;
            case ("de"):
                country = "Germany";
                break;
            case ("br"):
                country = "Brazil";
                break;
            case ("it"):
                country = "Italy";
                break;
            case ("ru"):
                country = "Russia";
                break;
            case ("mx"):
                country = "Mexico";
                break;
            case ("au"):
                country = "Australia";
                break;
            case ("tw"):
                country = "Taiwan";
                break;
            case ("tr"):
                country = "Turkey";
                break;
            case ("nl"):
                country = "Netherlands";
                break;
            case ("in"):
                country = "India";
                break;
            case ("pl"):
                country = "Poland";
                break;
            case ("ch"):
                country = "Switzerland";
                break;
            case ("se"):
                country = "Sweden";
                break;
            case ("ar"):
                country = "Argentina";
                break;
            case ("th"):
                country = "Thailand";
                break;
            case ("id"):
                country = "Indonesia";
                break;
            case ("at"):
                country = "Austria";
                break;
            case ("kr"):
                country = "Korea";
                break;
            case ("kp"):
                country = "Korea";
                break;
            case ("be"):
                country = "Belgium";
                break;
            case ("fr"):
                country = "France";
                break;
            case ("default"):
                country = "USA";
                break;
        }
        return country;
    }
    /**
     * The extension should have no leading dot: "jpg" gives a random UUID followed by ".jpg".
     */
    public static String getUniqueFileName(String ext) {
        return UUID.randomUUID().toString() + "." + ext;
    }
}
