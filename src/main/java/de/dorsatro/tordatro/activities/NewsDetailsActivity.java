/*
 * Shows one news entry in a WebView. The item and its feed arrive as parcelable intent extras, and
 * the item's timestamp is formatted with the device's date and time formats. An HTML template from
 * the assets is filled with these values and loaded. The toolbar's up arrow closes the screen.
 */
package de.dorsatro.tordatro.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.NewsFeed;
import de.dorsatro.tordatro.models.NewsItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;

public class NewsDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_news);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pads the toolbar by the system bars' top inset so its content sits below the status bar;
        // the insets are passed on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        // Both extras must be present, because newsItem.date and newsFeed.title are dereferenced
        // below without a null check.
        NewsItem newsItem = this.getIntent().getParcelableExtra("newsItem");
        NewsFeed newsFeed = this.getIntent().getParcelableExtra("newsFeed");

        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        // Date and time are formatted separately and joined with one space, so each follows the
        // user's locale and 12/24-hour setting.
        String dateTime = dateFormat.format(newsItem.date.getTime()) + ' ' + timeFormat.format(newsItem.date.getTime());

        WebView webView = this.findViewById(R.id.newsDetailsWebView);
        try {
            InputStream stream = getBaseContext().getAssets().open("news_template.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder buffer = new StringBuilder();
            String newLine;
            // readLine strips line endings, so the template's lines are joined without newline
            // characters.
            while ((newLine = reader.readLine()) != null) {
                buffer.append(newLine);
            }
            stream.close();
            reader.close();

            String htmlContent = buffer.toString();
            // Masking with 0x00FFFFFF drops the alpha byte so the CSS value has exactly six hex
            // digits, e.g. 0xFF336699 becomes "#336699".
            String hexColor = String.format("#%06x", this.getResources().getColor(R.color.colorBackground) & 0x00FFFFFF);
            /* Feed values are inserted literally, so "$" or "\" in them are kept as text */
            htmlContent = htmlContent
                    .replaceAll("%BACKGROUNDCOLOR%", hexColor)
                    .replaceAll("%DATETIME%", dateTime)
                    .replace("%FEEDNAME%", TextUtils.htmlEncode(newsFeed.title))
                    .replace("%LINK%", TextUtils.htmlEncode(newsItem.link))
                    .replace("%HEADLINE%", TextUtils.htmlEncode(newsItem.title))
                    .replace("%CONTENT%", newsItem.content)
                    .replaceAll("%READMORE%", getString(R.string.readMore));

            // The filled template is loaded as UTF-8 HTML with an empty base URL and no history
            // URL; any failure while reading or filling leaves the WebView empty and only prints
            // the stack trace.
            webView.loadDataWithBaseURL("", htmlContent, "text/html", "utf-8", null);
        } catch(Exception e) {
            e.printStackTrace();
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
        // Returns true for every item, so items other than home are consumed without any action.
        return true;
    }
}
