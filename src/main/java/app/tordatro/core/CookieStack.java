package app.tordatro.core;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * HTTP stack of the request queue. The session cookie travels through the default CookieHandler
 * that RequestManager installs. Redirects are not followed, so RedirectDetectingStack sees a
 * redirect to the identity server. A response that breaks off early is reported with status -666,
 * which RequestManager reads as an unexpected end of stream.
 */
public class CookieStack extends HurlStack {

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        try {
            HttpResponse response = super.executeRequest(request, additionalHeaders);
            InputStream content = response.getContent();
            if (content == null) {
                return response;
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = content.read(buffer)) != -1; ) {
                body.write(buffer, 0, count);
            }
            content.close();
            return new HttpResponse(response.getStatusCode(), response.getHeaders(), body.toByteArray());
        } catch (IOException e) {
            String message = String.valueOf(e.getMessage()).toLowerCase();
            if (message.contains("unexpected end of stream")) {
                return new HttpResponse(-666, Collections.emptyList(), new byte[0]);
            }
            throw e;
        }
    }
}
