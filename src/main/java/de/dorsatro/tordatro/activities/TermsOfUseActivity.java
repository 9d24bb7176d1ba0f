/*
 * Shows the license agreement and privacy policy in a WebView, filled into a template from the
 * assets. Started with "showToolbar" true, it works as a gate: accept and decline controls are
 * shown, a dialog explains the step, and back is blocked. The user must then accept, which records
 * the acceptance in shared preferences, or decline, which requests logout. Otherwise it is a
 * read-only page with an up arrow.
 */
package de.dorsatro.tordatro.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.flags.SessionState;

public class TermsOfUseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Returns the asset's lines joined without newlines, or null if reading fails.
     */
    private String readAssetText(String filePath) {
        try {
            InputStream stream = getBaseContext().getAssets().open(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            stream.close();
            reader.close();
            return buffer.toString();
        } catch(Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Mirrors the "showToolbar" extra. When true, the accept and decline controls are active and
     * the back key is ignored.
     */
    private boolean toolbarShown = false;

    @Override
    public void onBackPressed() {
        // In gate mode the back key does nothing, so the screen can only be left through accept or
        // decline.
        if (!this.toolbarShown) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.acceptTermsButton:
                // Records acceptance by storing a fixed value under "Last_Accepted_Agreements" in
                // the "tordaTro" preferences.
                this.getSharedPreferences("tordaTro", Context.MODE_PRIVATE)
                        .edit().putString("Last_Accepted_Agreements", "2019-06-18").apply();
                this.finish();
                break;
            case R.id.declineTermsButton:
                // Declining raises the shared logout flag before closing.
                SessionState.logoutRequested = true;
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termsofuse);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_terms_of_use);
        setSupportActionBar(toolbar);

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        this.toolbarShown = this.getIntent().getBooleanExtra("showToolbar", false);
        if (this.toolbarShown) {
            this.findViewById(R.id.agreementControlLayout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.acceptTermsButton).setOnClickListener(this);
            this.findViewById(R.id.declineTermsButton).setOnClickListener(this);
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle).create();
            dialog.setTitle(getResources().getString(R.string.title_activity_terms_of_use));
            dialog.setMessage(getResources().getString(R.string.license_agreement_dialog_message));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            // The up arrow is offered only in read-only mode.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = this.findViewById(R.id.webView);
        try {
            String university = this.getResources().getString(R.string.university_name);
            // The license and privacy texts are joined with two line breaks into %CONTENT%, and
            // every %UNIVERSITY% is then replaced. The background-color rule is removed, so its
            // placeholder never reaches the page.
            String htmlContent = this.readAssetText("webViewTemplate.html")
                    .replace("%CONTENT%", this.readAssetText("license_agreement_de.html")
                    + "<br/><br/>" + this.readAssetText("privacypolicy.htm"))
                    .replaceAll("%UNIVERSITY%", university)
                    .replace("background-color:%BACKGROUNDCOLOR%;", "");
            webView.loadDataWithBaseURL("", htmlContent, "text/html", "utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
            // A null asset makes the chained replace throw and lands here. onBackPressed then
            // closes the screen only in read-only mode.
            this.onBackPressed();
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
            this.finish();
        }
        return true;
    }
}
