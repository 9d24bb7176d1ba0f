/*
 * Shows one course material and lets the user download, open or delete its local copy. onCreate
 * fills the views from the "material" parcel and calls resolveTargetFile, which sets localFile to
 * the recorded path if that file exists, or else to a free name inside a folder named after the
 * "objectName" extra, under an app-named folder in the public Downloads directory. Tapping the
 * filename row goes through a storage permission check to openMaterial, which either starts a
 * GetEventDownloadRequest or hands the existing file to a viewer chooser. The download result
 * comes back as a local broadcast, received only between onResume and onPause, and the downloading
 * flag blocks a second request until then. Deleting asks for confirmation in a dialog whose
 * buttons call back into this activity's DialogInterface onClick.
 */
package de.dorsatro.tordatro.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Material;
import de.dorsatro.tordatro.utils.GenericFileProvider;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;

import java.io.File;
import java.io.IOException;

import app.session.DiagnosticLog;
import app.tordatro.core.TordaTroException;
import app.tordatro.core.GetEventDownloadRequest;

public class MaterialDetailsActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnClickListener {
    private Material material;
    private File localFile;
    private ProgressBar progressBar;
    private ImageView previewImage;
    /**
     * Handles the end of a download and LOGINCHECK results. The spinner and the downloading flag
     * are reset on every outcome, so a failed download can be retried by tapping again.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressBar.setVisibility(View.GONE);
            downloading = false;
            if (intent.getBooleanExtra("success", false)) {
                previewImage.setVisibility(View.GONE);
                // Runs the file resolution again so that localFile, the path text and the delete
                // menu item are recomputed from material.pathAndFilename and from what is now on
                // disk.
                resolveTargetFile();
            } else {
                previewImage.setVisibility(View.VISIBLE);
                String errorMessage = intent.getStringExtra("errorMessage");
                TordaTroException.ErrorType errorType = (TordaTroException.ErrorType)intent.getSerializableExtra("errorCode");
                Intent passwordDialog;
                // A password error opens the modal password dialog, and onActivityResult closes
                // this screen if that dialog is cancelled. Any other error is only shown as a
                // toast.
                switch (errorType) {
                    case ReenterPassword:
                    case RequirePasswordChange:
                        passwordDialog = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        passwordDialog.putExtra("message", errorMessage);
                        startActivityForResult(passwordDialog, ModalPasswordDialog.successResultCode);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    private String objectName;
    private TextView pathText;
    private MenuItem deleteMenuItem;
    /**
     * Set when a download request is sent and cleared by downloadReceiver, or by onResume when
     * the result came while this screen was paused.
     */
    private boolean downloading = false;

