package de.dorsatro.tordatro.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;

import app.tordatro.core.AuthStateManager;

import app.session.LogoutListener;
import app.session.LogoutTask;
import app.session.ResourceChecks;

import app.flags.SessionState;

/**
 * This subclass of Activity implements the Logout view.
 */
public class LogoutActivity extends Activity implements LogoutListener {

    /**
     * The auth state read at creation; endSession reads the ID token and the endpoint
     * configuration from it.
     */
    private AuthState authState;

    /**
     * Start up activity and initialize layout
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        authState = AuthStateManager.getInstance(this).getAuthState();

        // User is currently logging out
        SessionState.authenticated = false;

        // Log out in the background
        new LogoutTask(this, this).execute();
    }

    /*
     * Suppress back button
     * */
    @Override
    public void onBackPressed() {

    }

    /*
     * Called by LogoutTask when the logout is complete
     * */
    @Override
    public void onComplete() {

        // Go to LoginActivity
        Intent goBack = new Intent(this, LoginActivity.class);

        // Start LoginActivity in a new task, clearing the activities above it
        goBack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goBack);

        // End the AppAuth session
        if(ResourceChecks.usesIdentityServer()) {
            endSession();
        }

        // Open the server configuration if custom servers are allowed
        boolean customServerAllowed = getResources().getBoolean(R.bool.allow_custom_server);

        if (customServerAllowed) {
            // Started after LoginActivity, so the server configuration shows on top of it.
            startActivity(new Intent(this, ServerConfigurationActivity.class));
        }
    }

    /*
     * Ends the user session at the AppAuth authorization server
     * */
    public void endSession() {

        // Without an authorized state there is no ID token to send, so no end-session request is
        // made.
        if (!authState.isAuthorized()) {
            // No logout necessary, as we have no session to invalidate.
            Log.w("LogoutActivity", "Current user is not authorized, so logout is not necessary.");
            return;
        }

        String token = authState.getIdToken();
        AuthorizationServiceConfiguration endpoint = authState.getAuthorizationServiceConfiguration();

        // Build EndSessionRequest
        EndSessionRequest endSessionRequest = new EndSessionRequest.Builder(endpoint)
                .setIdTokenHint(token)
                .setPostLogoutRedirectUri(Uri.parse("com.example.campusapp:/oauth2redirect"))
                .build();

        // DashboardActivity is opened when the end session flow finishes
        Intent postLogoutActivity = new Intent(this, DashboardActivity.class);
        // Request code 0 with FLAG_MUTABLE; the mutable flag lets the auth library fill in the
        // end-session result.
        PendingIntent postLogout = PendingIntent.getActivity(this, 0, postLogoutActivity, PendingIntent.FLAG_MUTABLE);

        // Perform the end session request
        TordaTroApplication.getAuthService().performEndSessionRequest(endSessionRequest, postLogout);
    }
}
