/*
 * Opens an e-mail composer addressed to the support address, optionally attaching a diagnostic
 * report written by DiagnosticLog. Below API 33, attaching needs the external-storage write
 * permission. If that permission is missing, the user is asked in a dialog and can either grant it
 * or send without the log. A granted request comes back through onRequestPermissionsResult with
 * request code 0, which writes the report before sending.
 */
package de.dorsatro.tordatro.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.session.DiagnosticLog;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.utils.GenericFileProvider;

import java.io.File;

public class FeedbackActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    /**
     * Holds this activity so the anonymous dialog listener can pass it to requestPermissions,
     * since inside the listener "this" is the listener.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menuitem_feedback);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                    0, 0);
            return insets;
        });

        findViewById(R.id.send_feedback_button).setOnClickListener(this);

        activity = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.modal_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }

        return true;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.send_feedback_button:
                checkPermissionThenSend();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] permissionResults) {

        switch (requestCode) {

            case 0:

                // Request code 0 is the one used in checkPermissionThenSend. The log is written
                // only when exactly one result is present and it is granted. Otherwise a toast is
                // shown and no e-mail is opened.
                if (permissionResults.length == 1 && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Write log file and send it with the e-mail
                    DiagnosticLog.getInstance().generateReport();
                    sendFeedbackEmail(true);
                } else {

                    Toast.makeText(this, getString(R.string.failed_writing_logfile), Toast.LENGTH_LONG).show();
                }
        }

    }

    /**
     * Every path either writes the report and sends with the log, or shows a dialog whose buttons
     * lead to requesting the permission or to sending without the log.
     */
    public void checkPermissionThenSend() {

        // From API 33 the storage permission is not requested, and the report is written and
        // attached directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Write log file and send it with the e-mail
            DiagnosticLog.getInstance().generateReport();
            sendFeedbackEmail(true);
            return;
        }

        // Check permissions to write a new log file and send it with the e-mail
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request code 0 ties the result to the case handled in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Send e-mail without log file
                            sendFeedbackEmail(false);
                            break;
                    }
                }
            };

            new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setMessage(getResources().getString(R.string.dialog_write_log_permission_request))
                    .setPositiveButton(getResources().getString(R.string.dialog_write_log_permission_request_yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.dialog_write_log_permission_request_no), dialogClickListener).show();

        } else {

            // Write log file and send it with the e-mail
            DiagnosticLog.getInstance().generateReport();
            sendFeedbackEmail(true);
        }
    }

    private void sendFeedbackEmail(boolean sendLog) {

        Intent sendMailIntent = new Intent(Intent.ACTION_SEND);

        // The "message/rfc822" type limits the chooser to apps that handle e-mail messages.
        sendMailIntent.setType("message/rfc822");
        sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getResources().getString(R.string.support_email_address) });
        sendMailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.menuitem_feedback) + ": " + getString(R.string.app_name) + " - Android");

        // Attach debug information if possible
        if (sendLog) {
            Uri logUri = null;
            File debugLog = new File(DiagnosticLog.getDiagnosticsPath());

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                logUri = Uri.fromFile(debugLog);
            } else {

                logUri = FileProvider.getUriForFile(getApplicationContext(), GenericFileProvider.authority, debugLog);
                sendMailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            sendMailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
        }

        // If no app can handle the intent, or starting it fails, a toast names the support address
        // so the user can write directly.
        try {
            startActivity(sendMailIntent);
        } catch (Exception e) {

            Toast.makeText(this, getString(R.string.failed_opening_email_app) + " " +
                    getResources().getString(R.string.support_email_address), Toast.LENGTH_LONG).show();
        }
    }
}
