/*
 * Renders one appointment as a list row inflated from list_item_appointment. The constructor
 * caches the row's child views once, and bindDate then reads the current Appointment and writes
 * its date, time range, name and room into them. A call to setItem therefore changes nothing on
 * screen until bindDate runs again.
 */
package app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Appointment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AppointmentView extends LinearLayout {

    private Appointment appointment;

    private final LinearLayout dayHeader;
    private final TextView dateText;
    private final TextView timeText;
    private final TextView nameText;
    private final TextView roomText;

    private final LinearLayout examLayout;

    public AppointmentView(Context context, Appointment appointment) {
        super(context);

        this.appointment = appointment;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_appointment, this, true);

        dayHeader = (LinearLayout) findViewById(R.id.dayHeader);

        dateText = (TextView) findViewById(R.id.date);
        timeText = (TextView) findViewById(R.id.time);
        nameText = (TextView) findViewById(R.id.name);
        roomText = (TextView) findViewById(R.id.room);

        examLayout = (LinearLayout) findViewById(R.id.examLayout);
    }

    /**
     * Hides the day header when the appointment starts on the same calendar day as date. Only day,
     * month and year are compared, so the times of day are ignored; any other day shows the
     * header.
     */
    public void bindDate(Calendar date) {
        if( appointment.fromDate.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH) &&
                appointment.fromDate.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                appointment.fromDate.get(Calendar.YEAR) == date.get(Calendar.YEAR) ) {
            this.dayHeader.setVisibility(View.GONE);
        }
        else { this.dayHeader.setVisibility(View.VISIBLE); }

        SimpleDateFormat dayNameFormatter = new SimpleDateFormat("EEEE, d. MMMM", Locale.getDefault());
        String dateString = dayNameFormatter.format(this.appointment.fromDate.getTime());
        // The time format follows the device's 12- or 24-hour setting, so the range reads either
        // like "09:00 - 10:30" or like "9:00 AM - 10:30 AM".
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TordaTroApplication.getAppContext());
        String fromString = timeFormat.format(this.appointment.fromDate.getTime());
        String toString = timeFormat.format(this.appointment.toDate.getTime());

        this.dateText.setText(dateString);
        this.timeText.setText(fromString + " - " + toString);
        this.nameText.setText(this.appointment.name);

        // The localized room string is the fallback, used when the appointment's room is null or
        // empty.
        String room = getResources().getString(R.string.room);
        if(this.appointment.room != null && this.appointment.room.length() > 0) { room = this.appointment.room; }
        // Only a typeName exactly equal to "exam" (case-sensitive) marks an exam, and then the
        // room text reads "<exam label>, <room>". The other branch uses INVISIBLE rather than
        // GONE, so the exam layout keeps its space in the row.
        if(this.appointment.typeName != null && this.appointment.typeName.equals("exam")) {
            this.examLayout.setVisibility(View.VISIBLE);
            String exam = getResources().getString(R.string.appointment_exam);
            this.roomText.setText(exam + ", " + room);
        }
        else {
            this.examLayout.setVisibility(View.INVISIBLE);
            this.roomText.setText(room);
        }
    }

    public void setItem(Appointment appointment) { this.appointment = appointment; }
}
