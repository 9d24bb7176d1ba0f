/*
 * Shows HTML in a WebView in one of three ways chosen by intent extras: wrapped in a bundled asset
 * template, loaded straight from the "PageData" extra, or fetched from the "WebsiteToDisplay" URL.
 * readAssetText supplies the template text, which onCreate fills in by string replacement before
 * loading it. The toolbar takes its title from "HeaderTitle", and its up arrow, handled in
 * onOptionsItemSelected, closes the screen.
 */
package de.dorsatro.tordatro.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebViewActivity extends AppCompatActivity {

    // Reads an asset file into one string without line breaks; returns null if reading fails.
    public static String readAssetText(Context context, String filePath) {
        // The builder is created only after the asset opens. Any exception makes the catch return
        // null, so the final toString runs only on a fully read file.
        StringBuilder text = null;

        try {
            InputStream inputStream = context.getAssets().open(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            text = new StringBuilder();
            while ((line = reader.readLine()) != null)
                text.append(line);

            inputStream.close();
            reader.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }

        return text.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("HeaderTitle"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pads the toolbar top by the top inset so it sits below the system bar; the
        // insets are returned unconsumed for other views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets)
                -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        WebView webView = findViewById(R.id.webView);

        // One "AllowPinchToZoom" flag, false by default, drives built-in zoom, overview mode and
        // wide viewport together. The next line hides the on-screen zoom buttons, so zooming works
        // by gesture only.
        webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("AllowPinchToZoom", false));
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(getIntent().getBooleanExtra("AllowPinchToZoom", false));
        webView.getSettings().setUseWideViewPort(getIntent().getBooleanExtra("AllowPinchToZoom", false));
        // JavaScript stays off unless the caller passes "AllowJavaScript" as true.
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("AllowJavaScript", false));
        // The template path is the default; it runs unless the caller passes
        // "DisplayUsingTemplate" as false.
        if (getIntent().getBooleanExtra("DisplayUsingTemplate", true)) {
            String dataToDisplay = readAssetText(WebViewActivity.this, "webViewTemplate.html");
            // Masking with 0xffffff drops the alpha byte, so a colour of 0xFF3366CC gives
            // "#3366cc" for the %BACKGROUNDCOLOR% placeholder.
            dataToDisplay = dataToDisplay.replace("%BACKGROUNDCOLOR%", "#" + Integer.toHexString(getResources().getColor(R.color.colorUninteresting) & 0xffffff));
            dataToDisplay = dataToDisplay.replace("%CONTENT%", getIntent().getStringExtra("PageData"));
            dataToDisplay = dataToDisplay.replace("background-color:%BACKGROUNDCOLOR%;", "");

            webView.loadDataWithBaseURL("", dataToDisplay, "text/html", "utf-8", null);
        } else if (getIntent().getStringExtra("WebsiteToDisplay").length() == 0) {
            webView.loadDataWithBaseURL(null, getIntent().getStringExtra("PageData"), "text/html", "utf-8", null);
        } else {
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // URLs to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(getIntent().getStringExtra("WebsiteToDisplay"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sub, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, but only the up arrow acts, by
        // ending the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }
}
