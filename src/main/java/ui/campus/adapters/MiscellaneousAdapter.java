/*
 * Lists miscellaneous entries grouped under section headers, inflating miscellaneous_list_item
 * rows. A header with the entry's name shows on the first row and wherever an entry's order
 * differs from the previous entry's, so entries must arrive sorted by order for each group to get
 * a single header. Tapping a row starts WebViewActivity with the entry's name as header title and
 * its text as page data, rendered through a template.
 */
package ui.campus.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.activities.WebViewActivity;
import de.dorsatro.tordatro.models.Miscellaneous;

import java.util.ArrayList;

public class MiscellaneousAdapter extends BaseAdapter {

    private ArrayList entries = new ArrayList();
    private final Context context;
    private final LayoutInflater inflater;

    public MiscellaneousAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Miscellaneous getItem(int position) {
        return (Miscellaneous) this.entries.get(position);
    }

    public void setEntries(ArrayList entries) {
        this.entries = entries;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.miscellaneous_list_item, null);
        }

        final Miscellaneous current = (Miscellaneous) entries.get(position);
        Miscellaneous previous;

        if (position - 1 >= 0) {
            previous = (Miscellaneous) entries.get(position - 1);
        } else {
            // At position 0 the entry is compared with itself; the position != 0 test below still
            // forces the header to show there.
            previous = (Miscellaneous) entries.get(position);
        }

        TextView tmp;
        tmp = (TextView) view.findViewById(2131296984);
        tmp.setText(current.entryName);

        tmp = (TextView) view.findViewById(R.id.misc_header);

        // Example: orders 1, 1, 2 show headers on rows 0 and 2 and hide row 1's. GONE rather than
        // INVISIBLE also removes the header's space.
        if (current.order == previous.order && position != 0) {
            tmp.setVisibility(View.GONE);
        } else {
            tmp.setText(((Miscellaneous) entries.get(position)).name);
            tmp.setVisibility(View.VISIBLE);
        }

        RelativeLayout rl;
        rl = (RelativeLayout) view.findViewById(R.id.miscellaneous_item);
        // A new listener is attached on every bind so a recycled row opens the entry it now shows;
        // current is final so the anonymous class can capture it.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("DisplayUsingTemplate", true);
                intent.putExtra("HeaderTitle", current.entryName);
                intent.putExtra("PageData", current.entryText);

                context.startActivity(intent);
            }
        });

        return view;
    }
}
