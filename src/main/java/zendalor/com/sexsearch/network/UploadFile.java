/*
 * Uploads a file under a .jpg name through setFileFtpPost3.php in BASE_SCRIPT_URL and confirms it
 * with PhpClient's checkSHA256 call.
 */
package zendalor.com.sexsearch.network;

import com.google.gson.JsonElement;

import rx.Observable;

public class UploadFile extends AbstractUploadToPhp {

    private String imgType;

    public String getImgType() {
        return imgType;
    }

    public void setImgType(String imgType) {
        this.imgType = imgType;
    }

    @Override protected String getUploadUri() {
        return "setFileFtpPost3.php";
    }

    /**
     * The image type serves as the server folder. startUpload passes it to new StringBuffer, which
     * throws on null, so setImgType must be called before startUpload.
     */
    @Override protected String getServerFolder() {
        return imgType;
    }

    @Override protected String getPhpScriptsFolder() {
        return Config.BASE_SCRIPT_URL;
    }

    @Override protected String getFileExtension() {
        return "jpg";
    }

    @Override protected Observable<JsonElement> checkShaRetrofitApi(String postString) {
        return PhpClient.getApi().checkSHA256(postString);
    }
}
