/*
 * Checks the identity-card screen as a signed-in user reaches it from the dashboard, using the
 * sign-in, tile and preference helpers of StandInTest together with AppHost. Each test signs in
 * and waits for the preference keys the app writes once it has fetched the card rights and
 * documents. It then builds IdentityCardsActivity from the intent the dashboard started and waits
 * until the wanted pager page has a view. Images are judged by one sampled pixel within a
 * per-channel tolerance, and tests rewrite preference timestamps and rights, or stop and steer the
 * server, to force reloads, failures and visibility changes.
 */
package de.dorsatro.tordatro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.StandInTest;

import net.openid.appauth.AuthState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import app.identity.IdentityCardInfoFragment;
import app.identity.StudentIdentityCardFragment;
import app.identity.TransportTicketFragment;
import app.session.CardType;
import stubhost.AppHost;

/** The identity cards (issue 12) against the stand-in server: student both cards, lecturer none. */
public class IdentityCardsTest extends StandInTest {

    /**
     * Runs before every test, so each screen built afterwards draws frames only when waitFor or
     * idleFor moves the main looper's clock.
     */
    @Before
    public void framesFollowTheClock() {
        // The transport ticket slides for ever; frames come only as the clock goes on.
        ShadowChoreographer.setPaused(true);
    }

    /** Taps the identity card tile of the dashboard and opens the screen it starts. */
    private IdentityCardsActivity openCards(Activity dashboard) {
        // tapTile makes the dashboard start the card screen; the activity is then built by hand
        // from that recorded intent, so it sees the same extras the dashboard sent.
        tapTile(dashboard, R.string.dashboard_title_identity_card);
        return Robolectric.buildActivity(IdentityCardsActivity.class, AppHost.nextStarted(IdentityCardsActivity.class)).setup().get();
    }

    /** Signs in as the student and lets the dashboard fetch the rights and the three documents. */
    private Activity studentDashboard() throws Exception {
        Activity dashboard = signIn("student");
        // All three document timestamps and a nonzero rights update must be present, so the card
        // screen opens only after the dashboard's downloads and its rights check are done.
        AppHost.waitFor(() -> prefs.contains("GeneratedDocument_101_Last_Modified") && prefs.contains("GeneratedDocument_102_Last_Modified")
                && prefs.contains("GeneratedDocument_103_Last_Modified") && prefs.getLong("IdentityCards_Permissions_Last_Update", 0) > 0);
        return dashboard;
    }

