/*
 * Lists canteens by name. Each row has a button that opens CanteenDetailsActivity for that row's
 * canteen.
 */
package ui.campus.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dorsatro.tordatro.activities.CanteenDetailsActivity;
import de.dorsatro.tordatro.models.Canteen;

import java.util.ArrayList;

public class CanteenAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Raw list whose elements are cast to Canteen on read. They must also be Parcelable, because
     * the click handler casts them to pass them as an intent extra.
     */
    private ArrayList canteens = new ArrayList();

    public CanteenAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return canteens.size();
    }

    @Override
    public Canteen getItem(int position) {
        return (Canteen) canteens.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(2131492930, null);

        TextView canteenTitle = (TextView)view.findViewById(2131296916);
        ImageView canteenMoreBut = (ImageView)view.findViewById(2131296565);

        canteenTitle.setText(((Canteen) canteens.get(position)).name);

        // Set again on every bind so a recycled row opens its current canteen; the canteen is read
        // from the list at tap time.
        canteenMoreBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CanteenDetailsActivity.class);
                // Stored under the key "canteen", so the receiving activity has to read the same
                // key.
                intent.putExtra("canteen", (Parcelable)canteens.get(position));

                context.startActivity(intent);
            }
        });

        return view;
    }

    public void setCanteens(ArrayList canteens) {
        // Replaces the list reference without notifying the view; the caller triggers the refresh.
        this.canteens = canteens;
    }
}
