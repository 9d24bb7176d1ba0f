/*
 * Renders one grid cell per DateTuple added through addDay, showing the day number, a marker for
 * days with appointments, and styling for selected, enabled, disabled and today's cells. Tapping a
 * cell forwards that day to the owning CalendarView through selectDay. Because cells are recycled,
 * each branch sets every visual property again: marker visibility, state image, text color and
 * marker drawable.
 */
package ui.campus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.session.DateTuple;

import app.views.CalendarView;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Filled by addDay and emptied by clearDays; neither notifies the view, so the caller has to.
     */
    private ArrayList<DateTuple> days = new ArrayList<>();

    private final LayoutInflater inflater;
    private final CalendarView calendarView;

    public CalendarAdapter(Context context, CalendarView calendarView) {
        this.calendarView = calendarView;
        inflater = LayoutInflater.from(context);
    }

    public void addDay(DateTuple item) {
        days.add(item);
    }

    public void clearDays() {
        days.clear();
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Copied for the click listener, which looks the day up in days when the tap happens, not
        // at bind time.
        final int pos = position;
        View view = convertView;
        if (view == null)
            view = inflater.inflate(2131492929, null);

        RelativeLayout calendarDayActivate = (RelativeLayout)view.findViewById(2131296353);
        // A new listener replaces the old one on each bind, so a recycled cell selects its current
        // day.
        calendarDayActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.selectDay(days.get(pos));
            }
        });

        TextView calendarDayText = (TextView)view.findViewById(2131296921);
        ImageView calendarDayUpdated = (ImageView)view.findViewById(2131296568);

        ImageView calendarDayEntryState = (ImageView)view.findViewById(2131296564);
        // Only today's cell gets a background below, so a recycled view drops the one it had.
        calendarDayEntryState.setBackground(null);

        calendarDayText.setText(String.valueOf(days.get(pos).day));

        // INVISIBLE rather than GONE keeps the marker's space, so the cell layout does not shift.
        if (days.get(pos).hasAppointments())
            calendarDayUpdated.setVisibility(View.VISIBLE);
        else
            calendarDayUpdated.setVisibility(View.INVISIBLE);

        if (days.get(pos).isSelected()) {
            calendarDayEntryState.setImageResource(2131230863);
            calendarDayText.setTextColor(Color.WHITE);
            calendarDayUpdated.setImageDrawable(ContextCompat.getDrawable(view.getContext(), 2131231031));
        } else {
            calendarDayEntryState.setImageResource(2131230862);
            // Days that are neither selected nor enabled get a different text color.
            if (days.get(pos).isEnabled()) {
                calendarDayText.setTextColor(-13221039);
            } else
                calendarDayText.setTextColor(-8355712);
            calendarDayUpdated.setImageDrawable(ContextCompat.getDrawable(view.getContext(), 2131230845));
        }

        // Read on each bind, so the today highlight follows the clock whenever the grid is
        // redrawn.
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so month must be too for today to match.
        if (days.get(pos).year == today.get(Calendar.YEAR) &&
                days.get(pos).month == today.get(Calendar.MONTH) &&
                days.get(pos).day == today.get(Calendar.DAY_OF_MONTH)) {
            // Only an unselected today is restyled; a selected today keeps the selected look.
            if (!days.get(pos).isSelected()) {
                calendarDayEntryState.setImageDrawable(null);
                calendarDayEntryState.setBackgroundColor(Color.parseColor("#8e9196"));
                calendarDayUpdated.setImageDrawable(ContextCompat.getDrawable(view.getContext(), 2131231031));
            }
        }
        return view;
    }
}