    /**
     * Decides between three actions: an error toast when no usable target path was resolved, a
     * download when the target file does not exist yet, or an ACTION_VIEW chooser when it does.
     * Nothing happens while a download is running or when external storage is not mounted.
     */
    private void openMaterial() {
        String state = Environment.getExternalStorageState();
        if(state.equals(Environment.MEDIA_MOUNTED)) {
            if(!downloading) {
                if(localFile == null) {
                    Toast.makeText(this, this.getString(R.string.message_error_with_open_material), Toast.LENGTH_SHORT).show();
                }
                else if(!localFile.exists()) {
                    progressBar.setVisibility(View.VISIBLE);
                    previewImage.setVisibility(View.GONE);
                    downloading = true;
                    // The request gets localFile as its destination. The outcome arrives later
                    // through downloadReceiver, not as a return value.
                    new GetEventDownloadRequest(material, localFile).send();
                }
                else {
                    // Takes the lowercase text after the last dot of the full path, e.g.
                    // ".../Slides.PDF" gives "pdf". With no dot, lastIndexOf returns -1, so the
                    // whole lowercased path becomes the extension and the MIME lookup is expected
                    // to fail into the unsupported-format branch.
                    String extension = localFile.getAbsolutePath().substring(localFile.getAbsolutePath().lastIndexOf(".") + 1).toLowerCase();
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String type = mime.getMimeTypeFromExtension(extension);
                    if(type != null) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri = null;
                            // Before Android N a plain file URI is passed. From N onward, passing
                            // a file URI to another app throws, so a FileProvider content URI is
                            // built with the authority GenericFileProvider.authority, and read
                            // permission is granted to the receiving app.
                            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                                uri = Uri.fromFile(localFile);
                            }
                            else {
                                uri = FileProvider.getUriForFile(this.getApplicationContext(), GenericFileProvider.authority, localFile);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            intent.setDataAndType(uri, type);
                            Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.choose_app));
							if(Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
								// Android 11: start the chooser without resolving the intent first
								startActivity(chooserIntent);
							} else if(intent.resolveActivity(getPackageManager()) != null) {
								// On other versions the chooser is shown only if some activity can
								// handle the plain intent. Otherwise the MIME type and extension
								// are logged and the user is told that no app was found.
								startActivity(chooserIntent);
							} else {
								DiagnosticLog.warnWithDetail("MaterialDetailsActivity", "Intent.resolveActivity(PackageManager): " +
										"Activity cannot be started with the following mime-type: " + type + " and extension: " + extension);
								Toast.makeText(this, this.getString(R.string.message_cant_find_app_for_open_material), Toast.LENGTH_LONG).show();
							}
                        }
                        catch(Exception e) {
                            DiagnosticLog.infoWithDetail("MaterialDetailsActivity", "Error opening file (" + localFile.getAbsolutePath() + "): " + e);
                            Toast.makeText(this, this.getString(R.string.message_error_with_open_material), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        DiagnosticLog.infoWithDetail("MaterialDetailsActivity", "Unsupported file type: " + extension + " (File: " + localFile.getAbsolutePath() + ")");
                        Toast.makeText(this, this.getString(R.string.message_unsupported_format), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        else {
            DiagnosticLog.infoWithDetail("MaterialDetailsActivity", "No external storage found.");
            Toast.makeText(this, this.getString(R.string.message_external_storage_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets localFile and the preview and path views. A recorded path that exists wins and shows
     * the path. Otherwise the method searches the app's download folder for an unused name, and
     * localFile ends up null when the name would fall outside that folder. It also runs from
     * onCreate before the menu exists, which is why deleteMenuItem is checked for null.
     */
    private void resolveTargetFile() {
        File targetFile = null;

        if(material.pathAndFilename.length() > 0) {
            localFile = new File(material.pathAndFilename);
            if(localFile.exists()) {
                previewImage.setVisibility(View.GONE);
                pathText.setVisibility(View.VISIBLE);
                pathText.setText(material.pathAndFilename);
                if(deleteMenuItem != null)
                    deleteMenuItem.setVisible(true);

                return;
            }
            else if(deleteMenuItem != null)
                deleteMenuItem.setVisible(false);
        }

        //First try: Filename of material
        String tryName = material.filename;
        // Numbering starts at 1 and each attempt is built from material.filename, not from the
        // previous attempt. For "notes.pdf" the attempts are "notes.pdf", "notes-1.pdf",
        // "notes-2.pdf" and so on. Names without a dot, or with one only at index 0 such as
        // ".cfg", get the suffix at the end: "readme-1", ".cfg-1".
        int fileCount = 1;
        File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                this.getString(R.string.app_name));
        while(fileCount < Integer.MAX_VALUE) {
            targetFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    this.getString(R.string.app_name) + "/" + this.objectName + "/" + tryName);

            // Stops the search when objectName or the filename contain parts such as ".." that
            // resolve outside baseDir. targetFile becomes null, and so does localFile.
            if(!isInsideDirectory(baseDir, targetFile)) {
                targetFile = null;
                break;
            }

            if(targetFile.exists()) {
                int lastPointPos = material.filename.lastIndexOf(".");
                if(lastPointPos > 0) {
                    tryName = material.filename.substring(0, lastPointPos)
                            + "-" + fileCount + material.filename.substring(lastPointPos);
                }
                else {
                    tryName = material.filename + "-" + fileCount;
                }
                fileCount++;
            }
            else break;
        }

        // The exists check is needed because the loop can also end on the Integer.MAX_VALUE bound
        // with a name that is taken. In that case localFile is null and openMaterial shows its
        // error toast.
        if(targetFile != null && !targetFile.exists()) {
            localFile = targetFile;
        }
        else {
            localFile = null;
        }

        previewImage.setVisibility(View.VISIBLE);
        pathText.setVisibility(View.GONE);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended so that "/x/App2/f" does not count as inside "/x/App". A file equal to
     * the directory itself is also rejected. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch(IOException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ModalPasswordDialog.successResultCode) {
            if(resultCode == ModalPasswordDialog.cancelResultCode) {
                this.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.Filename_Layout) {
            // From API 33 onward WRITE_EXTERNAL_STORAGE is no longer granted to apps, so the file
            // is opened without asking. On older versions a missing permission is requested with
            // request code 0, and onRequestPermissionsResult then continues with openMaterial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                openMaterial();
            } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openMaterial();
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        0);
            }
        } else if(id == R.id.Link_Layout) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // The link text is handed to whatever app handles ACTION_VIEW for it; when there is
            // none, the user is told so.
            browserIntent.setData(Uri.parse(material.link));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, this.getString(R.string.message_cant_find_app_for_open_material), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Sets the toolbar's top padding to the statusBar value taken from the insets each time
        // they are dispatched, and passes the insets on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            int statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            view.setPadding(0, statusBar, 0, 0);
            return insets;
        });

        this.material = getIntent().getParcelableExtra("material");
        this.objectName = getIntent().getStringExtra("objectName");

        TextView subjectView = findViewById(R.id.Subject_View);
        TextView descriptionView = findViewById(R.id.Description_View);
        TextView linkView = findViewById(R.id.Link_View);
        TextView filenameView = findViewById(R.id.Filename_View);
        pathText = findViewById(R.id.Path_View);
        progressBar = findViewById(R.id.Download_Progress);
        previewImage = findViewById(R.id.Preview_Image);
        RelativeLayout descriptionLayout = findViewById(R.id.Description_Layout);
        RelativeLayout linkLayout = findViewById(R.id.Link_Layout);
		linkLayout.setOnClickListener(this);
        RelativeLayout filenameLayout = findViewById(R.id.Filename_Layout);
		filenameLayout.setOnClickListener(this);

        subjectView.setText(this.material.subject);
        if(this.material.description != null && this.material.description.length() > 0) {
            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionView.setText(this.material.description);
        }
        else descriptionLayout.setVisibility(View.GONE);
        // Unlike description, link and filename are dereferenced without a null check, so the
        // parcel must carry non-null values for both.
        if(this.material.link.length() > 0) {
            linkLayout.setVisibility(View.VISIBLE);
            linkView.setText(this.material.link);
        }
        else linkLayout.setVisibility(View.GONE);
        if(this.material.filename.length() > 0) {
            filenameLayout.setVisibility(View.VISIBLE);
            filenameView.setText(this.material.filename);
            // File resolution only runs when the material has a filename. Otherwise localFile
            // stays null and the filename row, the only way into openMaterial, is hidden.
            resolveTargetFile();
        }
        else filenameLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_material_details, menu);

        // Kept in a field so that resolveTargetFile can toggle it later. Its initial visibility
        // reflects whether a local copy exists at the moment the menu is built.
        deleteMenuItem = menu.findItem(R.id.action_delete);
        if(localFile != null && localFile.exists()) {
            deleteMenuItem.setVisible(true);
        }
        else deleteMenuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            this.finish();
        }
        else if(id == R.id.action_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setMessage
                    (this.getResources().getString(R.string.message_delete_file)
                    ).setPositiveButton(this.getResources().getString(R.string.positive_button),
                            this)
                    .setNegativeButton(this.getResources().getString(R.string.negative_button),
                            this);
            builder.show();
        }

