/*
 * Shows a month grid with Monday as the first column, previous and next buttons, and a title of
 * month name and year. The fields year and month hold the displayed month, while selectedYear,
 * selectedMonth and selectedDay hold the chosen day; both use Calendar's zero-based months.
 * refreshGrid rebuilds every cell from these fields and the appointment list, pads the first and
 * last week with days of the adjacent months, and hands the cells to CalendarAdapter. The
 * constructor does not fill the grid: setDate, a month button or selectDay triggers the first
 * refreshGrid. A DateChangedListener, if set, hears month changes and day selections.
 */
package app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Appointment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ui.campus.adapters.CalendarAdapter;
import app.session.DateTuple;
import app.session.DateChangedListener;

public class CalendarView extends LinearLayout {

    private final TextView titleText;
    private final CalendarAdapter adapter;

    private final Calendar calendar;

    private int year;
    private int month;
    private int day;

    public int selectedYear;
    public int selectedMonth;
    public int selectedDay;

    private DateChangedListener dateChangedListener = null;

    /**
     * Each element is cast to Appointment when the grid is built, so the list may hold only
     * Appointment objects. It is scanned again on every refresh, so later changes to it appear on
     * the next refreshGrid.
     */
    public ArrayList items;

    public CalendarView(Context context, ArrayList items) {
        super(context);

        this.items = items;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_calendar, this, true);

        // getShortWeekdays is indexed by Calendar's DAY_OF_WEEK constants, from 1 for Sunday to 7
        // for Saturday. Taking indexes 2 to 7 and then 1 orders the header Monday to Sunday, which
        // matches dayOfWeekIndex.
        String[] days = DateFormatSymbols.getInstance().getShortWeekdays();

        TextView weekday;
        weekday = (TextView) findViewById(R.id.firstWeekday); weekday.setText(days[2]);
        weekday = (TextView) findViewById(R.id.secondWeekday); weekday.setText(days[3]);
        weekday = (TextView) findViewById(R.id.thirdWeekday); weekday.setText(days[4]);
        weekday = (TextView) findViewById(R.id.fourthWeekday); weekday.setText(days[5]);
        weekday = (TextView) findViewById(R.id.fifthWeekday); weekday.setText(days[6]);
        weekday = (TextView) findViewById(R.id.sixthWeekday); weekday.setText(days[7]);
        weekday = (TextView) findViewById(R.id.seventhWeekday); weekday.setText(days[1]);

        this.calendar = Calendar.getInstance();

        this.year = this.calendar.get(Calendar.YEAR);
        this.month = this.calendar.get(Calendar.MONTH);
        this.day = this.calendar.get(Calendar.DAY_OF_MONTH);

        this.selectedYear = this.year;
        this.selectedMonth = this.month;
        this.selectedDay = this.day;

        this.titleText = (TextView) findViewById(R.id.calendarTitle);

        this.adapter = new CalendarAdapter(context, this);

