/*
 * Finishes a BaseDataLoader.loadList call once AppAuth has tried to refresh tokens. It saves the
 * auth state and reports a failed refresh to the consumer, except on invalid_grant. Otherwise it
 * sends an AuthorizedJsonRequest with the new access token through the loader's submit. Each
 * outcome that reaches the consumer passes either a list and null, or null and an error string.
 */
package app.tordatro.core;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.models.ODataResponse;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import java.lang.reflect.Type;
import java.util.Arrays;

class TokenRefreshCallback implements AuthState.AuthStateAction {
    private final ListResultConsumer callback;
    private final AuthState state;
    private final String requestUrl;
    private final Context context;
    private final BaseDataLoader loader;

    TokenRefreshCallback(BaseDataLoader loader, Context context, AuthState state, ListResultConsumer callback, String requestUrl) {
        this.loader = loader;
        this.context = context;
        this.state = state;
        this.callback = callback;
        this.requestUrl = requestUrl;
    }

    @Override
    public void execute(String accessToken, String idToken, AuthorizationException ex) {
        AuthStateManager.getInstance(context).updateState(state);

        if (ex != null) {
            Log.e("DSFBaseRequest", "Unable to get fresh tokens. Exception: " + ex);
            // 2002: token request error invalid_grant
            if (ex.code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {
                // The consumer is not called in this case.
                TordaTroApplication.openDashboard();
                return;
            }

            callback.consume(null, ex.toString());
            return;
        }

        AuthorizedJsonRequest request = new AuthorizedJsonRequest(this, Request.Method.GET, requestUrl,
                response -> {

                    try {
                        // Built at runtime so that Gson creates instances of the loader's entity
                        // class rather than generic maps.
                        Type responseType = TypeToken.getParameterized(ODataResponse.class, loader.entityClass).getType();
                        ODataResponse<Object> odataResponse = new Gson().fromJson((String)response, responseType);
                        callback.consume(Arrays.asList(odataResponse.value), null);
                    } catch (Exception e) {
                        // Any parsing exception, including one from a body that Gson reads as
                        // null, reaches the consumer instead of leaving the listener.
                        callback.consume(null, e.toString());
                    }
                },
                error -> {
                    callback.consume(null, error.toString());
                }, accessToken);
        // submit adds the loader's retry policy before queueing.
        loader.submit(request);
    }
}
