/*
 * Shows one canteen passed in as the "canteen" parcelable extra: its name, address, opening hours
 * by weekday and a photo. The photo comes from a cached file in the public Downloads folder when
 * that file decodes. Otherwise ImageDownloadTask fetches it on a background thread, then on the UI
 * thread shows the bitmap and writes it to the same file for later visits. Clicks on the map and
 * website buttons go to onClick, which opens CanteenMapActivity with the same canteen or hands the
 * canteen's website to another app.
 */
package de.dorsatro.tordatro.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Canteen;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import app.tordatro.core.DataFetcher;

import app.session.DiagnosticLog;

public class CanteenDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Downloads canteen.photo off the UI thread. The bitmap field carries the result from
     * doInBackground to onPostExecute. It stays null when there is no network or the download or
     * decode fails, and showPhoto then hides the whole photo container. The task writes to
     * photoFile, which onCreate sets before starting it.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap = null;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /*
         * This is run in background
         */
        protected Void downloadPhoto(Void... params) {
            if (DataFetcher.isNetworkAvailable(getApplicationContext())) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(canteen.photo).openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // decodeStream returns null for data that is not an image, and showPhoto
                    // treats that the same as a failed download.
                    bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            return null;
        }

        /*
         * This is run on Ui thread
         */
        protected void showPhoto(Void view) {
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
                progressBar.setVisibility(View.GONE);

                // Save photo
                try {
                    // Creates the cache folders on first use. PNG is lossless, so the quality
                    // value 100 has no effect. If writing fails, the partial file is deleted so it
                    // is not read back as the cached photo.
                    photoFile.getParentFile().mkdirs();
                    photoFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(photoFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (Exception exception) {
                    photoFile.delete();
                    exception.printStackTrace();
                }
            } else {
                photoContainer.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return downloadPhoto(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showPhoto(result);
        }

    }

    private Canteen canteen;
    private RelativeLayout photoContainer;
    private ImageView photoView;
    private ProgressBar progressBar;
    private File photoFile;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The listener is attached only when Play Services are available, and the same check
            // is repeated here before the map screen opens.
            case R.id.view_on_map:
                if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                    Intent intent = new Intent(this, CanteenMapActivity.class);
                    intent.putExtra("canteen", canteen);
                    startActivity(intent);
                }
                break;
            case R.id.visitWebsiteButton:
                try {
                    // When no installed app can handle the website address,
                    // ActivityNotFoundException is caught and only logged, so the screen stays
                    // open.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(canteen.website));
                    startActivity(webIntent);
                } catch (ActivityNotFoundException ex) {
                    DiagnosticLog.info("Unable to open canteen website. No Browser installed? Error :: " + ex);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canteen_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.canteen_details_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keep the toolbar clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(0, top, 0, 0);
            return insets;
        });

        photoView = findViewById(R.id.iv_photo);
        progressBar = findViewById(R.id.pb_image);
        photoContainer = findViewById(R.id.canteenImageContainer);

        TextView locationName = findViewById(R.id.locationName);
        TextView location = findViewById(R.id.location);
        TextView businessHoursTag = findViewById(R.id.businessHoursTag);
        TextView businessHours = findViewById(R.id.businessHours);

        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getApplicationContext()) == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            findViewById(R.id.view_on_map).setOnClickListener(this);
        }
        findViewById(R.id.visitWebsiteButton).setOnClickListener(this);

        // Canteen details
        canteen = getIntent().getParcelableExtra("canteen");
        String photoURL = canteen.photo;

        // A null or empty photo URL hides the photo area and nothing is downloaded.
        if (photoURL != null && photoURL.length() != 0) {
            try {
                // Only download missing photos, make sure we dont download the same one again and again
                String[] splitArray = canteen.photo.split("/");
                // The cache file is named after the last path segment of the URL, so
                // ".../images/canteen3.jpg" is stored as canteen3.jpg. Two URLs ending in the same
                // name share one file.
                String photoName = splitArray[splitArray.length - 1];
                photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_title_short) + "/.cndownloads/canteens/" + photoName);

                if (photoFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                    // A cached file that exists but does not decode is deleted and downloaded
                    // again.
                    if (bitmap != null) {
                        photoView.setImageBitmap(bitmap);
                    } else {
                        photoFile.delete();
                        new ImageDownloadTask().execute();
                    }
                } else {
                    new ImageDownloadTask().execute();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                photoContainer.setVisibility(View.GONE);
            }
        } else {
            photoContainer.setVisibility(View.GONE);
        }

        locationName.setText(canteen.name);
        // The street goes on the first line and the zip code and city on the second.
        location.setText(canteen.street + "\n" + canteen.zipcode + " " + canteen.city);

        Calendar day = Calendar.getInstance();
        // The calendar is set to a fixed date that falls on a Monday, and only its weekday is
        // used. Index 0 of businessHours is labelled with Monday's short name, and each pass adds
        // one day.
        day.set(2014, Calendar.MAY, 5);
        String hours = "";

        for (int i = 0; i < canteen.businessHours.size(); i++)
        {
            String weekday = day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            String dayHours = canteen.businessHours.get(i);
            // Empty entries are skipped and the rest are joined by line breaks. For example,
            // ["11-14", "", "11-14"] gives "Mon: 11-14" and "Wed: 11-14" on two lines in an
            // English locale.
            if (dayHours.length()>0)
            {
                if (hours.length() != 0)
                {
                    hours += "\n";
                }
                hours += weekday + ": " + dayHours;
            }
            day.add(Calendar.DATE, 1);
        }

        // If every entry was empty, both the heading and the hours text are hidden.
        if (hours.length() > 0) {
            businessHours.setText(hours);
        } else {
            businessHoursTag.setVisibility(View.GONE);
            businessHours.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
