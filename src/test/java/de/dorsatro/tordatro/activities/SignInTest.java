/*
 * Drives the sign-in flow end to end under Robolectric. AppHost opens the screens the app starts,
 * stands in for the browser that AppAuth uses, and waits for background work, and each test then
 * checks what the app shows and keeps in its preferences. The cases are a first sign-in with
 * accepted terms, refused authorization and code exchange, declined terms that sign out at the
 * identity server, session renewal, a demanded password change and login checks. Screens are built
 * from the intents that AppHost.nextStarted hands back, so a test must take each intent before it
 * builds the screen that belongs to it.
 */
package de.dorsatro.tordatro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.StandInTest;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import app.flags.SessionState;
import app.tordatro.core.AuthStateManager;
import app.tordatro.core.GetMessagesRequest;
import app.tordatro.core.LocalPreferences;
import app.tordatro.core.LoginCheckRequest;
import app.tordatro.core.TordaTroException;
import stubhost.AppHost;

public class SignInTest extends StandInTest {

    /**
     * Builds a fresh dashboard and opens every screen it starts, returning the last one opened;
     * the first test checks that this is the server configuration screen.
     */
    private Activity serverChoice() throws Exception {
        return AppHost.followScreens(Robolectric.buildActivity(DashboardActivity.class).setup().get());
    }

    @Test
    public void newUserChoosesServerSignsInAndAcceptsTerms() throws Exception {
        Activity serverChoice = serverChoice();
        assertTrue(serverChoice instanceof ServerConfigurationActivity);

        Activity dashboard = AppHost.signIn(serverChoice, "student");

        // After sign-in the preferences hold the chosen server's mobile endpoint, its key and the
        // signed-in student's actor id and type.
        assertEquals(server.baseUrl() + "/cgi/mobile", prefs.getString("cnurl", ""));
        assertEquals("stand-in-apikey-2024", prefs.getString("cnkey", ""));
        assertEquals(1001L, prefs.getLong("actorId", 0));
        assertEquals("STD", prefs.getString("actorType", ""));
        assertFalse(LocalPreferences.getInstance().getValue("sessionid").isEmpty());
        // Accepting the terms stores the agreement date the server sent.
        assertEquals("2019-06-18", prefs.getString("Last_Accepted_Agreements", ""));
        // Messages are fetched in the background after the dashboard opens, so their update time
        // is awaited rather than read at once.
        AppHost.waitFor(() -> prefs.getLong("Message_Last_Update", 0) > 0);
        // followScreens returns the same dashboard only when nothing else was started, so no
        // further screen such as the terms is pending.
        assertEquals(dashboard, AppHost.followScreens(dashboard));
    }

    @Test
    public void refusedSignInShowsTheErrorAndLetsTheUserTryAgain() throws Exception {
        ActivityController<LoginActivity> login = AppHost.chooseServer(serverChoice());

        // The identity server refuses "nobody", so the login screen gets an error back instead of
        // a session.
        AppHost.authorize(login.get(), "nobody");

        TextView error = login.get().findViewById(R.id.loginError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.unknown_authentication_error), error.getText().toString());
        // The button is enabled again, so the same login screen can retry, as the next authorize
        // call does.
        assertTrue(login.get().findViewById(R.id.loginButton).isEnabled());

