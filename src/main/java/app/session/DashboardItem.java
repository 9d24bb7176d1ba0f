/*
 * Builds one dashboard tile from a string key: the constructor's switch fills title, icon and
 * target activity for the ten known keys, and for Appointments also today's short month name and
 * two-digit day. An unknown key matches no case, leaving title, icon and activityClass null and
 * the date fields empty, so callers must pass one of these keys. badgeCount starts at 0 and is
 * left for callers to change.
 */
package app.session;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.activities.AppointmentsActivity;
import de.dorsatro.tordatro.activities.CanteensActivity;
import de.dorsatro.tordatro.activities.EventsActivity;
import de.dorsatro.tordatro.activities.ExamsActivity;
import de.dorsatro.tordatro.activities.IdentityCardsActivity;
import de.dorsatro.tordatro.activities.MessagesActivity;
import de.dorsatro.tordatro.activities.MiscellaneousActivity;
import de.dorsatro.tordatro.activities.NewsActivity;
import de.dorsatro.tordatro.activities.SettingsActivity;
import de.dorsatro.tordatro.activities.WebViewActivity;

import java.util.Calendar;
import java.util.Locale;

public class DashboardItem
{
    /**
     * The item's name.
     */
    public String title;

    /**
     * The Icon.
     */
    public Drawable icon;

    /**
     * The Class.
     */
    public Class activityClass;

    /**
     * The month name of the current date when the menu item was generated.
     */
    public String monthName = "";

    /**
     * The day of month of the current date when the menu item was generated.
     */
    public String dayOfMonth = "";

    /**
     * The badge count which is displayed.
     */
    public int badgeCount = 0;

    /**
     * Create a menu item based on key and context.
     */
    public DashboardItem(final Context context, String key)
    {
        // Matching uses String equality and is case-sensitive, so "appointments" matches nothing.
        switch(key)
        {
            case "Appointments":
                this.icon = ContextCompat.getDrawable(context, R.drawable.ic_appointments);
                // activityClass holds the screen the tile opens; only the class is stored here, no
                // Intent is built.
                this.activityClass = AppointmentsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_title_appointments);
                // The calendar uses the default time zone, and the date is read once here, so an
                // item kept past midnight still shows the day it was built.
                final Calendar calendar = Calendar.getInstance();
                // Uses the default locale, so in English March gives "Mar".
                this.monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                // The day is zero-padded to two digits: 7 becomes "07", 23 stays "23".
                this.dayOfMonth = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
                break;

            case "Events":
                this.icon = ContextCompat.getDrawable(context, R.drawable.ic_events);
                this.activityClass = EventsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_title_events);
                break;

            case "Exams":
                this.icon = ContextCompat.getDrawable(context, R.drawable.ic_exams);
                this.activityClass = ExamsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_title_exams);
                break;

            case "IdentityCard":
                this.icon = ContextCompat.getDrawable(context, R.drawable.ic_identity);
                this.activityClass = IdentityCardsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_title_identity_card);
                break;

            case "Imprint":
                this.icon = ContextCompat.getDrawable(context, R.drawable.ic_imprint);
                // The imprint tile opens the general web view screen rather than a screen of its
                // own.
                this.activityClass = WebViewActivity.class;
                // The two strings are joined with a line break, so this tile's title spans two
                // lines.
                this.title = context.getResources().getString(R.string.dashboard_title_imprint) + "\n" + context.getResources().getString(R.string.privacy);
                break;

            case "Lunch":
                this.icon = ContextCompat.getDrawable(context, R.drawable.ic_lunch);
                this.activityClass = CanteensActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_title_lunch);
                break;

            case "Messages":
                this.icon = ContextCompat.getDrawable(context, R.drawable.ic_messages);
                this.activityClass = MessagesActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_title_messages);
                break;

            case "News":
                this.icon = ContextCompat.getDrawable(context, R.drawable.ic_news);
                this.activityClass = NewsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_title_news);
                break;

            case "Miscellaneous":
                this.icon = ContextCompat.getDrawable(context, R.drawable.ic_misc);
                this.activityClass = MiscellaneousActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_title_misc);
                break;

            case "Settings":
                this.icon = ContextCompat.getDrawable(context, R.drawable.ic_settings);
                this.activityClass = SettingsActivity.class;
                this.title = context.getResources().getString(R.string.dashboard_title_settings);
                break;
        }
    }
}