        ImageView buttonNext = (ImageView) findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View source) {
                // Wraps from December (11) to January (0) of the next year; the previous button
                // mirrors this, going from 0 to 11 of the year before.
                if( month < 11 ) { month += 1; }
                else {
                    month = 0;
                    year += 1;
                }

                calendar.set(year, month, 1);

                if(dateChangedListener != null) {
                    // true tells the listener the month moved forward; the previous button passes
                    // false for a move back.
                    dateChangedListener.onMonthChanged(true);
                }

                refreshGrid();
            }
        });

        ImageView buttonPrev = (ImageView) findViewById(R.id.buttonPrev);
        buttonPrev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View source) {
                if( month > 0 ) { month -= 1; }
                else {
                    month = 11;
                    year -= 1;
                }

                calendar.set(year, month, 1);

                if(dateChangedListener != null) {
                    dateChangedListener.onMonthChanged(false);
                }

                refreshGrid();
            }
        });

        GridView gridView = (GridView) findViewById(R.id.days);
        gridView.setAdapter(adapter);
    }

    // Monday-based weekday index: Monday = 0 ... Sunday = 6
    private int dayOfWeekIndex(int year, int month, int day) {
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.set(year, month, day);

        int dayOfWeekIndex = aCalendar.get(Calendar.DAY_OF_WEEK);

        // Calendar.DAY_OF_WEEK gives 1 for Sunday and 2 to 7 for Monday to Saturday. Sunday
        // therefore maps to 6 and every other day subtracts 2, so Wednesday (4) becomes 2.
        if (dayOfWeekIndex - 1 == 0) { return 6; }
        return dayOfWeekIndex - 2;
    }

    private int daysInMonth(int year, int month) {
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.set(year, month, 1);
        return aCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private int daysInPreviousMonth(int year, int month) {
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.set(year, month, 1);
        aCalendar.add(Calendar.MONTH, -1);
        return aCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Matches an appointment only by the year, month and day of its fromDate and returns on the
     * first hit; toDate is not consulted.
     */
    private boolean dayInAppointments(DateTuple tuple) {
        for (int i = 0; i < items.size(); i++) {
            Appointment appointment = (Appointment)items.get(i);
            if (appointment.fromDate.get(Calendar.YEAR) == tuple.year) {
                if (appointment.fromDate.get(Calendar.MONTH) == tuple.month) {
                    if (appointment.fromDate.get(Calendar.DAY_OF_MONTH) == tuple.day) { return true; }
                }
            }
        }
        return false;
    }

    private void refreshGrid() {
        Calendar aCalendar = Calendar.getInstance();
        // Day 1, as the month buttons set it: a stored day past the end of this month would roll
        // a lenient Calendar into the next month.
        aCalendar.set(this.year, this.month, 1);

        String dateString = String.format("%s %04d", aCalendar.getDisplayName(Calendar.MONTH,
                Calendar.LONG, Locale.getDefault()), this.year);
        this.titleText.setText(dateString);

        // A failure while clearing is printed and does not stop the rebuild.
        try { adapter.clearDays(); }
        catch (Exception e) { e.printStackTrace(); }

        // firstDayindex is the number of cells before day 1 in its Monday-first week, and these
        // cells take the last days of the previous month.
        int firstDayindex = dayOfWeekIndex(this.year, this.month, 1);

        Calendar otherCalendar = Calendar.getInstance();

        if( firstDayindex > 0 ) {
            otherCalendar.set(this.year, this.month, 1);
            otherCalendar.add(Calendar.MONTH, -1);

            int indexInPreviousMonth = daysInPreviousMonth(this.year, this.month);

            // Cell i holds previous-month day indexInPreviousMonth - firstDayindex + 1 + i. With a
            // 30-day previous month and day 1 on a Thursday (index 3), the cells are days 28, 29
            // and 30.
            for (int i=0; i < firstDayindex; i++) {
                DateTuple aTuple = new DateTuple(false, otherCalendar.get(Calendar.YEAR),
                        otherCalendar.get(Calendar.MONTH), indexInPreviousMonth - firstDayindex + 1 + i);

                // The hasAppointments flag marks a day that has an appointment, and the selected flag marks
                // the selected day; the adapter draws each state.
                if( dayInAppointments(aTuple) == true ) { aTuple.setHasAppointments(true); }
                if( aTuple.year == this.selectedYear &&
                        aTuple.month == this.selectedMonth &&
                            aTuple.day == this.selectedDay ) {
                    aTuple.setSelected(true); }

                adapter.addDay(aTuple);
            }
        }

        // daysInMonth calls getActualMaximum on day 1, so February of a leap year yields 29.
        int daysInCurrentMonth = daysInMonth(this.year, this.month);

        for (int i=1; i <= daysInCurrentMonth; i++) {
            DateTuple aTuple = new DateTuple(true, this.year, this.month, i);

            if( dayInAppointments(aTuple) == true ) { aTuple.setHasAppointments(true); }
            if( aTuple.year == this.selectedYear &&
                    aTuple.month == this.selectedMonth &&
                        aTuple.day == this.selectedDay ) {
                aTuple.setSelected(true); }
            adapter.addDay(aTuple);
        }

        int lastDayindex = dayOfWeekIndex(this.year, this.month, daysInCurrentMonth);

        // A month ending on Sunday (index 6) needs no trailing cells. Otherwise cells
        // lastDayindex+1 to 6 get next-month days from 1 upward; a last day on Friday (4) adds
        // days 1 and 2. Together with the leading cells, the grid always holds whole weeks.
        if( lastDayindex < 6 ) {
            otherCalendar = Calendar.getInstance();
            otherCalendar.set(this.year, this.month, 1);
            otherCalendar.add(Calendar.MONTH, 1);

            for (int i=lastDayindex + 1; i <= 6; i++) {
                DateTuple aTuple = new DateTuple(false, otherCalendar.get(Calendar.YEAR),
                        otherCalendar.get(Calendar.MONTH), i - lastDayindex);

                if( dayInAppointments(aTuple) == true ) { aTuple.setHasAppointments(true); }
                if( aTuple.year == this.selectedYear &&
                        aTuple.month == this.selectedMonth &&
                            aTuple.day == this.selectedDay ) {
                    aTuple.setSelected(true); }
                adapter.addDay(aTuple);
            }
        }

        // The adapter is told to redraw only after every cell is added.
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the tuple as the selection, notifies the listener, then rebuilds the grid so the
     * selected flag moves. The displayed month does not change, so choosing a padding day from an
     * adjacent month marks that cell in the current grid. setDateChangedListener must have been
     * called first, because the listener is used directly.
     */
    public void selectDay(DateTuple dateTuple) {
        this.selectedYear = dateTuple.year;
        this.selectedMonth = dateTuple.month;
        this.selectedDay = dateTuple.day;

        this.dateChangedListener.onDateChanged(this.selectedYear, this.selectedMonth,
                this.selectedDay);

        refreshGrid();
    }

    /**
     * Sets both the selection and the displayed month to the given date and draws the grid; month
     * is zero-based, as in Calendar.
     */
    public void setDate(int year, int month, int day) {
        this.selectedYear = year;
        this.selectedMonth = month;
        this.selectedDay = day;

        this.year = year;
        this.month = month;
        this.day = day;

        this.calendar.set(this.year, this.month, this.day);

        refreshGrid();
    }

    public void setDateChangedListener(DateChangedListener l) { dateChangedListener = l; }
}
