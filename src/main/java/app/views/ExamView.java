/*
 * Renders one exam row with a semester header, a context line, the exam name and a status icon.
 * The constructor opens the "tordaTro" preferences and caches the views of list_item_exam.
 * bindExam then draws the current exam, comparing its semester with the previous exam's, and
 * setItem only replaces the exam for the next bind.
 */
package app.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Exam;

/**
 * Row view for one exam; its status icon depends on the actor type stored in the "tordaTro"
 * preferences.
 */
public class ExamView extends LinearLayout {

    private Exam exam;

    private final LinearLayout header;
    private final TextView semesterText;

    private final TextView contextText;
    private final TextView nameText;

    private final ImageView statusIcon;

    /**
     * Read on every bind, so a changed actorType takes effect the next time a row is bound.
     */
    private final SharedPreferences prefs;

    public ExamView(Context context, Exam exam) {
        super(context);

        this.prefs = context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);

        this.exam = exam;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_exam, this, true);

        this.header = (LinearLayout) findViewById(R.id.dayHeader);
        this.semesterText = (TextView) findViewById(R.id.date);

        this.contextText = (TextView) findViewById(R.id.context);
        this.nameText = (TextView) findViewById(R.id.examName);

        this.statusIcon = (ImageView) findViewById(R.id.icon);
    }

    public void bindExam(Exam previousExam) {
        // The header shows when there is no previous exam or when the semester id differs;
        // this.exam.semesterId must be non-null. The semester text is set either way.
        if( previousExam == null || this.exam.semesterId.equals(previousExam.semesterId) == false ) {
            this.header.setVisibility(View.VISIBLE);
        }
        else { this.header.setVisibility(View.GONE); }

        if( getResources().getBoolean(R.bool.use_split_context) ) {
            if(this.exam.context != null && this.exam.context.length() > 0) {
                // Drops everything up to and including the first space, so "12 Biology" becomes
                // "Biology". With no space, indexOf gives -1, so substring(0) keeps the whole
                // text.
                String examContext = this.exam.context.substring(this.exam.context.indexOf(" ") + 1);
                this.contextText.setText(examContext);
            }
            else { this.contextText.setText(this.exam.context); }
        }
        else { this.contextText.setText(this.exam.context); }

        this.nameText.setText(this.exam.name);

        this.semesterText.setText(this.exam.semesterName);

        // Students ("STD") see an icon for status codes 0 to 4 and none for other codes.
        // Visibility is never set on this path, so a recycled view hidden by the other path
        // stays hidden.
        if(this.prefs.getString("actorType", "").equals("STD")) {
            if (this.exam.statusSystem == 0) { this.statusIcon.setImageResource(R.drawable.ic_registered); }
            else if (this.exam.statusSystem == 1) { this.statusIcon.setImageResource(R.drawable.ic_registration); }
            else if (this.exam.statusSystem == 2 || this.exam.statusSystem == 3) { this.statusIcon.setImageResource(R.drawable.ic_notification_transparent_image); }
            else if (this.exam.statusSystem == 4) { this.statusIcon.setImageResource(R.drawable.ic_grade_transparent_image); }
            else { this.statusIcon.setImageDrawable(null); }
        }
        else {
            // For other actor types only status 2 shows an icon. INVISIBLE rather than GONE keeps
            // the icon's space in the row.
            if(this.exam.statusSystem == 2) {
                this.statusIcon.setVisibility(VISIBLE);
                this.statusIcon.setImageResource(R.drawable.ic_registration);
            }
            else {
                this.statusIcon.setVisibility(INVISIBLE);
            }
        }
    }

    public void setItem(Exam exam) { this.exam = exam; }
}
