/*
 * Handles sign-in on the login screen. One receiver handles both LOGINCHECK and GETPERSONTYPE
 * broadcasts; it is registered in onCreate and removed in onDestroy. login() takes one of two
 * paths: the AppAuth browser flow, which returns through onActivityResult and a code-for-token
 * exchange, or the form's credentials stored in LocalPreferences followed by a LOGINCHECK.
 * setLoading and showError drive the button, the progress view and the error text on both paths.
 */
package de.dorsatro.tordatro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.TordaTroApplication;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.IdToken;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import java.util.List;

import app.flags.SessionState;
import app.session.ResourceChecks;
import app.tordatro.core.AuthStateManager;
import app.tordatro.core.LocalPreferences;
import app.tordatro.core.LoginCheckRequest;
import app.tordatro.core.PasswordCipher;
import app.tordatro.core.PersonTypeRequest;

/**
 * Signs the user in. With an identity server (ResourceChecks.usesIdentityServer) it runs the AppAuth
 * authorization and TokenExchangeCallback goes on after the code exchange; otherwise LOGINCHECK
 * checks the username and password of the form. A successful LOGINCHECK is followed by
 * GETPERSONTYPE, whose actor type is stored before the dashboard opens.
 */
public class LoginActivity extends AppCompatActivity {

	/**
	 * Marks the AppAuth result; onActivityResult ignores results with any other request code.
	 */
	private static final int AUTHORIZATION_REQUEST = 100;

	AuthStateManager authStateManager;
	SharedPreferences prefs;

	/**
	 * Any failure ends the loading state and shows the errorMessage extra set by RequestManager. A
	 * LOGINCHECK success chains GETPERSONTYPE, and the GETPERSONTYPE success finishes the sign-in.
	 */
	private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			if (!data.getBooleanExtra("success", false)) {
				setLoading(false);
				showError(data.getStringExtra("errorMessage"));
				return;
			}

			if (data.getStringExtra("requestType").equals("LOGINCHECK")) {
				new PersonTypeRequest().send();
			} else {
				// A user with both roles gets the first one the server names.
				List actorTypes = (List) data.getSerializableExtra("response");
				// An empty list throws IndexOutOfBoundsException here.
				prefs.edit().putString("actorType", (String) actorTypes.get(0)).apply();
				SessionState.logoutRequested = false;
				TordaTroApplication.openDashboard();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		authStateManager = AuthStateManager.getInstance(this);
		prefs = getSharedPreferences("tordaTro", Context.MODE_PRIVATE);

		// Only in-process broadcasts for these two actions arrive here.
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("GETPERSONTYPE"));

		// The identity server asks for the credentials itself.
		if (ResourceChecks.usesIdentityServer()) {
			findViewById(R.id.loginCredentials).setVisibility(View.GONE);
		}

		findViewById(R.id.loginButton).setOnClickListener(view -> login());
	}

	@Override
	protected void onDestroy() {
		// After this, results of requests still running are no longer delivered to this screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
		super.onDestroy();
	}

	private void login() {
		setLoading(true);

		if (ResourceChecks.usesIdentityServer()) {
			// The issuer's discovery document supplies the endpoints; a null configuration means
			// discovery failed, and ex carries the reason.
			AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(getString(R.string.identity_server_url)), (configuration, ex) -> {
				if (configuration == null) {
					setLoading(false);
					Log.e("LoginActivity", "Unable to fetch the identity server configuration. Exception: " + ex);
					showError(getString(R.string.unknown_authentication_error));
					return;
				}

				// The new state has no AuthorizationException, so updateState leaves the stored
				// password as it is. onActivityResult then loads this state and adds the
				// authorization response to it.
				authStateManager.updateState(new AuthState(configuration));

				// offline_access asks for a refresh token, which handleAuthorizationResponse later
				// stores as the password.
				AuthorizationRequest request = new AuthorizationRequest.Builder(configuration,
						getString(R.string.identity_client_id), ResponseTypeValues.CODE,
						Uri.parse(getString(R.string.identity_redirect_uri)))
						.setScope("openid profile offline_access")
						.build();

				startActivityForResult(TordaTroApplication.getAuthService().getAuthorizationRequestIntent(request), AUTHORIZATION_REQUEST);
			});
		} else {
			String username = ((EditText) findViewById(R.id.loginUsername)).getText().toString();
			byte[] password = ((EditText) findViewById(R.id.loginPassword)).getText().toString().getBytes();

			// Stored hashed, as ModalPasswordDialog stores a new password.
			LocalPreferences.getInstance().put("username", username);
			// The cipher key joins the package name and the username, so the stored value depends
			// on both.
			LocalPreferences.getInstance().put("password", new PasswordCipher(getPackageName() + "|" + username).encrypt(password));

			// The answer arrives as a LOGINCHECK broadcast at resultReceiver.
			new LoginCheckRequest().send();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != AUTHORIZATION_REQUEST) {
			return;
		}

		// A cancelled flow can return no Intent at all, which is treated the same as a failed
		// authorization.
		AuthorizationResponse response = data == null ? null : AuthorizationResponse.fromIntent(data);

		if (response == null) {
			setLoading(false);
			Log.e("LoginActivity", "Authorization failed. Exception: " + (data == null ? null : AuthorizationException.fromIntent(data)));
			showError(getString(R.string.unknown_authentication_error));
			return;
		}

		AuthState state = authStateManager.getAuthState();
		state.update(response, null);
		authStateManager.updateState(state);

		// The code from the authorization response is exchanged for tokens, and
		// TokenExchangeCallback gets the result.
		TordaTroApplication.getAuthService().performTokenRequest(response.createTokenExchangeRequest(), new TokenExchangeCallback(this));
	}

	/**
	 * The identity server keeps the password; the user name of the ID token and the refresh token
	 * stand in for the credentials that the dashboard checks for.
	 */
	void handleAuthorizationResponse(TokenResponse tokenResponse) {
		// The ID token is read from the stored AuthState, so that state must already hold the
		// token response; without an ID token this gives null, and the next line throws.
		IdToken idToken = authStateManager.getAuthState().getParsedIdToken();
		Object username = idToken.additionalClaims.get("preferred_username");

		// Without a preferred_username claim, the token's subject is used as the username.
		LocalPreferences.getInstance().put("username", username != null ? username.toString() : idToken.subject);
		LocalPreferences.getInstance().put("password", tokenResponse.refreshToken);
	}

	void setLoading(boolean loading) {
		findViewById(R.id.loginButton).setEnabled(!loading);
		findViewById(R.id.loginProgress).setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	void showError(String message) {
		TextView errorText = findViewById(R.id.loginError);
		errorText.setText(message);
		errorText.setVisibility(View.VISIBLE);
	}
}