    private static <T extends Fragment> T page(IdentityCardsActivity cards, Class<T> type) {
        // A one-element array lets the lambda hand its find back, since a lambda cannot assign a
        // local of the enclosing method.
        Fragment[] found = new Fragment[1];
        AppHost.waitFor(() -> {
            for (Fragment f : cards.getSupportFragmentManager().getFragments()) {
                // A page counts only once its view exists; when several fragments match, the last
                // one in the manager's list wins.
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Whether the image shows about the colour (RRGGBB); images pass through RGB_565 and JPEG. */
    private static boolean shows(int colour, View page, int imageId) {
        Drawable image = ((ImageView) page.findViewById(imageId)).getDrawable();
        // Gives false while the ImageView holds no drawable or a non-bitmap one, so waitFor keeps
        // polling until the decoded image is in place.
        return image instanceof BitmapDrawable && near(colour, ((BitmapDrawable) image).getBitmap().getPixel(4, 4));
    }

    private static boolean near(int colour, int pixel) {
        // Shifts 0, 8 and 16 pick the blue, green and red bytes, and alpha is ignored; each may
        // differ by at most 16. For example, 0x2E7D32 against pixel 0xFF307A30 gives differences
        // 2, 3 and 2 and passes, while against 0xFF2E7D12 it fails at once on blue, 0x32 against
        // 0x12, a difference of 32.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((colour >> shift & 0xFF) - (pixel >> shift & 0xFF)) > 16) {
                return false;
            }
        }
        return true;
    }

    private String accessToken() throws Exception {
        // The app keeps its AppAuth state as JSON under authState; deserializing it yields the
        // access token currently in use.
        return AuthState.jsonDeserialize(prefs.getString("authState", "")).getAccessToken();
    }

    @Test
    public void userWithoutRightsSeesTheInfoPageAndCanAskAgain() throws Exception {
        Activity dashboard = signIn("lecturer");
        AppHost.waitFor(() -> prefs.getLong("IdentityCards_Permissions_Last_Update", 0) > 0);
        // The default of true makes these checks fail if the key is missing, so they prove the app
        // stored false.
        assertFalse(prefs.getBoolean("Permission_ViewStudentId", true));
        assertFalse(prefs.getBoolean("Permission_ViewTransportTicket", true));

        IdentityCardsActivity cards = openCards(dashboard);
        IdentityCardInfoFragment info = page(cards, IdentityCardInfoFragment.class);
        // With neither right, the adapter holds just NoCard, which shows the info page, and the
        // card view is hidden.
        assertEquals(Arrays.asList(CardType.NoCard), cards.cardAdapter.cards);
        assertEquals(View.GONE, cards.findViewById(R.id.cardView).getVisibility());

        // onRefresh must rerun the rights check, seen as a newer timestamp, and with still no
        // rights the list stays at NoCard.
        long checked = prefs.getLong("IdentityCards_Permissions_Last_Update", 0);
        info.onRefresh();
        AppHost.waitFor(() -> prefs.getLong("IdentityCards_Permissions_Last_Update", 0) > checked);
        assertEquals(Arrays.asList(CardType.NoCard), cards.cardAdapter.cards);
    }

    @Test
    public void studentPagesThroughCachedCardsThatFollowNewIssues() throws Exception {
        Activity dashboard = studentDashboard();
        IdentityCardsActivity cards = openCards(dashboard);
        assertTrue(prefs.getBoolean("Permission_ViewStudentId", false) && prefs.getBoolean("Permission_ViewTransportTicket", false));
        // The list order sets the tab order: student ID at position 0, transport ticket at 1.
        assertEquals(Arrays.asList(CardType.IdentityCard, CardType.TransportTicket), cards.cardAdapter.cards);
        TabLayout tabs = cards.findViewById(R.id.pager_tabs);
        assertEquals(app.getString(R.string.cardtype_student_id), tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.cardtype_transport_ticket), tabs.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, cards.findViewById(R.id.cardView).getVisibility());

        View id = page(cards, StudentIdentityCardFragment.class).getView();
        // Both the card picture and its QR code must show the colour the server issued; waitFor
        // allows for the images arriving after the page appears.
        AppHost.waitFor(() -> shows(0x2E7D32, id, R.id.identityCardImage) && shows(0x1565C0, id, R.id.identityCardQrCode));
        cards.pager.setCurrentItem(1);
        View ticket = page(cards, TransportTicketFragment.class).getView();
        AppHost.waitFor(() -> shows(0xC62828, ticket, R.id.transportTicketImage));

        // Half a day later a new ticket has been issued, the student ID has not; the app starts again.
        server.reissueDocument("student", "103", "F9A825");
        long issued = prefs.getLong("GeneratedDocument_103_Last_Modified", 0);
        // 13 hours back, more than half a day, makes both cards old enough for the restarted app
        // to check them again.
        long halfADayAgo = System.currentTimeMillis() - 13 * 60 * 60 * 1000L;
        prefs.edit().putLong("TransportTicket_Last_Update", halfADayAgo).putLong("IdentityCard_Last_Update", halfADayAgo).commit();
        File cachedId = new File(app.getFilesDir(), "StudentCardKey");
        // The cached student-ID file gets a known modification time of 1000 ms; the last check
        // shows the unchanged ID was not written again.
        assertTrue(cachedId.setLastModified(1000));
        Activity later = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        AppHost.waitFor(() -> prefs.getLong("GeneratedDocument_103_Last_Modified", 0) > issued);

        IdentityCardsActivity again = openCards(later);
        again.pager.setCurrentItem(1);
        View newTicket = page(again, TransportTicketFragment.class).getView();
        AppHost.waitFor(() -> shows(0xF9A825, newTicket, R.id.transportTicketImage));
        assertTrue(near(0xF9A825, BitmapFactory.decodeFile(new File(app.getFilesDir(), "StudentPublicTransportKey").getPath()).getPixel(4, 4)));
        assertEquals(1000, cachedId.lastModified());
    }

    @Test
    public void ticketButtonGoesToTheStudentId() throws Exception {
        IdentityCardsActivity cards = openCards(studentDashboard());
        cards.pager.setCurrentItem(1);
        // The ticket page carries a button to the student ID while the user has that right.
        View show = page(cards, TransportTicketFragment.class).getView().findViewById(R.id.buttonShowStudentId);
        assertEquals(View.VISIBLE, show.getVisibility());

        show.performClick();
        assertEquals(0, cards.pager.getCurrentItem());

        // The button hides right after the commit, with no screen rebuilt, so the ticket page
        // reacts to the rights preference as it changes.
        prefs.edit().putBoolean("Permission_ViewStudentId", false).commit();
        assertEquals(View.GONE, show.getVisibility());
    }

    @Test
    public void ticketPageSurvivesARecreatedScreen() throws Exception {
        studentDashboard();
        ActivityController<IdentityCardsActivity> cards = Robolectric.buildActivity(IdentityCardsActivity.class).setup();
        cards.get().pager.setCurrentItem(1);
        page(cards.get(), TransportTicketFragment.class);
        // FragmentStateAdapter uses containsItem with getItemId to decide which saved fragments
        // still belong to it, so page 1's id must be reported as held.
        assertTrue(cards.get().cardAdapter.containsItem(cards.get().cardAdapter.getItemId(1)));

        Bundle saved = new Bundle();
        // The state is saved while the screen is paused and stopped, then a new screen is built
        // from that bundle.
        cards.pause().saveInstanceState(saved).stop().destroy();
        IdentityCardsActivity again = Robolectric.buildActivity(IdentityCardsActivity.class).setup(saved).get();
        again.pager.setCurrentItem(1);
        // The click on the restored page must move the new screen's pager, so the restored
        // fragment has to reach the new activity, not the destroyed one.
        page(again, TransportTicketFragment.class).getView().findViewById(R.id.buttonShowStudentId).performClick();
        assertEquals(0, again.pager.getCurrentItem());
    }

    @Test
    public void oldCardsCountAsUpdatedOnlyOnceDownloadedAndAreNotReloadedAfterTheScreenIsGone() throws Exception {
        Activity dashboard = studentDashboard();
        long halfADayAgo = System.currentTimeMillis() - 13 * 60 * 60 * 1000L;
        prefs.edit().putLong("IdentityCard_Last_Update", halfADayAgo).commit();
        // With the server stopped, the reload of the old student ID fails and the screen shows a
        // toast.
        server.stop();
        ShadowToast.reset();
        page(openCards(dashboard), StudentIdentityCardFragment.class);
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The update time stays where the test put it, since nothing was downloaded.
        assertEquals(halfADayAgo, prefs.getLong("IdentityCard_Last_Update", 0));

        // A second screen is opened and destroyed at once; the looper then runs a second of queued
        // work, and the test passes if none of it throws once the screen is gone.
        ActivityController<IdentityCardsActivity> left = Robolectric.buildActivity(IdentityCardsActivity.class).setup();
        page(left.get(), StudentIdentityCardFragment.class);
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void expiredAccessTokenIsRefreshedThroughTheIdentityServer() throws Exception {
        // AppAuth refreshes a minute before expiry, so tokens that live 30 s are always refreshed.
        server.setTokenLifetime(30);
        // The short token lifetime is set before sign-in, so the tokens issued for this session
        // are the short-lived ones.
        IdentityCardsActivity cards = openCards(studentDashboard());
        StudentIdentityCardFragment id = page(cards, StudentIdentityCardFragment.class);
        String expired = accessToken();
        server.expireAccessTokens();

        long checked = prefs.getLong("IdentityCards_Permissions_Last_Update", 0);
        id.onRefresh();
        AppHost.waitFor(() -> prefs.getLong("IdentityCards_Permissions_Last_Update", 0) > checked);
        assertNotEquals(expired, accessToken());
    }

    @Test
    public void refusedRefreshSendsTheUserToSignIn() throws Exception {
        server.setTokenLifetime(30);
        IdentityCardsActivity cards = openCards(studentDashboard());
        StudentIdentityCardFragment id = page(cards, StudentIdentityCardFragment.class);
        // Signing out at the identity server elsewhere revokes the app's refresh token.
        String idToken = AuthState.jsonDeserialize(prefs.getString("authState", "")).getIdToken();
        AppHost.browse(new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "/identity/connect/endsession?id_token_hint=" + idToken)), null);

        // With the refresh token revoked, the refresh fails and the app starts the dashboard,
        // which starts the server choice, which leads to the login screen; each screen is built
        // from the intent the one before it started.
        id.onRefresh();
        Robolectric.buildActivity(DashboardActivity.class, AppHost.nextStarted(DashboardActivity.class)).setup();
        Activity serverChoice = Robolectric.buildActivity(ServerConfigurationActivity.class,
                AppHost.nextStarted(ServerConfigurationActivity.class)).setup().get();
        assertTrue(AppHost.chooseServer(serverChoice).get() instanceof LoginActivity);
    }

    @Test
    public void studentIdShowsTheIssuerPage() throws Exception {
        WebView issuer = page(openCards(studentDashboard()), StudentIdentityCardFragment.class).getView().findViewById(R.id.issuerInfoWebView);
        // The issuer page is a bundled asset that the WebView loads from the android_asset folder.
        assertEquals("file:///android_asset/identity_card_issuer.html", shadowOf(issuer).getLastLoadedUrl());
        try (InputStream page = app.getAssets().open("identity_card_issuer.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains(app.getString(R.string.university_name)));
        }
    }
}
