/*
 * Shows the dashboard's category names as reorderable rows, each with two move buttons, followed
 * by one footer row. A move swaps neighbouring entries in the list and broadcasts the two
 * positions as "dashboardOrderChange" so DashboardAdapter can mirror the swap. It then saves the
 * new order and redraws.
 */
package ui.campus.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import app.views.CategoryView;

import app.views.FooterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;

public class DashboardEditAdapter extends BaseAdapter {
    private final Context context;
    private final SharedPreferences preferences;
    private ArrayList items;

    public DashboardEditAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;

        preferences = context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        // The extra position is the footer row.
        return items.size() + 1;
    }

    @Override
    public String getItem(int position) {
        return (String)items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Every row is built anew and convertView is ignored, so each row's listeners capture its
        // current position.
        if (position < getCount() - 1) {
            CategoryView v = new CategoryView(context, (String)items.get(position));
            v.setItem((String)items.get(position));

            ((ImageButton)v.findViewById(2131296391)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getCount() - 2 is the last item's index, so the last item cannot move
                    // further. With 4 items, position 3 fails 3 < 3.
                    if (position < DashboardEditAdapter.this.getCount() - 2)
                        swapItems(position, position + 1);
                }
            });
            ((ImageButton)v.findViewById(2131296393)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first item has no earlier neighbour to swap with.
                    if (position > 0)
                        swapItems(position, position - 1);
                }
            });

            view = v;
        } else {
            FooterView f = new FooterView(context);
            f.setFooterText(context.getResources().getString(2131755124));

            view = f;
        }
        return view;
    }

    private void swapItems(int oldPos, int newPos) {
        Collections.swap(items, oldPos, newPos);

        //fire broadcast to DashboardAdapter to reflect the order change there
        Intent intent = new Intent("dashboardOrderChange");
        intent.putExtra("oldPos", oldPos);
        intent.putExtra("newPos", newPos);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        //persist order
        String order = "";
        for (Object item: items) {
            order += (String)item + ",";
        }
        // The order is saved as names each followed by a comma, such as "a,b,c,", under
        // "dashboardButtonOrder" in the "tordaTro" preferences; apply writes it asynchronously.
        preferences.edit().putString("dashboardButtonOrder", order).apply();

        notifyDataSetChanged();
    }
}
