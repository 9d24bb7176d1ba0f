/*
 * Lets the user pick one of three widget display styles, stored as the int 0, 1 or 2 under
 * "WidgetDisplayStyle" in the private "tordaTro" preferences. onCreate checks the radio button for
 * the stored value and registers this activity as the click listener on all three buttons. onClick
 * then writes the new value and asks TordaTroWidgetProvider to refresh the widgets so they redraw
 * with it. In debuggable builds the options and info are hidden and a description is shown
 * instead.
 */
package de.dorsatro.tordatro.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.session.DiagnosticLog;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.widget.TordaTroWidgetProvider;

public class WidgetSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Assigned in onCreate before any click listener is registered, so onClick can rely on it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Maps 0, 1 and 2 to the always-visible, adapt-to-transparency and transparent buttons. Any
     * other stored value leaves all three unchecked.
     */
    private void selectDisplayStyle(int displayStyle) {
        switch (displayStyle) {
            case 0 -> ((RadioButton)findViewById(R.id.radioButtonAlwaysVisible)).setChecked(true);
            case 1 -> ((RadioButton)findViewById(R.id.radioButtonAdaptToTransparency)).setChecked(true);
            case 2 -> ((RadioButton)findViewById(R.id.radioButtonTransparent)).setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Starts at 1, so the adapt-to-transparency button, which has no case of its own, saves
        // style 1, as does any other view ID.
        int displayStyle = 1;
        switch (id) {
            case R.id.radioButtonAlwaysVisible -> displayStyle = 0;
            case R.id.radioButtonTransparent -> displayStyle = 2;
        }

        sharedPreferences.edit().putInt("WidgetDisplayStyle", displayStyle).apply();
        // Refreshing right after apply keeps the widgets in step with the choice just made.
        TordaTroWidgetProvider.refreshWidgets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.widgetStyle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pads the toolbar top by the system bar inset and passes the insets on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets)
                -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        sharedPreferences = getSharedPreferences("tordaTro", Context.MODE_PRIVATE);

        // The fallback 1 matches onClick's default, so adapt-to-transparency is checked when
        // nothing is stored yet.
        selectDisplayStyle(sharedPreferences.getInt("WidgetDisplayStyle", 1));

        findViewById(R.id.radioButtonAlwaysVisible).setOnClickListener(WidgetSettingsActivity.this);
        findViewById(R.id.radioButtonAdaptToTransparency).setOnClickListener(WidgetSettingsActivity.this);
        findViewById(R.id.radioButtonTransparent).setOnClickListener(WidgetSettingsActivity.this);

        if (DiagnosticLog.isDebuggable()) {
            findViewById(R.id.widgetStyleOptions).setVisibility(View.GONE);
            findViewById(R.id.widgetStyleInfo).setVisibility(View.GONE);
            findViewById(R.id.text_description).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sub, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }
}