        // Returns true for every item, so no item is passed on to the default handling.
        return true;
    }

    public void onPause() {
        super.onPause();
        // LocalBroadcastManager drops every filter registered for this receiver, covering both
        // registrations made in onResume. Results arriving while paused are lost, and onResume
        // makes up for a download that was running.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case 0: {
                // Continues only when the single requested permission was granted. An empty result
                // array, which can occur when the request is interrupted, is treated as a denial.
                if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openMaterial();
                }
                else Toast.makeText(this, this.getString(R.string.permission_denied_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter("GETEVENTDOWNLOAD"));
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter("LOGINCHECK"));
        // A download still running when this screen paused has lost its result; the file is
        // looked up again, and a tap opens it or downloads it anew.
        if (downloading) {
            downloading = false;
            progressBar.setVisibility(View.GONE);
            resolveTargetFile();
        }
    }

    /**
     * Receives both buttons of the delete confirmation built in onOptionsItemSelected.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
            case AlertDialog.BUTTON_POSITIVE:
                if(!localFile.delete()) {
                    Toast.makeText(this, R.string.message_delete_failed, Toast.LENGTH_SHORT).show();
                }
                else {
                    // After deletion localFile is resolved again, so it now points at the next
                    // free path in the object's folder. That path's parent folder is removed if
                    // empty, and then its parent, the app's download folder, if that is empty too.
                    resolveTargetFile();
                    if(localFile.getParentFile().listFiles().length == 0) {
                        localFile.getParentFile().delete();
                        if(localFile.getParentFile().getParentFile().listFiles().length == 0) {
                            localFile.getParentFile().getParentFile().delete();
                        }
                    }
                }
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
        }
    }
}