        AppHost.authorize(login.get(), "lecturer");
        assertNotNull(AppHost.nextStarted(DashboardActivity.class));
        // "DOZ" is the actor type stored for the lecturer account.
        assertEquals("DOZ", prefs.getString("actorType", ""));
    }

    @Test
    public void refusedCodeExchangeAndUnknownUserContextShowTheError() throws Exception {
        ActivityController<LoginActivity> login = AppHost.chooseServer(serverChoice());
        TextView error = login.get().findViewById(R.id.loginError);

        // Calls the token callback directly with no response and INVALID_GRANT, so the failed
        // exchange is checked without running the browser.
        new TokenExchangeCallback(login.get()).onTokenRequestCompleted(null, AuthorizationException.TokenRequestErrors.INVALID_GRANT);
        assertEquals(app.getString(R.string.unknown_authentication_error), error.getText().toString());
        assertTrue(login.get().findViewById(R.id.loginButton).isEnabled());

        // The text is cleared first, so the wait below ends only when the guest sign-in writes its
        // own message.
        error.setText("");
        AppHost.authorize(login.get(), "guest");
        AppHost.waitFor(() -> error.getText().length() > 0);
        assertEquals(app.getString(R.string.unknown_authentication_error), error.getText().toString());
        // An empty session id shows that nothing from the failed sign-in was kept.
        assertEquals("", LocalPreferences.getInstance().getValue("sessionid"));
        assertTrue(login.get().findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void declinedTermsSignOutAtTheIdentityServerAndSignInWorksAgain() throws Exception {
        AppHost.authorize(AppHost.chooseServer(serverChoice()).get(), "student");
        ActivityController<DashboardActivity> dashboard =
                Robolectric.buildActivity(DashboardActivity.class, AppHost.nextStarted(DashboardActivity.class)).setup();
        ActivityController<TermsOfUseActivity> terms =
                Robolectric.buildActivity(TermsOfUseActivity.class, AppHost.nextStarted(TermsOfUseActivity.class)).setup();
        // The dashboard is paused while the terms screen is on top, as the system would do, and
        // resumed after the decline so it can react to it.
        dashboard.pause();
        terms.get().findViewById(R.id.declineTermsButton).performClick();
        dashboard.resume();

        // Declining leads to LogoutActivity, whose AppAuth request is played in the browser with
        // no user, since signing out asks for none.
        Robolectric.buildActivity(LogoutActivity.class, AppHost.nextStarted(LogoutActivity.class)).setup();
        AppHost.runInBrowser(AppHost.nextStarted(AuthorizationManagementActivity.class), null);
        assertNotNull(AppHost.nextStarted(LoginActivity.class));

        // Exactly one end-session request reached the server, and the actor type and accepted
        // agreements were cleared.
        assertEquals(1, server.endSessionRequests().size());
        assertEquals("", prefs.getString("actorType", ""));
        assertEquals("", prefs.getString("Last_Accepted_Agreements", ""));

        Activity serverChoiceAgain = Robolectric.buildActivity(ServerConfigurationActivity.class,
                AppHost.nextStarted(ServerConfigurationActivity.class)).setup().get();
        AppHost.authorize(AppHost.chooseServer(serverChoiceAgain).get(), "student");
        AppHost.waitFor(() -> prefs.getString("actorType", "").equals("STD"));
        // A fresh sign-in leaves logoutRequested false, so the earlier sign-out does not carry
        // over.
        assertFalse(SessionState.logoutRequested);
    }

    @Test
    public void forgottenSessionIsRenewedOnceThenTooManyRelogs() throws Exception {
        signIn("student");
        String firstSession = LocalPreferences.getInstance().getValue("sessionid");

        // With every session forgotten, the request finds its session gone; the app signs in again
        // and the request succeeds under a new session id.
        server.forgetAllSessions();
        AtomicReference<Intent> renewed = result("GETMESSAGES");
        new GetMessagesRequest().send();
        AppHost.waitFor(() -> renewed.get() != null);
        assertTrue(renewed.get().getBooleanExtra("success", false));
        assertNotEquals(firstSession, LocalPreferences.getInstance().getValue("sessionid"));

        // A second loss is not renewed: the request fails with TooManyRelogs.
        server.forgetAllSessions();
        AtomicReference<Intent> refused = result("GETMESSAGES");
        new GetMessagesRequest().send();
        AppHost.waitFor(() -> refused.get() != null);
        assertFalse(refused.get().getBooleanExtra("success", true));
        assertEquals(TordaTroException.ErrorType.TooManyRelogs, refused.get().getSerializableExtra("errorCode"));
    }

    @Test
    public void demandedPasswordChangeOpensTheDialogAndKeepingThePasswordLetsTheUserGoOn() throws Exception {
        // The "renew" user is one whose password change the server demands.
        signIn("renew");
        Intent demand = AppHost.nextStarted(ModalPasswordDialog.class);
        assertEquals(app.getString(R.string.error_require_password_change), demand.getStringExtra("message"));

        ActivityController<ModalPasswordDialog> dialog = Robolectric.buildActivity(ModalPasswordDialog.class, demand).setup();
        assertEquals(demand.getStringExtra("message"),
                ((TextView) dialog.get().findViewById(R.id.setdeviceErrorText)).getText().toString());

        // The portal button opens portalURL with ACTION_VIEW.
        dialog.get().findViewById(R.id.setdeviceVisitPortal).performClick();
        Intent portal = shadowOf(dialog.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals(app.getString(R.string.portalURL), portal.getDataString());

        // Keeping the password sets passwordChangeRequested and finishes the dialog with
        // cancelResultCode.
        dialog.get().findViewById(R.id.setdeviceKeepCurrentPassword).performClick();
        assertTrue(SessionState.passwordChangeRequested);
        assertEquals(ModalPasswordDialog.cancelResultCode, shadowOf(dialog.get()).getResultCode());
        assertTrue(dialog.get().isFinishing());

        // Still demanded: the dashboard goes on with its refresh, and the server's answer opens the dialog again.
        AppHost.followScreens(dialog.get());
        Robolectric.buildActivity(DashboardActivity.class).setup();
        assertEquals(demand.getStringExtra("message"), AppHost.nextStarted(ModalPasswordDialog.class).getStringExtra("message"));

        // Changed at the portal: the dashboard shows with its badges and no dialog.
        AppHost.followScreens(dialog.get());
        // Once the server records the change, the dashboard's refresh succeeds; a visible badge
        // shows that the refresh came through.
        server.passwordChanged("renew");
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        AppHost.waitFor(() -> find(dashboard.findViewById(R.id.dashboardItems), v -> v.getVisibility() == View.VISIBLE
                && (v.getId() == R.id.dashboardBadgeLeft || v.getId() == R.id.dashboardBadgeRight)) != null);
        assertEquals(dashboard, AppHost.followScreens(dashboard));

        // A successful login check closes the dialog as a success.
        ActivityController<ModalPasswordDialog> checked = Robolectric.buildActivity(ModalPasswordDialog.class, demand).setup();
        // A login check that succeeds closes the open dialog with successResultCode.
        new LoginCheckRequest().send();
        AppHost.waitFor(() -> checked.get().isFinishing());
        assertEquals(ModalPasswordDialog.successResultCode, shadowOf(checked.get()).getResultCode());
    }

    @Test
    public void loginCheckReportsATokenRefreshThatCannotReachTheIdentityServer() throws Exception {
        signIn("student");
        AuthState state = AuthStateManager.getInstance(app).getAuthState();
        // Forcing a token refresh and then stopping the server makes the refresh before the login
        // check fail, and the result reports no success.
        state.setNeedsTokenRefresh(true);
        AuthStateManager.getInstance(app).updateState(state);
        server.stop();
        AtomicReference<Intent> failed = result("LOGINCHECK");
        new LoginCheckRequest().send();
        AppHost.waitFor(() -> failed.get() != null);
        assertFalse(failed.get().getBooleanExtra("success", true));
    }

    @Test(expected = TordaTroException.class)
    public void loginCheckWithoutSessionInRefreshHeaderIsInvalidLogin() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        // The REFRESH header sends the client to the start page with no session in the address,
        // which parseResponse treats as an invalid login.
        headers.put("REFRESH", "0; URL=/cgi/mobile?APPNAME=TordaTro&PRGNAME=STARTPAGE_DISPATCH");
        new LoginCheckRequest().parseResponse(headers, "<html></html>");
    }
}
