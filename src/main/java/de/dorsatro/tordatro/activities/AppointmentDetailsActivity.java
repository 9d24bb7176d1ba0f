/*
 * Renders one appointment, passed as the parcelable extra appointment, on a detail screen. It
 * shows the name, instructor, a long date, a start-end time range, an exam section, one row per
 * room and a material button. Everything is filled once in onCreate. onClick opens the material
 * list for the stored appointment, and the home item closes the screen.
 */
package de.dorsatro.tordatro.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Appointment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppointmentDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate from the intent; onClick reads it, which works because clicks only arrive
     * after onCreate has finished.
     */
    private Appointment appointment;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_material:
                Intent i = new Intent(this, MaterialListActivity.class);
                // The material list is requested by this appointment's id, the fixed type
                // TIMETABLE, and its name.
                i.putExtra("objectId", this.appointment.appointment_id);
                i.putExtra("objectType", "TIMETABLE");
                i.putExtra("objectName", this.appointment.name);
                startActivity(i);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater layoutInflater;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_details);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.appointmentdetails_appointment_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The insets are returned unchanged so they keep reaching other views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });
        TextView name = findViewById(R.id.appointment_name);
        TextView instructor = findViewById(R.id.appointment_instructor);
        TextView date = findViewById(R.id.appointment_date);
        TextView time = findViewById(R.id.appointment_time);
        TextView examType = findViewById(R.id.appointment_exam_type);
        LinearLayout examSection = findViewById(R.id.appointment_exam);
        LinearLayout locations = findViewById(R.id.appointment_locations);
        TextView locationsHeader = findViewById(R.id.label_appointment_locations);
        RelativeLayout materialButton = findViewById(R.id.button_material);
        materialButton.setOnClickListener(this);
        // The caller must supply this extra; its fields are read below with no null check.
        this.appointment = getIntent().getParcelableExtra("appointment");
        // Full weekday name, day without a leading zero, full month name and four-digit year, in
        // the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault());
        // Hours follow the device's 12 or 24 hour setting, so the range reads like 10:00 - 11:30
        // or 10:00 AM - 11:30 AM.
        DateFormat localeTimeFormat = android.text.format.DateFormat.getTimeFormat(this);
        String dateFormatted = dateFormat.format(this.appointment.fromDate.getTime());
        String startDateFormatted = localeTimeFormat.format(this.appointment.fromDate.getTime());
        String endDateFormatted = localeTimeFormat.format(this.appointment.toDate.getTime());
        name.setText(this.appointment.name);
        instructor.setText(this.appointment.instructor);
        date.setText(dateFormatted);
        time.setText(startDateFormatted + " - " + endDateFormatted);
        // Only course and exam change the section; any other type keeps the visibility from the
        // layout.
        if (this.appointment.typeName.equals("course")) {
            examSection.setVisibility(View.GONE);
        } else if (this.appointment.typeName.equals("exam")) {
            examSection.setVisibility(View.VISIBLE);
            examType.setText(getResources().getString(R.string.appointmentdetails_exam_description));
        }
        // Several rooms share one string split on semicolons, so A1;B2 gives two rows. A null or
        // empty string hides both the list and its header.
        if (this.appointment.room != null && this.appointment.room.length() > 0) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String[] rooms = this.appointment.room.split(";");
            for (String roomName : rooms) {
                View infoRow = layoutInflater.inflate(R.layout.appointment_details_room_row, null);
                // Each row carries its room name as its tag, alongside the text shown.
                infoRow.setTag(roomName);
                ((TextView) infoRow.findViewById(R.id.appointment_room)).setText(roomName);
                locations.addView(infoRow);
            }
        } else {
            locations.setVisibility(View.GONE);
            locationsHeader.setVisibility(View.GONE);
        }
        if (appointment.materialPresent) {
            materialButton.setVisibility(View.VISIBLE);
        } else {
            materialButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_general, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every item is reported as handled, including ones not matched above.
        return true;
    }
}
