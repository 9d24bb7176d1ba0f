/*
 * Renders one message row with a subject, the counterpart's name, a date and an unread marker. The
 * constructor caches the views of list_item_message. bindMessage draws the current message, and
 * setItem only swaps it for the next bindMessage.
 */
package app.views;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Message;

public class MessageView extends LinearLayout {

    private Message message;

    private final TextView subjectText;
    private final TextView dateText;
    private final TextView personText;

    private final ImageView unreadIcon;

    public MessageView(Context context, Message message) {
        super(context);

        this.message = message;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_message, this, true);

        this.subjectText = (TextView) findViewById(R.id.subject);
        this.dateText = (TextView) findViewById(R.id.messageDate);
        this.personText = (TextView) findViewById(R.id.person);

        this.unreadIcon = (ImageView) findViewById(R.id.unreadIcon);
    }

    public void bindMessage() {
        // The unread marker appears only for unread messages in the folder named exactly "inbox";
        // folder must be non-null. INVISIBLE keeps the marker's space in the row.
        if( this.message.unread == true && this.message.folder.equals("inbox")) {
            this.unreadIcon.setVisibility(View.VISIBLE);
        }
        else {
            this.unreadIcon.setVisibility(View.INVISIBLE);
        }

        // Inbox rows show the sender; rows in every other folder show the recipient.
        if( this.message.folder.equals("inbox") == true ) {
            this.personText.setText(this.message.personFrom);
        }
        else {
            this.personText.setText(this.message.personTo);
        }

        String dateString;
        // isToday checks the timestamp against the current day in the device time zone. Today's
        // messages show only the time, in the device's 12- or 24-hour format; all other messages
        // show only the short date, in the device's date format.
        if( DateUtils.isToday(this.message.dateAndTime.getTimeInMillis())) {

            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TordaTroApplication.getAppContext());
            dateString = timeFormat.format(this.message.dateAndTime.getTime());
        }
        else {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(TordaTroApplication.getAppContext());
            dateString = dateFormat.format(this.message.dateAndTime.getTime());
        }

        this.dateText.setText(dateString);
        this.subjectText.setText(this.message.subject);
    }

    public void setItem(Message message) { this.message = message; }
}
