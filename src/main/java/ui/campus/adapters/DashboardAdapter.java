/*
 * Lays out the dashboard as a header row followed by rows of two tiles. Each tile shows a
 * DashboardItem's icon, title, badge and optional month and day text. Touching a tile shows its
 * overlay, and releasing it starts the item's activity, or for WebViewActivity an imprint page
 * built from two HTML assets. The constructor registers a local receiver for
 * "dashboardOrderChange", which DashboardEditAdapter sends after each swap; the receiver swaps the
 * same two positions here and redraws, and stays registered until unregisterReceivers is called.
 */
package ui.campus.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.session.DashboardItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dorsatro.tordatro.activities.WebViewActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class DashboardAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * List of DashboardItem objects, reordered here only by the broadcast receiver.
     */
    private final ArrayList items;
    private final BroadcastReceiver orderReceiver;

    public DashboardAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;

        inflater = LayoutInflater.from(context);

        IntentFilter intentFilter = new IntentFilter("dashboardOrderChange");
        orderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to 0; with both at 0 the swap leaves the list unchanged.
                int oldPos = intent.getIntExtra("oldPos", 0);
                int newPos = intent.getIntExtra("newPos", 0);

                Collections.swap(DashboardAdapter.this.items, oldPos, newPos);

                notifyDataSetChanged();
            }
        };
        // LocalBroadcastManager holds the receiver, and through it this adapter, until
        // unregisterReceivers removes it.
        LocalBroadcastManager.getInstance(context).registerReceiver(orderReceiver, intentFilter);
    }

    /**
     * Stops listening for order changes; the screen calls it when it is destroyed.
     */
    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(orderReceiver);
    }

    /**
     * Fills one half of a tile row. A null item comes from getItem past the end of the list.
     */
    private void bindTile(DashboardItem menuItem, RelativeLayout tile, RelativeLayout touchOverlay,
                          ImageView tileIcon, TextView tileTitle, TextView tileBadge,
                          TextView calendarDateMonthText, TextView calendarDateDayText) {
        if (menuItem == null) {
            // INVISIBLE rather than GONE keeps the empty tile's space, so a lone last item keeps
            // its half-width place.
            tile.setVisibility(View.INVISIBLE);
        } else {
            tile.setVisibility(View.VISIBLE);
            tileIcon.setImageDrawable(menuItem.icon);
            tileTitle.setText(menuItem.title);
            if (menuItem.badgeCount > 0) {
                tileBadge.setVisibility(View.VISIBLE);
                tileBadge.setText("" + menuItem.badgeCount);
            } else {
                tileBadge.setVisibility(View.GONE);
            }
            // monthName and dayOfMonth must not be null, since equals is called on them; an empty
            // string hides that field.
            if (menuItem.monthName.equals("")) {
                calendarDateMonthText.setVisibility(View.GONE);
            } else {
                calendarDateMonthText.setVisibility(View.VISIBLE);
                calendarDateMonthText.setText(menuItem.monthName);
            }
            if (menuItem.dayOfMonth.equals("")) {
                calendarDateDayText.setVisibility(View.GONE);
            } else {
                calendarDateDayText.setVisibility(View.VISIBLE);
                calendarDateDayText.setText(menuItem.dayOfMonth);
            }

            // A fresh listener on each bind ties the touch to this item's target and overlay, so
            // recycled rows launch the right screen.
            tile.setOnTouchListener(new TileTouchListener(menuItem.activityClass, touchOverlay));
        }
    }

    @Override
    public int getCount() {
        // One header row plus half the item count, rounded. With 5 items, round(2.5) = 3 tile rows
        // plus the header gives 4 rows; with 4 items, 2 + 1 = 3.
        return Math.round((float)items.size() / 2) + 1;
    }

    @Override
    public DashboardItem getItem(int position) {
        // Positions past the end return null so bindTile hides that tile.
        if (position >= items.size())
            return null;
        return (DashboardItem)items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 has its own type, so the list passes it only recycled header views and tile rows
        // only tile views; getViewTypeCount has to stay 2 to match.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            if (position == 0) {
                view = inflater.inflate(2131492961, null);
            } else {
                view = inflater.inflate(2131492934, null);
            }
        }
        // The header row needs no binding.
        if (position != 0) {
            // Row r shows items 2r-2 and 2r-1. Row 1 shows items 0 and 1; row 3 shows items 4 and
            // 5.
            position = position + position;

            DashboardItem leftItem = getItem(position - 2);
            DashboardItem rightItem = getItem(position - 1);

            RelativeLayout tileLeft = (RelativeLayout)view.findViewById(2131296438);
            RelativeLayout tileLeftTouch = (RelativeLayout)view.findViewById(2131296439);
            RelativeLayout tileRight = (RelativeLayout)view.findViewById(2131296440);
            RelativeLayout tileRightTouch = (RelativeLayout)view.findViewById(2131296441);

            ImageView tileLeftIcon = (ImageView)view.findViewById(2131296435);
            ImageView tileRightIcon = (ImageView)view.findViewById(2131296436);

            TextView tileLeftTitle = (TextView)view.findViewById(2131296443);
            TextView tileRightTitle = (TextView)view.findViewById(2131296444);

            TextView tileLeftBadge = (TextView)view.findViewById(2131296431);
            TextView tileRightBadge = (TextView)view.findViewById(2131296432);

            TextView calendarDateMonthLeft = (TextView)view.findViewById(2131296445);
            TextView calendarDateDayLeft = (TextView)view.findViewById(2131296433);
            TextView calendarDateMonthRight = (TextView)view.findViewById(2131296446);
            TextView calendarDateDayRight = (TextView)view.findViewById(2131296434);

            bindTile(leftItem, tileLeft, tileLeftTouch, tileLeftIcon, tileLeftTitle,
                    tileLeftBadge, calendarDateMonthLeft, calendarDateDayLeft);
            bindTile(rightItem, tileRight, tileRightTouch, tileRightIcon, tileRightTitle,
                    tileRightBadge, calendarDateMonthRight, calendarDateDayRight);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public class TileTouchListener implements View.OnTouchListener {
        final Class targetActivity;
        final RelativeLayout overlay;

        public TileTouchListener(Class targetActivity, RelativeLayout overlay) {
            this.targetActivity = targetActivity;
            this.overlay = overlay;
        }

        private String readAsset(String fileName) {
           // Lines are joined with no separator, since readLine strips line breaks. On an
           // exception the stack trace is printed and output is returned as it stood.
           String output = "";
            try {
                InputStream is = context.getAssets().open(fileName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder stringBuilder = new StringBuilder();
                while ((output = reader.readLine()) != null) {
                    stringBuilder.append(output);
                }
                output = stringBuilder.toString();
                is.close();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return output;
        }

        public Intent buildImprintIntent() {
            // The two pages are joined with two HTML line breaks and passed as PageData, with
            // DisplayUsingTemplate set.
            String header = readAsset("imprint.htm"),
                   providerImprint = readAsset("imprint-dorsatro.htm");
            Intent browser = new Intent(context, WebViewActivity.class);
            browser.putExtra("HeaderTitle", context.getResources().getString(2131755168));
            browser.putExtra("DisplayUsingTemplate", true);
            browser.putExtra("PageData", header + "<br/><br/>" + providerImprint);
            browser.putExtra("GraphicalBackButton", true);

            return browser;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for every action, including unlisted ones such as moves, consumes the
            // whole gesture so that the release reaches this listener.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    overlay.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_CANCEL:
                // Cancelled or outside touches only hide the overlay and launch nothing.
                case MotionEvent.ACTION_OUTSIDE:
                    overlay.setVisibility(View.GONE);
                    break;
                case MotionEvent.ACTION_UP:
                    overlay.setVisibility(View.GONE);

                    Intent i = new Intent(context, targetActivity);

                    // A tile targeting WebViewActivity gets the imprint intent in place of the
                    // plain one.
                    if (targetActivity.equals(WebViewActivity.class)) {
                        i = buildImprintIntent();
                    }

                    context.startActivity(i);
                    break;
            }

            return true;
        }
    }
}
