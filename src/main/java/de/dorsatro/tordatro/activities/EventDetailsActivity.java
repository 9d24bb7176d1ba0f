/*
 * Shows the details of the one event passed in the "event" extra and links to its info texts and
 * its material list. onCreate fills the views from the event and hides sections by its data, by
 * the "actorType" stored in preferences and by boolean resources. Up to four extra fields, named
 * in the event_data_by_docent string array, go into name/value view pairs laid out over two rows.
 * Clicks on the infos and material rows open EventInfosActivity or MaterialListActivity. The
 * options menu adds a new-mail entry for "DOZ" users when show_send_mail is set.
 */
package de.dorsatro.tordatro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.database.EventInfoDao;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Event;
import de.dorsatro.tordatro.models.EventInfo;

import java.util.ArrayList;

public class EventDetailsActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener
{
    /**
     * Read from the intent in onCreate; the click handlers and the mail menu item pass it on to
     * the next screen.
     */
    private Event event;

    @Override
    public void onClick(View view)
    {
        // The infos row passes the whole event to EventInfosActivity; the material row passes its
        // course data id, the type "EVENT" and its name to MaterialListActivity; clicks on any
        // other view do nothing.
        int viewId = view.getId();
        if (viewId != R.id.eventDetailsInfosView) {
            if (viewId == R.id.eventDetailsMaterialView) {
                Intent intent = new Intent(this, MaterialListActivity.class);
                intent.putExtra("objectId", this.event.courseDataId);
                intent.putExtra("objectType", "EVENT");
                intent.putExtra("objectName", this.event.name);
                startActivity(intent);
                return;
            }
            return;
        }
        Intent intent = new Intent(this, EventInfosActivity.class);
        intent.putExtra("event", this.event);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_event_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_event_details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        RelativeLayout eventDetailsModuleView = findViewById(R.id.eventDetailsModuleView);
        RelativeLayout eventDetailsStatusView = findViewById(R.id.eventDetailsStatusView);
        RelativeLayout eventDetailsInfosView = findViewById(R.id.eventDetailsInfosView);
        RelativeLayout eventDetailsMaterialView = findViewById(R.id.eventDetailsMaterialView);
        TextView eventDetailsModuleNameView = findViewById(R.id.eventDetailsModuleNameView);
        TextView eventDetailsNameView = findViewById(R.id.eventDetailsNameView);
        TextView eventDetailsInstructorView = findViewById(R.id.eventDetailsInstructorView);
        TextView eventDetailsCategoryView = findViewById(R.id.eventDetailsCategoryView);
        TextView eventDetailsAcceptedStatusView = findViewById(R.id.eventDetailsAcceptedStatusView);
        TextView eventDetailsListenerView = findViewById(R.id.eventDetailsListenerView);
        RelativeLayout eventDetailsFirstRowView = findViewById(R.id.firstRowView);
        TextView eventDetailsFirstDataNameView = findViewById(R.id.firstColumnDataNameView);
        TextView eventDetailsFirstDataView = findViewById(R.id.firstColumnDataView);
        TextView eventDetailsSecondDataNameView = findViewById(R.id.secondColumnDataNameView);
        TextView eventDetailsSecondDataView = findViewById(R.id.secondColumnDataView);
        RelativeLayout eventDetailsSecondRowView = findViewById(R.id.secondRowView);
        TextView eventDetailsThirdDataNameView = findViewById(R.id.thirdColumnDataNameView);
        TextView eventDetailsThirdDataView = findViewById(R.id.thirdColumnDataView);
        TextView eventDetailsFourthDataNameView = findViewById(R.id.fourthColumnDataNameView);
        TextView eventDetailsFourthDataView = findViewById(R.id.fourthColumnDataView);
        // Name and value views in pairs: the entry at index i of the data array uses index i*2 for
        // its label and i*2+1 for its value, so at most four entries fit.
        ArrayList dataViews = new ArrayList(8);
        dataViews.add(eventDetailsFirstDataNameView);
        dataViews.add(eventDetailsFirstDataView);
        dataViews.add(eventDetailsSecondDataNameView);
        dataViews.add(eventDetailsSecondDataView);
        dataViews.add(eventDetailsThirdDataNameView);
        dataViews.add(eventDetailsThirdDataView);
        dataViews.add(eventDetailsFourthDataNameView);
        dataViews.add(eventDetailsFourthDataView);
        eventDetailsInfosView.setOnClickListener(this);
        eventDetailsMaterialView.setOnClickListener(this);
        this.event = getIntent().getParcelableExtra("event");
        // An empty module name hides the whole module row.
        if (this.event.moduleName.length() > 0) {
            eventDetailsModuleView.setVisibility(View.VISIBLE);
            eventDetailsModuleNameView.setText(this.event.moduleName);
        } else {
            eventDetailsModuleView.setVisibility(View.GONE);
        }
        // The number is shown only when the show_eventIds resource is true and the number is not
        // empty, e.g. "[A1] Lecture"; otherwise only the name appears.
        if (!getResources().getBoolean(R.bool.show_eventIds) || this.event.number.length() == 0) {
            eventDetailsNameView.setText(this.event.name);
        } else {
            eventDetailsNameView.setText("[" + this.event.number + "] " + this.event.name);
        }
        eventDetailsInstructorView.setText(this.event.instructor);
        eventDetailsCategoryView.setText(this.event.category);
        // "STD" shows the status row and "DOZ" hides it; any other value, including the empty
        // default, leaves that row as the layout sets it.
        String actorType = getSharedPreferences("tordaTro", MODE_PRIVATE).getString("actorType", "");
        if (actorType.equals("STD")) {
            eventDetailsStatusView.setVisibility(View.VISIBLE);
            // Only an acceptedStatus of exactly 1 reads as accepted; every other value shows the
            // not-accepted text.
            if (this.event.acceptedStatus == 1) {
                eventDetailsAcceptedStatusView.setText(getResources().getString(R.string.event_status_accepted));
            } else {
                eventDetailsAcceptedStatusView.setText(getResources().getString(R.string.event_status_notaccepted));
            }
            if (this.event.listener) {
                eventDetailsListenerView.setText(getResources().getString(R.string.event_listener));
            } else {
                eventDetailsListenerView.setText(getResources().getString(R.string.event_participant));
            }
        } else if (actorType.equals("DOZ")) {
            eventDetailsStatusView.setVisibility(View.GONE);
        }
        // The array decides which fields appear and in what order; it is read again on each pass
        // of the loop below.
        int length = getResources().getStringArray(R.array.event_data_by_docent).length;
        for (int i = 0; i < length; i++) {
            String dataName = getResources().getStringArray(R.array.event_data_by_docent)[i];
            TextView nameView = (TextView) dataViews.get((i * 2));
            nameView.setVisibility(View.VISIBLE);
            TextView valueView = (TextView) dataViews.get((i * 2) + 1);
            valueView.setVisibility(View.VISIBLE);
            // A name not matched here keeps its view pair visible with whatever text the layout
            // holds.
            switch (dataName)
            {
                case "CreditHours":
                    nameView.setText(R.string.credit_hours);
                    valueView.setText(String.valueOf(this.event.hoursPerWeek));
                    break;
                case "CreditPoints":
                    nameView.setText(R.string.credit_points);
                    float creditPoints = this.event.creditPoints;
                    // Whole numbers drop the decimals: 5.0 shows as "5" and 7.5 as "7.5";
                    // String.format uses the default locale, so the separator may be a comma.
                    if (creditPoints % 1.0f == 0.0f) {
                        valueView.setText(String.format("%.0f", creditPoints));
                        break;
                    } else {
                        valueView.setText(String.format("%.1f", creditPoints));
                        break;
                    }
                case "MaxStudents":
                    nameView.setText(R.string.max_students);
                    valueView.setText(String.valueOf(this.event.maxStudents));
                    break;
                case "Language":
                    nameView.setText(R.string.language);
                    valueView.setText(this.event.language);
                    break;
            }
        }
        // Two pairs fill a row: 3 entries give ceil(1.5) = 2 rows, 1 or 2 entries give 1 row and 0
        // entries hide both rows.
        double rowCount = Math.ceil(((double) length) / 2.0d);
        if (rowCount == 2.0d) {
            eventDetailsFirstRowView.setVisibility(View.VISIBLE);
            eventDetailsSecondRowView.setVisibility(View.VISIBLE);
        } else if (rowCount == 1.0d) {
            eventDetailsFirstRowView.setVisibility(View.VISIBLE);
            eventDetailsSecondRowView.setVisibility(View.GONE);
        } else {
            eventDetailsFirstRowView.setVisibility(View.GONE);
            eventDetailsSecondRowView.setVisibility(View.GONE);
        }
        // The stored infos are read only to decide whether the infos row is shown;
        // EventInfosActivity loads them again itself.
        EventInfoDao eventInfoDao = new EventInfoDao(this);
        eventInfoDao.open();
        ArrayList<EventInfo> eventInfos = eventInfoDao.getByEventId(this.event.eventId);
        eventInfoDao.close();
        if (eventInfos.size() > 0) {
            eventDetailsInfosView.setVisibility(View.VISIBLE);
        } else {
            eventDetailsInfosView.setVisibility(View.GONE);
        }
        // The separator is only made visible here, when both rows show; otherwise it keeps its
        // visibility from the layout.
        if (eventInfos.size() > 0 && this.event.materialPresent) {
            findViewById(R.id.eventInfosSeparatorView).setVisibility(View.VISIBLE);
        }
        if (this.event.materialPresent) {
            eventDetailsMaterialView.setVisibility(View.VISIBLE);
        } else {
            eventDetailsMaterialView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only "DOZ" users with show_send_mail set get the menu that has the new-mail item;
        // everyone else gets the plain event menu.
        if (getSharedPreferences("tordaTro", MODE_PRIVATE).getString("actorType", "").equals("DOZ") && getResources().getBoolean(R.bool.show_send_mail)) {
            getMenuInflater().inflate(R.menu.event_details_mailsupport, menu);
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.event_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        System.out.println("onOptionsItemSelected :: " + menuItem.getItemId());
        int itemId = menuItem.getItemId();
        // 16908332 is android.R.id.home, the Up button, which finishes; the mail item opens
        // MessageNewActivity with the event, and every other item is consumed without action.
        if (itemId != 16908332) {
            if (itemId == R.id.eventDetailsMenu_newMail) {
                Intent intent = new Intent(this, MessageNewActivity.class);
                intent.putExtra("event", this.event);
                startActivity(intent);
            }
            return true;
        }
        finish();
        return true;
    }
}
