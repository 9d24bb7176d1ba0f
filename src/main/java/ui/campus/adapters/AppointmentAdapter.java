/*
 * Feeds a list view with appointments, one AppointmentView per row. Each bind passes the view its
 * appointment and a date chosen by the showDateHeaders flag.
 */
package ui.campus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.views.AppointmentView;

import de.dorsatro.tordatro.models.Appointment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AppointmentAdapter extends BaseAdapter {
    private final Context context;
    /*
        when true, each view gets the previous appointment's date (today for the first one),
        otherwise its own date
     */
    private boolean showDateHeaders = true;

    /**
     * Raw list whose elements are cast to Appointment on each read; setAppointments replaces it as
     * a whole.
     */
    private ArrayList appointments = new ArrayList();

    public AppointmentAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return appointments.size();
    }

    @Override
    public Appointment getItem(int position) {
        return (Appointment)appointments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppointmentView view;
        Calendar c;

        // Only a fresh view is built with its appointment. A recycled view receives the new
        // appointment through setItem below, which runs in both cases.
        if (convertView == null) {
            view = new AppointmentView(this.context, (Appointment) appointments.get(position));
        } else {
            view = (AppointmentView) convertView;
        }

        // With headers on, position 0 binds the current date and position 3 binds the fromDate of
        // item 2.
        if (showDateHeaders) {
            if (position - 1 >= 0) {
                c = ((Appointment) appointments.get(position - 1)).fromDate;
            } else {
                c = new GregorianCalendar();
            }
        } else
            c = ((Appointment) appointments.get(position)).fromDate;

        view.setItem((Appointment) appointments.get(position));
        view.bindDate(c);

        return view;
    }

    public void setAppointments(ArrayList appointments) {
        // Stores the reference without calling notifyDataSetChanged, so the list refreshes only
        // when the caller notifies it.
        this.appointments = appointments;
    }

    public void setShowDateHeaders(boolean v) {
        this.showDateHeaders = v;
    }
}
