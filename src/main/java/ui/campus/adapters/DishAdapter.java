/*
 * Backs a list of dishes, each drawn by a reused DishView that is told whether the dish is
 * selected and which day the row before it has. Selection is by name: a dish counts as selected
 * when its name equals any string in the names list, so dishes sharing a name are selected
 * together. Both lists are replaced whole by their setters, which do not notify the list of the
 * change.
 */
package ui.campus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.views.DishView;
import de.dorsatro.tordatro.models.Dish;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DishAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList items = new ArrayList();
    private ArrayList names = new ArrayList(); // used to store names of selected dishes

    public DishAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Dish getItem(int position) {
        return (Dish) this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Linear scan over the selected names on every call, so each row costs one pass over names; an
     * empty names list means nothing is selected.
     */
    public boolean isSelected(int position) {
        for (Object selectedDish : names) {
            if (((String) selectedDish).equals(((Dish) items.get(position)).name)) {
                return true;
            }
        }
        return false;
    }

    public void setNames(ArrayList names) {
        this.names = names;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DishView dv;

        if (convertView == null) {
            dv = new DishView(context);
        } else {
            dv = (DishView) convertView;
        }

        Calendar previousDate;
        // The first row has no predecessor, so it is given a fresh calendar holding the current
        // date and time as its previous date.
        if (position - 1 >= 0) {
            previousDate = ((Dish) items.get(position - 1)).day;
        } else {
            previousDate = new GregorianCalendar();
        }

        boolean selected = isSelected(position);
        // The dish is set before the date is bound, for new and recycled views alike.
        dv.setDish((Dish) items.get(position), selected);
        dv.bindDate(previousDate);

        return dv;
    }
}
