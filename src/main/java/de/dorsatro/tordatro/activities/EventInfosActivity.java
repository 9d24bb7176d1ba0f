/*
 * Shows an event's stored info texts as HTML in a WebView and refreshes them from the server on
 * request. loadEventInfos reads the entries from EventInfoDao and fills a template asset, and it
 * runs once in onCreate and again after each successful refresh. A refresh sends an
 * EventDetailsLoader request, and its outcome comes back as a local broadcast to resultReceiver,
 * registered in onResume and unregistered in onPause. Password errors open ModalPasswordDialog,
 * and cancelling that dialog finishes this screen. onStart asks for a refresh after 500 ms when
 * the event's last-update time is at least 12 hours old.
 */
package de.dorsatro.tordatro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.database.EventInfoDao;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Event;
import de.dorsatro.tordatro.models.EventInfo;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;
import app.tordatro.core.TordaTroException;
import app.tordatro.core.EventDetailsLoader;

import java.util.ArrayList;
import java.util.Iterator;

public class EventInfosActivity extends androidx.appcompat.app.AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private EventInfoDao database;
    private Event event;
    private SwipeRefreshLayout refreshLayout;
    private WebView webView;
    private SharedPreferences preferences;
    /**
     * True from sending a request until resultReceiver gets an answer; onResume uses it to send
     * again a request whose answer arrived while paused.
     */
    private boolean loading = false;
    /**
     * One receiver serves both the "GETEVENTINFO" and the "LOGINCHECK" actions registered in
     * onResume.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventInfosActivity.this.loading = false;
            EventInfosActivity.this.refreshLayout.setRefreshing(false);
            // A broadcast without the "success" extra counts as a failure and goes to the error
            // handling below.
            if (intent.getBooleanExtra("success", false)) {
                EventInfosActivity.this.loadEventInfos();
                return;
            }
            String errorMessage = intent.getStringExtra("errorMessage");
            TordaTroException.ErrorType errorType = (TordaTroException.ErrorType) intent.getSerializableExtra("errorCode");
            switch (errorType) {
                // Both password cases open the dialog with successResultCode as the request code,
                // which onActivityResult checks for.
                case ReenterPassword:
                case RequirePasswordChange:
                    Intent passwordDialog = new Intent(EventInfosActivity.this.getApplicationContext(), ModalPasswordDialog.class);
                    passwordDialog.putExtra("message", errorMessage);
                    EventInfosActivity.this.startActivityForResult(passwordDialog, ModalPasswordDialog.successResultCode);
                    return;
                default:
                    // Any other error type is shown as a long toast with the broadcast's message.
                    Toast.makeText(EventInfosActivity.this.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    return;
            }
        }
    };

    private void loadEventInfos() {
        this.database.open();
        ArrayList<EventInfo> eventInfos = this.database.getByEventId(this.event.eventId);
        this.database.close();
        String content = "";
        Iterator<EventInfo> it = eventInfos.iterator();
        while (it.hasNext()) {
            EventInfo eventInfo = it.next();
            // The subject is HTML-escaped, and a null subject becomes empty; the description is
            // inserted as it is, so its own markup is rendered.
            content = (((content + "<p><b>" + TextUtils.htmlEncode(eventInfo.strSubject == null ? "" : eventInfo.strSubject) + "</b><br/>") + eventInfo.strDescription) + "</p>");
        }
        // Masking with 16777215 (0xFFFFFF) drops the alpha byte before the color goes into the
        // template, e.g. 0xFF6A1B9A becomes "6a1b9a".
        String html = WebViewActivity.readAssetText(this, "webViewTemplate.html").replace("%BACKGROUNDCOLOR%", "#" + Integer.toHexString(getResources().getColor(R.color.mensaPurple) & 16777215)).replace("%CONTENT%", content).replace("background-color:%BACKGROUNDCOLOR%;", "");
        this.webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
    }

    @Override
    public void onRefresh() {
        if (!this.loading) {
            this.loading = true;
            this.refreshLayout.setRefreshing(true);
            // No result is returned here; the outcome arrives later through resultReceiver.
            new EventDetailsLoader(this.event.eventId).send();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a cancelled password dialog closes the screen; other results are ignored.
        if (requestCode == ModalPasswordDialog.successResultCode && resultCode == ModalPasswordDialog.cancelResultCode) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_event_infos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_event_infos);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });
        // The "event" extra is required: its eventId selects the stored infos, the refresh request
        // and the last-update key.
        this.event = getIntent().getParcelableExtra("event");
        this.database = new EventInfoDao(this);
        this.webView = findViewById(R.id.itemWebView);
        this.refreshLayout = findViewById(R.id.webView_swipeRefreshLayout);
        this.preferences = getSharedPreferences("tordaTro", MODE_PRIVATE);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeResources(R.color.mensaBlue2, R.color.mensaBlue, R.color.mensaPurple2, R.color.mensaPurple);
        // Shows the stored infos at once, before any refresh has run.
        loadEventInfos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // 16908332 is android.R.id.home, the Up button; every other item is consumed without
        // action.
        if (menuItem.getItemId() == 16908332) {
            finish();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcast reaches this screen while it is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.resultReceiver, new IntentFilter("GETEVENTINFO"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.resultReceiver, new IntentFilter("LOGINCHECK"));
        // A refresh still running when this screen paused has lost its result, so it is sent
        // again.
        if (this.loading) {
            // Cleared first so that the guard in onRefresh lets the new request through.
            this.loading = false;
            this.onRefresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 43200000 ms is 12 hours; an event with no stored time reads as 0 and always triggers a
        // refresh.
        if (System.currentTimeMillis() - this.preferences.getLong("EventInfo_Last_Update_" + this.event.eventId, 0) >= 43200000) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventInfosActivity.this.onRefresh();
                }
            }, 500);
        }
    }
}
