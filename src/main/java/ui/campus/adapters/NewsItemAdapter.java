/*
 * Shows news items as rows holding a title, a date-time and feed-title line, and stripped content,
 * greying out items already read. For each bind it opens the feed store, looks up the item's feed
 * by id and closes it again, so the feed title is read from storage on every row draw rather than
 * held in memory. Dates follow the device's medium date format and time format.
 */
package ui.campus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.database.NewsFeedDao;
import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.NewsFeed;
import de.dorsatro.tordatro.models.NewsItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class NewsItemAdapter extends BaseAdapter {

    private List newsItems = new ArrayList();
    private final LayoutInflater inflater;
    private final NewsFeedDao feedCache;

    public NewsItemAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        // One data-access object serves every row; it is opened and closed around each lookup
        // instead of staying open.
        this.feedCache = new NewsFeedDao(context);
    }

    @Override
    public NewsItem getItem(int position) {
        return (NewsItem) this.newsItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setNewsItems(List newsItems) {
        this.newsItems = newsItems;
    }

    @Override
    public int getCount() {
        return newsItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.newsitem_list_item, null);
        }

        NewsItem ni = (NewsItem) newsItems.get(position);

        // look up the feed this item belongs to
        feedCache.open();
        // The lookup must run between open and close; the feed is needed only for its title below.
        NewsFeed feed = feedCache.getById(ni.newsFeedId);
        feedCache.close();

        // Update the title text.
        TextView tv = (TextView) view.findViewById(2131296950);
        tv.setText(ni.title);

        // Format date and feed title to a nice looking string.
        DateFormat dateFormat;
        // The formatters come from the application context, so the user's locale and 12/24-hour
        // setting decide how the date and time read.
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(TordaTroApplication.getAppContext());

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TordaTroApplication.getAppContext());

        String output;
        // Built as medium date, a space, time, then " - " and the feed title, with date and time
        // taken from the same instant.
        output = dateFormat.format(ni.date.getTime()) + " " + timeFormat.format(ni.date.getTime());
        output += " - " + feed.title;

        tv = (TextView) view.findViewById(2131296920);
        tv.setText(output);

        //  Retrieve the stripped message content.
        tv = (TextView) view.findViewById(R.id.item_message);
        // Content is the pre-stripped text stored on the item; nothing is stripped here.
        tv.setText(ni.strippedContent);

        // Title and message are recoloured in both branches because rows are recycled; setting
        // only the read grey would leave unread items drawn grey when they reuse a read row.
        if (ni.read) {
            ((TextView) view.findViewById(2131296950)).setTextColor(Color.parseColor("#7f7f7f"));
            ((TextView) view.findViewById(R.id.item_message)).setTextColor(Color.parseColor("#7f7f7f"));
        } else {
            ((TextView) view.findViewById(2131296950)).setTextColor(Color.parseColor("#000000"));
            ((TextView) view.findViewById(R.id.item_message)).setTextColor(Color.parseColor("#000000"));
        }

        return view;
    }
}
