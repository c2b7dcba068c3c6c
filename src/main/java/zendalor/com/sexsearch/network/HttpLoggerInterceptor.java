/*
 * Logs each outgoing request's address with its query removed, passes the request on, then logs
 * the last path segment and the HTTP status code.
 */
package zendalor.com.sexsearch.network;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpLoggerInterceptor implements Interceptor {

    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // the query carries the encoded request data, so only the address is logged
        Log.d("TAG", request.url().newBuilder().query(null).build().toString());
        List<String> paths = request.url().pathSegments();

        Response response = chain.proceed(request);

        // OkHttp's pathSegments always has at least one entry, so get(size - 1) also works for a
        // root URL.
        Log.d("TAG", "responce: " + paths.get(paths.size() - 1) + " " + String.valueOf(response.code()));

        return response;
    }
}
