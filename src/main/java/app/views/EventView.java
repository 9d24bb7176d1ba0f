/*
 * Renders one course event as a list row with a semester header, name, instructor and a left
 * indent. The constructor caches the views of list_item_event. bindEvent draws the current event
 * against the previous one, and setItem only swaps the event for the next bindEvent.
 */
package app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Event;

public class EventView extends LinearLayout {

    private Event event;

    private LinearLayout semesterHeader;
    private LinearLayout contentLayout;
    private TextView semesterText;
    private TextView nameText;
    private TextView instructorText;

    public EventView(Context context, Event event) {
        super(context);

        this.event = event;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_event, this, true);

        this.semesterHeader = (LinearLayout) findViewById(R.id.dayHeader);
        this.contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        this.semesterText = (TextView) findViewById(R.id.date);
        this.nameText = (TextView) findViewById(R.id.eventName);
        this.instructorText = (TextView) findViewById(R.id.instructor);
    }

    public void bindEvent(Event previousEvent) {
        // The semester header shows when there is no previous event or when the semester id
        // changes, so consecutive events of one semester share a single header.
        // this.event.semesterId must be non-null.
        if( previousEvent == null || this.event.semesterId.equals(previousEvent.semesterId) == false ) {
            this.semesterHeader.setVisibility(View.VISIBLE);
            this.semesterText.setText(this.event.semesterName);
        }
        else { this.semesterHeader.setVisibility(View.GONE); }

        this.nameText.setText(this.event.name);
        this.instructorText.setText(this.event.instructor);

        // getDimension returns pixels as a float, which is truncated here. Small-group entries
        // with a master name get twice this left indent and all other entries get it once; the
        // other three paddings are kept.
        int stepSize = (int)getResources().getDimension(R.dimen.divider_size);
        if( this.event.smallGroups == true && this.event.smallGroupsMasterName != null ) {
            this.contentLayout.setPadding(stepSize*2, this.contentLayout.getPaddingTop(),
               this.contentLayout.getPaddingRight(), this.contentLayout.getPaddingBottom());
        }
        else {
            this.contentLayout.setPadding(stepSize, this.contentLayout.getPaddingTop(),
                    this.contentLayout.getPaddingRight(), this.contentLayout.getPaddingBottom());
        }
    }

    public void setItem(Event event) { this.event = event; }
}
