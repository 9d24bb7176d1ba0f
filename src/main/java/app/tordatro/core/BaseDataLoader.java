/*
 * Loads authenticated data from the API through a shared Volley queue. Each load first asks the
 * stored AppAuth state for fresh tokens and saves the state back. On success it builds a request
 * carrying the access token, and submit gives that request a retry policy and queues it. Images
 * use the V3 prefix and are fetched inline, while lists use the V4 prefix and hand the token step
 * to TokenRefreshCallback. Subclasses supply the prefix for each version.
 */
package app.tordatro.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.ImageRequest;

import de.dorsatro.tordatro.TordaTroApplication;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseDataLoader {
    /**
     * Element class that TokenRefreshCallback hands to Gson when parsing list responses.
     */
    final Class entityClass;

    private final RequestManager requestQueue;

    public BaseDataLoader(Class entityClass) {
        this.entityClass = entityClass;
        requestQueue = RequestManager.getInstance();
    }

    final void submit(Request request) {
        // 45-second timeout, one retry and backoff multiplier 1, so the retry also waits 45
        // seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(45 * 1000, 1, 1f));
        requestQueue.getQueue().add(request);
    }

    public void cancelAll() {
        requestQueue.cancelAll();
    }

    public void loadImage(String url, ResultCallback callback) {
        String requestUrl = getUrlPrefix(UrlVersion.V3) + url;

        final Context context = TordaTroApplication.getAppContext();
        AuthState state = AuthStateManager.getInstance(context).getAuthState();
        state.performActionWithFreshTokens(TordaTroApplication.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Saved before ex is checked, so a refresh that changed the state is kept even
                // when it ends in an error.
                AuthStateManager.getInstance(context).updateState(state);
                if (ex != null) {
                    Log.e("DSFBaseRequest", "Unable to get fresh tokens. Exception: " + ex);

                    // 2002: token request error invalid_grant
                    if (ex.code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {
                        // The callback is not called in this case.
                        TordaTroApplication.openDashboard();
                        return;
                    }

                    callback.onResult(null, ex.toString());
                    return;
                }

                // Max width and height of 0 keep the decoded bitmap at full size; RGB_565 stores
                // two bytes per pixel.
                ImageRequest request = new ImageRequest(requestUrl, response -> {
                    callback.onResult(response, null);
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, error -> {
                    callback.onResult(null, error.toString());
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Authorization", "Bearer " + accessToken);
                        return map;
                    }
                };

                submit(request);
            }
        });
    }

    public void loadList(String url, ListResultConsumer callback) {
        // List paths are appended to the V4 prefix; token handling and parsing continue in
        // TokenRefreshCallback.
        String requestUrl = getUrlPrefix(UrlVersion.V4) + url;

        final Context context = TordaTroApplication.getAppContext();
        AuthState state = AuthStateManager.getInstance(context).getAuthState();
        state.performActionWithFreshTokens(TordaTroApplication.getAuthService(), new TokenRefreshCallback(this, context, state, callback, requestUrl));
    }


    public enum UrlVersion {V4, V3}

    protected abstract String getUrlPrefix(UrlVersion version);
}
