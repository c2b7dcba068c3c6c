/*
 * Uploads a local file to a PHP endpoint under a name made from its SHA-256 content hash. It then
 * asks the server to confirm the stored file and emits a value the server reports for it.
 * Subclasses supply the URL pieces, the extension, the server folder and the confirmation call,
 * and startUpload chains them together. The file is hashed at once on the caller's thread. The
 * multipart POST and then the confirmation request run only when the returned Observable is
 * subscribed, and a status other than 1 becomes an error.
 */
package zendalor.com.sexsearch.network;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public abstract class AbstractUploadToPhp {

    protected abstract String getUploadUri();

    protected abstract String getFileExtension();

    protected abstract String getServerFolder();

    protected abstract String getPhpScriptsFolder();

    protected abstract Observable<JsonElement> checkShaRetrofitApi(String postString);

    /**
     * The script folder and script name are joined with no separator, so the folder has to end
     * with '/'.
     */
    protected String getUploadUrl(){
        return getPhpScriptsFolder() + getUploadUri();
    }

    public Observable<String> startUpload(final String filePath){

        Utils.getLastPathSegment(filePath);

        String sha256name = null;
        try {
            sha256name = getSHA256_String(filePath);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // A file whose hash is 'ab12…' with extension 'jpg' becomes 'ab12….jpg'. targetPath puts
        // the server folder in front of it as is, so the folder string must supply any separator.
        final String targetName = sha256name + "." + getFileExtension();
        final String targetPath = new StringBuffer(getServerFolder()).append(targetName).toString();
        final String finalSha256name = sha256name;

        // flatMap sends the confirmation only after the upload Observable emits the server's
        // reply; the reply text itself is not used.
        return uploadAsync(filePath, targetName , targetPath).flatMap(new Func1<String, Observable<? extends JsonElement>>() {
                @Override public Observable<? extends JsonElement> call(String response) {
                    return checkShaRetrofitApi(buildCheckSHA256_Params(targetPath));
                }
            })
            .doOnNext(new Action1<JsonElement>() {
                @Override public void call(JsonElement jsonElements) {
                    // An exception thrown inside doOnNext is delivered to the subscriber's
                    // onError, so a failed check never reaches the map below.
                    if (Utils.statusFromJson(jsonElements) != 1) {
                        throw new RuntimeException("upload file error");
                    }
                }
            })
            .map(new Func1<JsonElement, String>() {
                @Override public String call(JsonElement status) {
                    // The confirmation JSON is read as an object keyed by the file's hash, and the
                    // string under that key is what subscribers receive.
                    return status.getAsJsonObject().get(finalSha256name).getAsString();
                }
            });
    }

    private String upload(String filePath, String targetName, String targetPath) throws IOException {
        OkHttpClient client = new OkHttpClient();

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userfile", targetName,
                        RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath)))
                .build();

        // The target path and the transformed name travel in the data query parameter, while the
        // file bytes go in the multipart 'userfile' part.
        String url = getUploadUrl() + "?data=" + buildPostFileParams(targetPath, xoredName(targetName));
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // execute() blocks, so the upload runs on whichever thread subscribes to uploadAsync.
        Response responseRaw = client.newCall(request).execute();

        return responseRaw.body().string();

    }

    private Observable<String> uploadAsync(final String filePath, final String targetName, final String targetPath) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override public void call(Subscriber<? super String> subscriber) {
                try {
                    subscriber.onNext(upload(filePath, targetName, targetPath));
                } catch (IOException e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });
    }

    // XORs the name with a key and folds the result into the 'A'..'z' range
    private static String xoredName(String name) {
        int nameLength = name.length();
        String key = null;
        int keyLength = 0;

        int randomBetweenTwo = randInt(0, 1);
        switch (randomBetweenTwo) {
            case 0:
                key = "YOUR_XOR_KEY";
                keyLength = key.length();
                break;

            case 1:
                key = "YOUR_XOR_KEY";
                keyLength = key.length();
                break;
        }

        int i;
        int code;
        StringBuffer result = new StringBuffer();
        for (i = 0; i < nameLength; i++) {
            // Each character is XORed with the key character at the same index modulo the key
            // length, so with a 12-character key the 13th name character reuses the first key
            // character.
            code = ((int) name.charAt(i) ^ (int) key.charAt(i % keyLength));

            if (code < 65 || code > 122) {
                // For example, a code of 10 becomes (10 + 65) % 122 = 75, which is 'K'.
                code = (code + 65) % 122;
            }

            result.append((char) code);
        }

        return result.toString();
    }

    private static String buildPostFileParams(String targetPath, String checkString) {
        return Utils.base64EncodeWithRandomString("targetPath=" + targetPath + "&checkString=" + checkString);
    }

    private static String buildCheckSHA256_Params(String targetPath) {
        return Utils.base64EncodeWithRandomString("name=" + targetPath);
    }

    /**
     * Returns a psuedo-random number between min and max, inclusive.
     *
     * @param min Minimim value
     * @param max Maximim value.  Must be greater than min.
     * @return Integer between min and max, inclusive.
     * @see java.util.Random#nextInt(int)
     */
    private static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }


    private static byte[] getDigest(InputStream in, String algorithm) throws Throwable {

        MessageDigest md = MessageDigest.getInstance(algorithm);

        try {
            // DigestInputStream feeds every byte it reads into md, so the loop only has to drain
            // the stream and the buffer contents are thrown away. The finally block closes the
            // caller's stream even when reading fails.
            DigestInputStream dis = new DigestInputStream(in, md);

            byte[] buffer = new byte[2048];
            while (dis.read(buffer) != -1) {
            }

            dis.close();

        } finally {
            in.close();
        }

        return md.digest();

    }

    private static String getSHA256_String(String filePathAbs) throws Throwable {
        InputStream is = new FileInputStream(filePathAbs);
        byte[] digest = getDigest(is, "sha-256");

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // A 32-byte digest gives 64 lowercase hex characters. %02x pads 0x0a to '0a', and a
            // negative byte such as -1 prints as 'ff'.
            sb.append(String.format("%02x", digest[i]));
        }
        return sb.toString();

    }
}
