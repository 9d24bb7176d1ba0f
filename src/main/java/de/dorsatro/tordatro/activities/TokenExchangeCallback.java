/*
 * Handles the reply to the authorization-code token exchange for LoginActivity. On failure it
 * stops the loading state and shows a generic authentication error. On success it updates the
 * stored auth state, hands the tokens to the activity, and loads the user context. The first user
 * context's UserId is saved as "actorId", and a LoginCheckRequest is then sent. If that load fails
 * or returns nothing, the same error is shown.
 */
package de.dorsatro.tordatro.activities;

import android.util.Log;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.UserContext;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import app.tordatro.core.ListDataLoader;
import app.tordatro.core.LoginCheckRequest;

class TokenExchangeCallback implements AuthorizationService.TokenResponseCallback {
    private final LoginActivity loginActivity;

    TokenExchangeCallback(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException authException) {

        if (tokenResponse == null || authException != null) {
            loginActivity.setLoading(false);
            Log.e("LoginActivity", "Token exchange request failed. Exception: " + authException);
            loginActivity.showError(loginActivity.getString(R.string.unknown_authentication_error));
            return;
        }

        // The auth state is updated before handleAuthorizationResponse, so the activity sees the
        // new tokens.
        loginActivity.authStateManager.updateAfterAuthorization(tokenResponse, authException);
        loginActivity.handleAuthorizationResponse(tokenResponse);

        ListDataLoader loader = new ListDataLoader(UserContext.class);
        loader.loadList("UserContext", (results, exception) -> {

            // Only the first returned UserContext is used. An empty list is treated as a failure.
            if (exception == null && results != null && results.size() != 0) {

                long actorId = ((UserContext) results.get(0)).UserId;
                loginActivity.prefs.edit().putLong("actorId", actorId).apply();
                (new LoginCheckRequest()).send();
            } else {
                loginActivity.setLoading(false);
                Log.e("LoginActivity", "Error requesting UserContext from AdministrationService. Error: " + exception);
                loginActivity.showError(loginActivity.getString(R.string.unknown_authentication_error));
            }
        });
    }
}
