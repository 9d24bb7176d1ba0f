/*
 * Shows a localized heading for one category key, inflated from list_item_category. The key comes
 * from the constructor or from setItem. Both pass it through updateTitle, which maps it to a
 * string resource and sets the title text at once.
 */
package app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.tordatro.R;

public class CategoryView extends LinearLayout {

    /**
     * Kept so that updateTitle can read string resources after construction.
     */
    private final Context context;
    private final TextView titleText;

    private String categoryKey;
    /**
     * Resolved text for the current key; only updateTitle writes it.
     */
    private String category;

    public CategoryView(Context context, String category) {
        super(context);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_category, this, true);

        // The raw key is stored rather than the title, so updateTitle resolves the resources again
        // on each call.
        this.categoryKey = category;

        this.titleText = (TextView) findViewById(R.id.category);

        this.updateTitle();
    }

    private void updateTitle() {
        // The switch matches keys by exact case-sensitive string and throws a NullPointerException
        // on a null key. An unknown key leaves category unchanged, so the view keeps the
        // previous text, or null on first use.
        switch(this.categoryKey) {
            case "IdentityCard":
                this.category = this.context.getResources().getString(R.string.category_identity);
                break;
            case "Events":
                this.category = this.context.getResources().getString(R.string.category_events);
                break;
            case "Appointments":
                this.category = this.context.getResources().getString(R.string.category_appointments);
                break;
            case "Exams":
                this.category = this.context.getResources().getString(R.string.category_exams);
                break;
            case "Lunch":
                this.category = this.context.getResources().getString(R.string.category_lunch);
                break;
            // The imprint key joins two resources into one title of the form "<impressum> /
            // <policy>".
            case "Imprint":
                this.category = this.context.getResources().getString(R.string.category_impressum) +
                        " / " + this.context.getResources().getString(R.string.category_policy);
                break;
            case "Messages":
                this.category = this.context.getResources().getString(R.string.category_messages);
                break;
            case "Miscellaneous":
                this.category = this.context.getResources().getString(R.string.category_miscellaneous);
                break;
            case "News":
                this.category = this.context.getResources().getString(R.string.category_news);
                break;
            case "Settings":
                this.category = this.context.getResources().getString(R.string.category_settings);
                break;
        }
        this.titleText.setText(category);
    }

    /**
     * Replaces the key and refreshes the title immediately, so a reused row needs no separate bind
     * call.
     */
    public void setItem(String category) {
        this.categoryKey = category;
        this.updateTitle();
    }
}
