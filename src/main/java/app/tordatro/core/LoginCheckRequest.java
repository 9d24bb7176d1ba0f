/*
 * Logs in and obtains the session id that the other requests read from LocalPreferences under
 * 'sessionid'. send picks one of two paths, fixed once when the object is created. One is a legacy
 * POST with the username and an encrypted password; the other is a POST carrying an access token
 * refreshed through AppAuth. Both post to the base URL via sendRequest, and parseResponse then
 * takes the session id from the REFRESH entry of the response map.
 */
package app.tordatro.core;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class LoginCheckRequest extends BaseRequest {

    private final boolean useIdentityServer = app.session.ResourceChecks.usesIdentityServer();

    public LoginCheckRequest() {
        super("LOGINCHECK");
    }

    private void sendRequest(int method, HashMap<String, String> postData, String url) {
        ServerRequest request = new ServerRequest(method, postData, this, url);
        RequestManager.getInstance().enqueue(request, this);
    }

    private void loginWithLegacy(String appName, String url) {
        app.session.DiagnosticLog.debugWithDetail("Request", "Using legacy login");
        String username = LocalPreferences.getInstance().getValue("username");
        // The cipher key string is the package name and the username joined with '|', so for user
        // u1 it is '<package>|u1'.
        String hashedPassword = new PasswordCipher(TordaTroApplication.getAppContext().getPackageName() + "|" +
                username).encrypt(LocalPreferences.getInstance().getValue("password").getBytes());

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("APPNAME", appName);
        data.put("PRGNAME", "LOGINCHECK");
        data.put("usrname", username);
        data.put("pass", hashedPassword);
        data.put("ARGUMENTS", "clino,usrname,pass,menuno,persno,browser,platform");
        data.put("clino", "000000000000001");
        data.put("menuno", "002298");
        data.put("persno", "00000000");
        data.put("platform", "");

        sendRequest(Request.Method.POST, data, url);
    }

    private void loginWithIdentityServer(final String appName, final String url) {
        app.session.DiagnosticLog.debugWithDetail("Request", "Using IdentityServer for login");
        final AuthState authState = AuthStateManager.getInstance(context).getAuthState();
        authState.performActionWithFreshTokens(TordaTroApplication.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // The state is saved before the error check, so token changes from the refresh are
                // kept even when the callback then fails.
                AuthStateManager.getInstance(context).updateState(authState);

                if (ex != null) {
                    Log.e("CNRequestLogin", "Unable to get fresh tokens. Exception: " + ex);
                    // INVALID_GRANT opens the dashboard instead of reporting an error, and no
                    // request is sent. Other authorization errors go to onErrorResponse wrapped in
                    // a VolleyError.
                    if (ex.code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {
                        TordaTroApplication.openDashboard();
                    } else {
                        onErrorResponse(new VolleyError(ex));
                    }

                    return;
                }

                HashMap<String, String> data = new HashMap<String, String>();
                data.put("APPNAME", appName);
                data.put("PRGNAME", "LOGINCHECK");
                data.put("ARGUMENTS", "-N000000000000001,ids_mode");
                data.put("ids_mode", "M");
                data.put("access_token", accessToken);

                sendRequest(Request.Method.POST, data, url);
            }
        });
    }

    @Override
    public Object parseResponse(Map m, String s) throws TordaTroException {
        if (m != null && m.containsKey("REFRESH")) {
            // Non-greedy capture between 'ARGUMENTS=-N' and the next comma, so
            // '...ARGUMENTS=-N12345,ids_mode' yields 12345.
            Pattern p = Pattern.compile("ARGUMENTS=-N(.*?),");
            Matcher matcher = p.matcher((CharSequence)m.get("REFRESH"));
            if (matcher.find()) {
                SharedPreferences.Editor editor = prefs.edit();
                // The session id goes to LocalPreferences while the password flags go to prefs;
                // both flags are cleared on a successful login.
                LocalPreferences.getInstance().put("sessionid", matcher.group(1));
                editor.putBoolean("passwordChangeRequired", false);
                editor.putBoolean("passwordChangeInProgress", false);
                editor.apply();
                return matcher.group(1);
            }
        }
        // Reached when the map is null, has no REFRESH entry, or the pattern does not match.
        throw new TordaTroException(TordaTroException.ErrorType.InvalidLoginData, "Unable to extract session id.");
    }

    @Override
    public void send() {
        app.session.DiagnosticLog.debugWithDetail("Request", "Sending request for LOGINCHECK");
        String appName = TordaTroApplication.getAppContext().getString(R.string.appName);
        String url = ServerRequest.getBaseUrl();

        if (useIdentityServer) {
            loginWithIdentityServer(appName, url);
        } else {
            loginWithLegacy(appName, url);
        }
    }
}
