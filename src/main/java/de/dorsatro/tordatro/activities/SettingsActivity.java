/*
 * Settings screen that wires each button to its action in onClick. The actions are logging out,
 * opening the feedback, background refresh, button order or widget settings screens, and showing
 * acknowledgements, license agreement or a diagnostic report as HTML in WebViewActivity. Asset
 * pages are read by readAssetText and passed whole as the "PageData" extra along with a
 * "HeaderTitle". onCreate also shows a welcome line with user name and role and the app version,
 * and hides buttons for features switched off in boolean resources.
 */
package de.dorsatro.tordatro.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.tordatro.core.LocalPreferences;

import app.session.DiagnosticLog;

import app.flags.SessionState;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Joins the asset's lines without newline characters. If the asset cannot be opened, the
     * result is the empty string.
     */
    private String readAssetText(String filePath) {
        String text = "";
        try {
            InputStream stream = getBaseContext().getAssets().open(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder buffer = new StringBuilder();
            while ((text = reader.readLine()) != null) {
                buffer.append(text);
            }
            text = buffer.toString();
            stream.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            /* LOG OUT */
            case R.id.logoutButton:
                // Only raises the shared logout flag and closes this screen; no logout work
                // happens here.
                SessionState.logoutRequested = true;
                this.finish();
                break;
            /* CONTACT US */
            case R.id.feedbackButton:
                this.startActivity(new Intent(this, FeedbackActivity.class));
                break;
            /* ACKNOWLEDGMENTS */
            case R.id.acknowledgmentsButton:
                String pageData = this.readAssetText("acknowledgement.html");
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("HeaderTitle", this.getResources().getString(R.string.acknowledgments));
                intent.putExtra("PageData", pageData);
                this.startActivity(intent);
                break;
            /* BACKGROUND DATA */
            case R.id.backgroundTransferSettingsButton:
                this.startActivity(new Intent(this, BackgroundRefreshSettingsActivity.class));
                break;
            /* BUTTON ORDER */
            case R.id.dashboardButtonOrderButton:
                this.startActivity(new Intent(this, DashboardButtonOrderActivity.class));
                break;
            /* WIDGET SETTINGS */
            case R.id.widgetSettingsButton:
                this.startActivity(new Intent(this, WidgetSettingsActivity.class));
                break;
            /* LICENSE AGREEMENTS */
            case R.id.licensAgreementButton:
                String university = this.getResources().getString(R.string.university_name);
                // Every %UNIVERSITY% placeholder is replaced with the university name resource.
                pageData = this.readAssetText("license_agreement_de.html").replaceAll("%UNIVERSITY%", university);
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("HeaderTitle", this.getResources().getString(R.string.license_agreements));
                intent.putExtra("PageData", pageData);
                this.startActivity(intent);
                break;
            /* DIAGNOSTIC REPORT */
            case R.id.diagnosticReportButton:
                String diagnosticInfo = DiagnosticLog.getInstance().generateReport();
                String newLine = "\n";
                String htmlNewLine = "</br>";
                // Turns each newline of the plain-text report into an HTML break, so the lines
                // stay separate in the WebView.
                pageData = diagnosticInfo.replaceAll(newLine, htmlNewLine);
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("HeaderTitle", "Diagnostic Report");
                intent.putExtra("PageData", pageData);
                this.startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        this.findViewById(R.id.logoutButton).setOnClickListener(this);
        this.findViewById(R.id.dashboardButtonOrderButton).setOnClickListener(this);
        this.findViewById(R.id.widgetSettingsButton).setOnClickListener(this);
        this.findViewById(R.id.backgroundTransferSettingsButton).setOnClickListener(this);
        this.findViewById(R.id.feedbackButton).setOnClickListener(this);
        this.findViewById(R.id.licensAgreementButton).setOnClickListener(this);
        this.findViewById(R.id.acknowledgmentsButton).setOnClickListener(this);
        this.findViewById(R.id.diagnosticReportButton).setOnClickListener(this);

        SharedPreferences settings = this.getSharedPreferences("tordaTro", MODE_PRIVATE);
        // The user name comes from LocalPreferences, while the role comes from the "tordaTro"
        // shared preferences under "actorType" and is empty when unset.
        String userName = LocalPreferences.getInstance().getValue("username");
        String userRole = settings.getString("actorType", "");
        // Looks up a string resource named "role_" plus the raw role, e.g. "student" gives
        // "role_student". getIdentifier returns 0 when no such resource exists, and the raw value
        // is then kept.
        int resId = this.getResources().getIdentifier("role_" + userRole, "string", this.getPackageName());
        if (resId!=0) {
            userRole = this.getString(resId);
        }
        // welcomeUserMessage must hold two string placeholders, filled with the user name and then
        // the role.
        String welcomeMessage = String.format(this.getResources().getString(R.string.welcomeUserMessage), userName, userRole);
        TextView loginTextView = this.findViewById(R.id.usernameLabel);
        loginTextView.setText(welcomeMessage);
        String versionName = "";
        try {
            // If the lookup fails, versionName stays empty and the label shows only the app name
            // and a trailing space.
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView versionLabel = this.findViewById(R.id.versionLabel);
        versionLabel.setText(this.getResources().getString(R.string.app_name) + " " + versionName);

        // Both feature switches are boolean resources, so builds can hide these buttons without
        // code changes.
        if (!this.getResources().getBoolean(R.bool.flag_widget_support)) {
            this.findViewById(R.id.widgetSettingsButton).setVisibility(View.GONE);
        }

        if (!this.getResources().getBoolean(R.bool.flag_allow_background_refresh)) {
            this.findViewById(R.id.backgroundTransferSettingsButton).setVisibility(View.GONE);
        }

        // The diagnostic report button is made visible only when the app name resource equals this
        // exact value; otherwise its layout visibility stands.
        if (this.getString(R.string.app_name).equals("Anker")) {
            this.findViewById(R.id.diagnosticReportButton).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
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
