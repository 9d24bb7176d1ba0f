/*
 * Composes and sends a campus message, either as a reply to an existing message or as a new
 * message to a course or institute. Which of the two depends on the parcelable extra the launching
 * intent carries. onCreate reads that extra and populateFields pre-fills recipient, subject and
 * body; the send action escapes the text and fires a ReplyMessageRequest or a
 * SendMessageCourseRequest. The result comes back later as a local broadcast to resultReceiver,
 * which is registered only between onResume and onPause. On success it asks for a fresh message
 * list and leaves the screen; on password errors it opens ModalPasswordDialog, whose cancel result
 * closes this activity.
 */
package de.dorsatro.tordatro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Event;
import de.dorsatro.tordatro.models.Message;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;

import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;

import app.tordatro.core.TordaTroException;
import app.tordatro.core.GetMessagesRequest;
import app.tordatro.core.ReplyMessageRequest;
import app.tordatro.core.SendMessageCourseRequest;

import app.session.LoadingView;

/**
 * Activity for sending a new message or replying to an existing one.
 */
public class MessageNewActivity extends AppCompatActivity {
    /**
     * Set from the "message" extra in onCreate; when non-null the screen is in reply mode, and
     * this wins over event when sending.
     */
    private Message message = null;
    /**
     * Set from the "event" extra; used only when message is null, giving the recipient name and
     * the courseDataId for a course message.
     */
    private Event event = null;
    private TextView recipientView;
    private EditText bodyEdit;
    private EditText subjectEdit;
    /**
     * Shown when a send starts and hidden by resultReceiver as soon as any result broadcast
     * arrives.
     */
    private LoadingView loadingView;



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_message, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_action_send_message:
                loadingView.show();
                String body =  bodyEdit.getText().toString().trim();
                String subject = subjectEdit.getText().toString().trim();
                // Escaping runs first so that the entities inserted by the replacements below are
                // not escaped themselves; in the other order the ampersand of "&#130;" would
                // become "&amp;".
                body = Html.escapeHtml(body);
                // Every comma in the escaped text is replaced by the entity "&#130;", so no
                // literal comma is sent. Example: "a, b" becomes "a&#130; b".
                body = body.replaceAll(",", "&#130;");
                subject = Html.escapeHtml(subject);
                subject = subject.replaceAll(",", "&#130;");
                // Html.escapeHtml writes a line break as "&#10;", so this rewrite only finds line
                // breaks after escaping. The subject does not get this rewrite; Enter in the
                // subject field moves focus instead of adding a line.
                body = body.replaceAll("&#10;", "&#13;&#10;");
                // If both extras are present the reply path is taken.
                if(message!=null) {     // user replies to a message
                    new ReplyMessageRequest(message.messageId, subject, body).send();
                } else if (event != null) {                // user wants to send message to a course/institute
                    new SendMessageCourseRequest(event.courseDataId, subject, body).send();
                }
                break;
            default:
                break;
        }
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_new);

        // toolbar
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_send_message);
        setSupportActionBar(toolbar);
        getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);

        // add status bar padding
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            // Only the top padding is set from the insets, and the insets are returned as received
            // so other views still get them.
            v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return windowInsets;
        });

        // loading view
        message = new Message();
        loadingView = new LoadingView(this);
        // addContentView layers the loading view over the layout from setContentView, filling the
        // whole window.
        addContentView(loadingView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // if the activity was popped with a message, attach it to the activity first
        message = getIntent().getParcelableExtra("message");
        //if the activity was popped with a event(Course/Institute), attach it to the activity first
        event = getIntent().getParcelableExtra("event");

        // find views
        recipientView = findViewById(R.id.tvRecipient);
        subjectEdit = findViewById(R.id.etSubject);
        // Enter in the subject jumps to the body and is consumed, for key down and key up alike
        // since the action is not checked. bodyEdit is assigned further down, which works because
        // the listener only runs after onCreate has finished.
        subjectEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    bodyEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });

        bodyEdit = findViewById(R.id.etMessage);

        // Must run after all three views are found, since it writes into each of them.
        populateFields();
    }

    /**
     * In reply mode the recipient view shows the sender for inbox messages and the addressee
     * otherwise. The subject gets the subject_prefix string plus a space, and the body is an empty
     * line, the formatted reply_template, a line break and the original body. Example: a message
     * sent at five past nine in the morning gives the time argument "09:05" with the "HH:mm"
     * pattern.
     */
    private void populateFields() {
        if (message != null) {
            SimpleDateFormat
                    sdf_deu = new SimpleDateFormat("dd.MM.yyyy"),
                    stf_deu = new SimpleDateFormat("HH:mm");
            String
                    date = sdf_deu.format(message.dateAndTime.getTime()),
                    time = stf_deu.format(message.dateAndTime.getTime());

            Object[] arguments;
            if (message.folder.equals("inbox")) {
                recipientView.setText(message.personFrom);
                arguments = new Object[]{ message.personFrom, date, time };
            } else {
                recipientView.setText(message.personTo);
                arguments = new Object[]{ message.personFrom, date, time };
            }

            subjectEdit.setText(getApplicationContext().getString(R.string.subject_prefix) + " " + message.subject);

            // MessageFormat fills placeholders by index: {0} is the person, {1} the date and {2}
            // the time from the arguments array.
            Format formatter = new MessageFormat(getResources().getString(R.string.reply_template));
            bodyEdit.setText("\n" + formatter.format(arguments) + "\n" + (message.body != null ? message.body : ""));
            bodyEdit.requestFocus();
            // The cursor goes before the leading empty line, so the reply is typed above the
            // quoted text.
            bodyEdit.setSelection(0);
        } else if (event != null) {
            recipientView.setText(event.name);
            subjectEdit.setText("");
            bodyEdit.setText("");
            // A new course message starts with empty fields and focus on the subject.
            subjectEdit.requestFocus();
        }
    }

    /**
     * Serves the SENDMESSAGECOURSE, REPLYMESSAGE and LOGINCHECK broadcasts; every result hides the
     * loading overlay first.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadingView.hide();
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                // Requests a fresh message list so the list screen can show the change, then
                // leaves via onBackPressed.
                new GetMessagesRequest().send();
                onBackPressed();
            } else {
                String errorMessage = intent.getStringExtra("errorMessage");
                TordaTroException.ErrorType errorType = (TordaTroException.ErrorType) intent.getSerializableExtra("errorCode");
                // Both password cases open ModalPasswordDialog with the error text; the message is
                // not sent again afterwards, so the user has to tap send once more.
                switch(errorType) {
                    case ReenterPassword:
                    case RequirePasswordChange:
                        Intent popupIntent = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        popupIntent.putExtra("message", errorMessage);
                        startActivityForResult(popupIntent, ModalPasswordDialog.successResultCode);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the cancel result closes the screen; any other result keeps the draft in place.
        if (requestCode == ModalPasswordDialog.successResultCode) {
            if (resultCode == ModalPasswordDialog.cancelResultCode) {
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver instance is registered once per action name, so a single handler serves all
        // three broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("SENDMESSAGECOURSE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("REPLYMESSAGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
    }
}
