/*
 * Volley string request whose headers are replaced by a single bearer Authorization header built
 * from the token given at construction; TokenRefreshCallback creates one per list fetch.
 */
package app.tordatro.core;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class AuthorizedJsonRequest extends StringRequest {

    final String accessToken;
    final TokenRefreshCallback owner;

    AuthorizedJsonRequest(TokenRefreshCallback owner, int method, String url, Response.Listener listener, Response.ErrorListener errorListener, String accessToken) {
        super(method, url, listener, errorListener);
        this.owner = owner;
        this.accessToken = accessToken;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call, and the token is fixed when the request is created.
        HashMap<String, String> map = new HashMap<>();
        map.put("Authorization", "Bearer " + accessToken);
        return map;
    }
}
