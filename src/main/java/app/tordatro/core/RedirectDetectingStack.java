/*
 * Wraps another Volley HTTP stack and watches its responses for a redirect to an authorization
 * endpoint. Every request goes to the delegate unchanged. When the answer is a 302 whose Location
 * header contains /connect/authorize, the app's dashboard is opened. The response is still
 * returned to Volley in every case.
 */
package app.tordatro.core;

import app.session.DiagnosticLog;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import de.dorsatro.tordatro.TordaTroApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public class RedirectDetectingStack extends BaseHttpStack {

    private final BaseHttpStack delegate;

    public RedirectDetectingStack(BaseHttpStack delegate) {
        this.delegate = delegate;
    }

    private Header findHeader(HttpResponse response, String name) {

        for (Header header : response.getHeaders()) {
            // Names are compared case-sensitively and the first match is returned, so a header
            // sent as location is not found.
            if (header.getName().equals(name)) {
                return header;
            }
        }
        return null;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {

        HttpResponse response = delegate.executeRequest(request, additionalHeaders);

        if (response.getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP) {

            Header location = findHeader(response, "Location");

            if (location != null && location.getValue().contains("/connect/authorize")) {
                DiagnosticLog.info("IdentityServer returned 302 and Location contains idenitity server");
                TordaTroApplication.openDashboard();
            }
        }

        return response;
    }
}
