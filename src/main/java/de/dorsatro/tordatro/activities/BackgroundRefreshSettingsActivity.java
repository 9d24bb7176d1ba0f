/*
 * Lets the user turn background refresh on or off, choose how often it runs and limit it to Wi-Fi.
 * Each choice is stored in the "tordaTro" shared preferences under backgroundRefreshActive,
 * backgroundRefreshInterval and backgroundRefreshWifi. Every control sends its clicks to onClick,
 * which writes the preference. For the on switch and the interval buttons, onClick also cancels
 * the pending BackgroundUpdateReceiver alarm and calls
 * DeviceBootReceiver.scheduleBackgroundUpdate. onCreate rebuilds the controls from the same keys
 * and defaults, so those must stay in step with onClick.
 */
package de.dorsatro.tordatro.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;

import app.session.BackgroundUpdateReceiver;
import app.session.DeviceBootReceiver;
import app.session.DiagnosticLog;

public class BackgroundRefreshSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Assigned in onCreate before any listener is attached, so onClick and setRefreshInterval can
     * rely on it being set.
     */
    private SharedPreferences preferences;

    /**
     * Stores the interval in milliseconds, then cancels the current alarm and reschedules.
     * AlarmManager.cancel only removes alarms whose intent matches, so the PendingIntent is
     * rebuilt with the same receiver class, request code 0 and flags. The preference is written
     * first, so the new value is already in memory when scheduleBackgroundUpdate runs.
     */
    private void setRefreshInterval(long interval) {
        preferences.edit().putLong("backgroundRefreshInterval", interval).apply();
        Intent i = new Intent(this, BackgroundUpdateReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pi);
        DeviceBootReceiver.scheduleBackgroundUpdate(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; an id without a case is ignored.
        switch (view.getId()) {
            case R.id.backgroundRefresh:
                Switch enableBackground = (Switch)view;
                preferences.edit().putBoolean("backgroundRefreshActive", enableBackground.isChecked()).apply();
                // Turning refresh on always resets the interval to 30 minutes (1000 * 60 * 30 =
                // 1,800,000 ms), whatever was chosen before it was switched off.
                if (enableBackground.isChecked()) {
                    findViewById(R.id.backgroundRefreshOptions).setVisibility(View.VISIBLE);
                    preferences.edit().putLong("backgroundRefreshInterval", 1000 * 60 * 30).apply();
                    DeviceBootReceiver.scheduleBackgroundUpdate(this);
                } else {
                    // Turning refresh off cancels the alarm the same way setRefreshInterval does.
                    // The setChecked calls below only reset the controls, because programmatic
                    // changes do not fire the click listener. The stored interval and Wi-Fi values
                    // therefore stay as they were.
                    Intent i = new Intent(this, BackgroundUpdateReceiver.class);
                    PendingIntent pi = PendingIntent.getBroadcast(this, 0, i,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                    AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    manager.cancel(pi);
                    findViewById(R.id.backgroundRefreshOptions).setVisibility(View.GONE);
                    ((RadioButton)findViewById(R.id.half_hour)).setChecked(true);
                    ((Switch)findViewById(R.id.wifiOnlySwitch)).setChecked(true);
                }
                break;
            case R.id.wifiOnlySwitch:
                Switch wifiOnlySwitch = (Switch)view;
                preferences.edit().putBoolean("backgroundRefreshWifi", wifiOnlySwitch.isChecked()).apply();
                break;
            // Each radio button passes its interval in milliseconds, for example 15 * 1000 * 60 =
            // 900,000 ms for a quarter hour.
            case R.id.quater_hour:
                setRefreshInterval(15 * 1000 * 60);
                break;
            case R.id.half_hour:
                setRefreshInterval(30 * 1000 * 60);
                break;
            case R.id.hour:
                setRefreshInterval(60 * 1000 * 60);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_refresh_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.background_refresh);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keep the toolbar clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(0, top, 0, 0);
            return insets;
        });

        preferences = getSharedPreferences("tordaTro", MODE_PRIVATE);
        findViewById(R.id.quater_hour).setOnClickListener(this);
        findViewById(R.id.half_hour).setOnClickListener(this);
        findViewById(R.id.hour).setOnClickListener(this);
        findViewById(R.id.backgroundRefresh).setOnClickListener(this);
        findViewById(R.id.wifiOnlySwitch).setOnClickListener(this);
        if (DiagnosticLog.isDebuggable()) findViewById(R.id.backgroundRefreshUpdateNow).setVisibility(View.VISIBLE);

        // Controls are restored only when refresh is active; otherwise the layout defaults stand.
        // An interval other than exactly 15, 30 or 60 minutes leaves no radio button checked. The
        // Wi-Fi switch defaults to on when no value was stored.
        if (preferences.getBoolean("backgroundRefreshActive", false)) {
            ((Switch)findViewById(R.id.backgroundRefresh)).setChecked(true);
            findViewById(R.id.backgroundRefreshOptions).setVisibility(View.VISIBLE);
            long interval = preferences.getLong("backgroundRefreshInterval", 1000 * 60 * 30);
            if (interval == 1000 * 60 * 15) {
                ((RadioButton)findViewById(R.id.quater_hour)).setChecked(true);
            } else if (interval == 1000 * 60 * 30) {
                ((RadioButton)findViewById(R.id.half_hour)).setChecked(true);
            } else if (interval == 1000 * 60 * 60) {
                ((RadioButton)findViewById(R.id.hour)).setChecked(true);
            }
            ((Switch)findViewById(R.id.wifiOnlySwitch)).setChecked(preferences.getBoolean("backgroundRefreshWifi", true));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, and every item is reported as handled by returning true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
