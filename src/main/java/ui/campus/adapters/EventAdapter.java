/*
 * Backs a list of events with EventView rows, handing each view its own event and then the event
 * before it. The first row gets null as its predecessor. The list is public and can also be
 * replaced whole through setEvents.
 */
package ui.campus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.views.EventView;
import de.dorsatro.tordatro.models.Event;

import java.util.ArrayList;

public class EventAdapter extends BaseAdapter {

    private final Context context;
    public ArrayList events = new ArrayList();

    public EventAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Event getItem(int position) {
        return (Event) this.events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setEvents(ArrayList events) {
        this.events = events;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventView ev;

        if (convertView == null) {
            // A new view is built with its event, yet setItem below still runs for new and
            // recycled views, so a recycled view never keeps the event it showed before.
            ev = new EventView(context, (Event) events.get(position));
        } else {
            ev = (EventView) convertView;
        }

        Event e;
        if (position - 1 >= 0) {
            e = (Event) events.get(position - 1);
        } else {
            // Null is what bindEvent receives for the row with no predecessor.
            e = null;
        }

        ev.setItem((Event) events.get(position));
        ev.bindEvent(e);

        return ev;
    }
}
