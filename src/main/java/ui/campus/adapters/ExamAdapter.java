/*
 * Backs a list of exams with ExamView rows; each row receives its exam through setItem and then
 * the exam before it through bindExam, or null on the first row. Views handed back by the list are
 * reused, so both calls run on every bind.
 */
package ui.campus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.views.ExamView;
import de.dorsatro.tordatro.models.Exam;

import java.util.ArrayList;

public class ExamAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList exams = new ArrayList();

    public ExamAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Exam getItem(int position) {
        return (Exam) this.exams.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setExams(ArrayList exams) {
        this.exams = exams;
    }

    @Override
    public int getCount() {
        return exams.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExamView ev;

        if (convertView == null) {
            // Construction already takes the exam, but setItem below reassigns it anyway, which is
            // what rebinds a recycled view to its new position.
            ev = new ExamView(context, (Exam) exams.get(position));
        } else {
            ev = (ExamView) convertView;
        }

        Exam e;
        if (position - 1 >= 0) {
            e = (Exam) exams.get(position - 1);
        } else {
            // Row 0 has no earlier exam, so bindExam gets null.
            e = null;
        }

        ev.setItem((Exam) exams.get(position));
        ev.bindExam(e);

        return ev;
    }
}
