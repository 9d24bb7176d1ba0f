/*
 * Shows one exam, received as the parcelable "exam" extra, by filling labels once in onCreate.
 * Which views appear depends on "actorType" in the "tordaTro" preferences. For "STD", it shows the
 * subject, a date or date range, a status icon and the grade. For "DOZ", it shows attempt and
 * participant counts, a fixed-format date and a status icon only for one status; any other value
 * leaves those views as the layout defines them. The menu only closes the screen.
 */
package de.dorsatro.tordatro.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Exam;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Activity zur Anzeige der Einzelheiten einer Prüfung
 */
public class ExamDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.event_details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Anpassen des Layouts an System-Fenster
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);

            return insets;
        });

        // The exam's fields are read directly below without a null check, so the extra must be
        // present.
        Exam exam = getIntent().getParcelableExtra("exam");

        TextView contextLabel = findViewById(R.id.contextLabel);
        TextView titleLabel = findViewById(R.id.titleLabel);
        TextView statusLabel = findViewById(R.id.statusLabel);
        ImageView statusImage = findViewById(R.id.statusImage);
        TextView instructorLabel = findViewById(R.id.instructorLabel);
        TextView examNoLabel = findViewById(R.id.examNoLabel);
        TextView examSubInfoLabel = findViewById(R.id.examSubInfoLabel);
        TextView dateTitleLabel = findViewById(R.id.dateTitleLabel);
        TextView dateLabel = findViewById(R.id.dateLabel);
        TextView gradeTitleLabel = findViewById(R.id.gradeTitleLabel);
        TextView gradeLabel = findViewById(R.id.gradeLabel);
        RelativeLayout gradeLayout = findViewById(R.id.gradeLayoutView);
        RelativeLayout dateLayout = findViewById(R.id.dateLayoutView);
        RelativeLayout attLayout = findViewById(R.id.attLayoutView);
        RelativeLayout examNoLayout = findViewById(R.id.examNoLayoutView);



        // Stays empty for context types other than "course" and "module", so the label then starts
        // with ": ".
        String contextLabelText = "";
        if (exam.contextType != null) {
            if (exam.contextType.equals("course")) {
                contextLabelText = this.getResources().getString(R.string.course);
            } else if (exam.contextType.equals("module")) {
                contextLabelText = this.getResources().getString(R.string.module);
            }
        }

        // Anzeige des Kontextes abhängig von der Ressourcen-Einstellung
        if (this.getResources().getBoolean(R.bool.is_kitkat_or_newer))
        {
            // Keeps the text after the first space; for example, "ABC 123" becomes "123". With no
            // space, indexOf gives -1, so the start is 0 and the whole context is shown.
            String contextNumber = exam.context.substring(exam.context.indexOf(" ") + 1);
            contextLabel.setText(contextLabelText + ": " + contextNumber);
        }
        else
        {
            contextLabel.setText(contextLabelText + ": " + exam.context);
        }

        // Dozenten anzeigen
        if (exam.instructor != null && exam.instructor.length() > 0)
        {
            instructorLabel.setText(exam.instructor);
        }
        else
        {
            // Hidden when the instructor is null or empty.
            instructorLabel.setVisibility(View.GONE);
        }

        // Titel
        titleLabel.setText(exam.name);



        //  Einstellungen laden
        SharedPreferences prefs = getSharedPreferences("tordaTro", Context.MODE_PRIVATE);


        // Laden des Benutzertyps
        String actorType = prefs.getString("actorType", "");

        //Die Veranstaltungsarten unterscheiden sich nach Benutzertyp Student oder Dozent
        if (actorType.equals("STD")) {


            // Fach anzeigen
            if (exam.subject != null && exam.subject.length() > 0) {
                examNoLayout.setVisibility(View.VISIBLE);
                examNoLabel.setText(exam.subject);
            } else {
                examNoLayout.setVisibility(View.GONE);
            }

            // The attLayout row is always hidden for students.
            attLayout.setVisibility(View.GONE);

            // Datum anzeigen
            if (exam.date == null && exam.dueDate == null) {
                dateLayout.setVisibility(View.GONE);
            } else {
                dateLayout.setVisibility(View.VISIBLE);

                // Date and time formats follow the device's locale and 12/24-hour settings.
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
                java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);



                // Nur Enddatum
                if (exam.date == null) {
                    // With only an end date, it shows the date alone under the exam-date title.
                    dateTitleLabel.setText(getString(R.string.exam_date));
                    dateLabel.setText(dateFormat.format(exam.dueDate.getTime()));
                } else {
                    int year1 = exam.date.get(Calendar.YEAR);
                    int month1 = exam.date.get(Calendar.MONTH);
                    int day1 = exam.date.get(Calendar.DAY_OF_MONTH);

                    String text = dateFormat.format(exam.date.getTime());

                    if (exam.dueDate != null) {
                        int year2 = exam.dueDate.get(Calendar.YEAR);
                        int month2 = exam.dueDate.get(Calendar.MONTH);
                        int day2 = exam.dueDate.get(Calendar.DAY_OF_MONTH);

                        // bei gleichem Datum nur Uhrzeit angeben
                        if (day1 == day2 && month1 == month2 && year1 == year2) {
                            dateTitleLabel.setText(getString(R.string.event_date));
                            text += " " + timeFormat.format(exam.date.getTime())
                                    + " - " + timeFormat.format(exam.dueDate.getTime());
                        } else {
                            // Different days: the title switches to the access window and shows a
                            // date range without times.
                            dateTitleLabel.setText(getString(R.string.access_window));
                            text += " - " + dateFormat.format(exam.dueDate.getTime());
                        }
                    } else {
                        dateTitleLabel.setText(getString(R.string.access_window));
                        // With a start and no end, the range is left open with a trailing " - ".
                        text += " - ";
                    }
                    dateLabel.setText(text);
                }
            }
            // Anzeigen des Status
            if (exam.statusSystem == 0){
                statusImage.setImageResource(R.drawable.open);
            }else if (exam.statusSystem == 1){
                statusImage.setImageResource(R.drawable.closed);
            }else if (exam.statusSystem == 2 || exam.statusSystem == 3){
                statusImage.setImageResource(R.drawable.check);
            }else if (exam.statusSystem == 4) {
                statusImage.setImageResource(R.drawable.bookmark);
            }

            // Anzeigen der Veranstaltungsnote
            if (exam.grade == 0 && (exam.gradeDescription == null || exam.status.equals(exam.gradeDescription))) {
                gradeTitleLabel.setVisibility(View.GONE);
                gradeLayout.setVisibility(View.GONE);
            }else if (exam.grade == 0f || exam.grade == Float.POSITIVE_INFINITY){
            gradeLabel.setText(exam.gradeDescription);
        }else{
            // Formatted to two decimals, with any comma from the locale turned into a dot; for
            // example, 1.7 becomes "1,70" and then "1.70".
            String gradeText = String.format("%.02f", exam.grade).replace(",", ".");
            gradeLabel.setText(exam.gradeDescription + " (" + gradeText + ")");
        }

        }else if (actorType.equals("DOZ")){
            //Einblenden aller möglichen Zusatzangaben für Dozenten:

            // Anzahl Versuche und Anzahl Teilnehmer
            examNoLayout.setVisibility(View.VISIBLE);
            // Both counts are inserted into formatted string resources.
            examNoLabel.setText(this.getResources().getString(R.string.event_attempt, exam.attempt));
            examSubInfoLabel.setText(this.getResources().getString(R.string.event_participants, exam.participants));
            // Datum
            if (exam.date == null)
            {
                dateLayout.setVisibility(View.GONE);
            }
            else
            {
                dateLayout.setVisibility(View.VISIBLE);
                dateTitleLabel.setText(this.getResources().getString(R.string.event_date));

                @SuppressLint("SimpleDateFormat")
                DateFormat startFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                @SuppressLint("SimpleDateFormat")
                DateFormat endFormatter = new SimpleDateFormat("HH:mm");

                // A start with no end shows an open range, as for students.
                dateLabel.setText(startFormatter.format(exam.date.getTime())
                        + " - " + (exam.dueDate != null ? endFormatter.format(exam.dueDate.getTime()) : ""));
            }

            //Dozenten Status wird entsprechend angezeigt
            if (exam.statusSystem == 2)  {
                statusImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.closed));
            }else{
                statusImage.setVisibility(View.GONE);
            }

            // keine Note für Dozenten
            gradeTitleLabel.setVisibility(View.GONE);
            gradeLayout.setVisibility(View.GONE);



        }

        //Label Status
        statusLabel.setText(exam.status);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_exam_details, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Schließen der Activity
                finish();

                break;
            default:
                break;
        }

        // Returns true for every item, including ids other than home.
        return true;
    }
}
