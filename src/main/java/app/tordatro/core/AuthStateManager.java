package app.tordatro.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.session.DiagnosticLog;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Keeps the AppAuth state of the signed-in user as JSON in the shared preferences, so it outlives
 * the process and is wiped with the preferences at logout.
 */
public class AuthStateManager {

    private static AuthStateManager instance;

    private final SharedPreferences prefs;

    private AuthStateManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthStateManager(context);
        }
        return instance;
    }

    // A missing or unreadable state gives a new, unauthorized one.
    public synchronized AuthState getAuthState() {
        String json = prefs.getString("authState", null);
        if (json != null) {
            try {
                return AuthState.jsonDeserialize(json);
            } catch (JSONException e) {
                DiagnosticLog.errorWithDetail("AuthStateManager", "Unable to read the stored auth state. Error: " + e);
            }
        }
        return new AuthState();
    }

    public synchronized void updateState(AuthState state) {
        prefs.edit().putString("authState", state.jsonSerializeString()).apply();
        // A refused refresh (2002: invalid_grant) voids the refresh token that stands in for the
        // password, so the dashboard its callers then open sends the user to sign in.
        AuthorizationException refused = state.getAuthorizationException();
        if (refused != null && refused.code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {
            LocalPreferences.getInstance().put("password", "");
        }
    }

    public synchronized AuthState updateAfterAuthorization(TokenResponse response, AuthorizationException ex) {
        AuthState state = getAuthState();
        state.update(response, ex);
        updateState(state);
        return state;
    }
}
