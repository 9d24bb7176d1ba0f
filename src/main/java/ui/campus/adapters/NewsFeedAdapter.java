/*
 * Lists news feeds in two sections, official feeds and the rest, using simple_icon_list_item rows
 * with an icon, a section header and a divider. The code expects official feeds first: the
 * official header appears only at position 0, and the non-official header on a non-official row
 * whose predecessor is official. Dividers separate rows within a section and are hidden on the
 * last row of each section and at the end of the list.
 */
package ui.campus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.NewsFeed;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedAdapter extends BaseAdapter {

    private List newsFeeds = new ArrayList();
    private final LayoutInflater inflater;

    public NewsFeedAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public NewsFeed getItem(int position) {
        return (NewsFeed) this.newsFeeds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setNewsFeeds(List newsFeeds) {
        this.newsFeeds = newsFeeds;
    }

    @Override
    public int getCount() {
        return newsFeeds.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.simple_icon_list_item, null);
        }

        NewsFeed feed = (NewsFeed) this.newsFeeds.get(position);

        // Change the news feed title text.
        TextView tv = (TextView) view.findViewById(2131296949);
        tv.setText(feed.title);

        ImageView iv = (ImageView) view.findViewById(R.id.item_icon);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.header);
        TextView textView = (TextView) view.findViewById(R.id.tv_header);
        View divider = view.findViewById(R.id.list_divider);

        // Reset to a visible divider and hidden header on every bind because rows are recycled;
        // the branches below change only what differs from this state.
        divider.setVisibility(View.VISIBLE);
        ll.setVisibility(View.GONE);

        if (feed.officialFeed) {

            // Set news feed icon (only official feeds get one).
            int img_res;
            // Official feeds flagged displayFeed get the comment-account icon, other official
            // feeds the multiple-account icon.
            if (feed.displayFeed) {
                img_res = R.drawable.ic_comment_account_outline;
            } else {
                img_res = R.drawable.ic_account_multiple_outline;
            }
            iv.setImageResource(img_res);

            // Only row 0 carries the official header, so a single header sits above an official
            // section that starts the list.
            if (position == 0) {
                textView.setText(R.string.official);
                ll.setVisibility(View.VISIBLE);
            }

            // The last row never gets a divider, whatever its section.
            if (position + 1 == getCount()) {
                divider.setVisibility(View.GONE);
            }
            else if (((NewsFeed) newsFeeds.get(position + 1)).officialFeed == false) {
                divider.setVisibility(View.GONE);
            }
        }
        else {
            // Clears any icon left over from a recycled official row.
            iv.setImageDrawable(null);

            // Shows the non-official header only at the switch from an official to a non-official
            // feed. Example: flags true, true, false, false put it on row 2 only.
            if (((NewsFeed) newsFeeds.get(position - 1)).officialFeed) {
                textView.setText(R.string.non_official);
                ll.setVisibility(View.VISIBLE);
            }

            if (position + 1 == getCount()) {
                divider.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
