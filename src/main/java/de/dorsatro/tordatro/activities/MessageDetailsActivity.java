/*
 * Shows one message from the "message" parcel and lets the user mark it read, reply or delete it.
 * Opening an unread inbox message sends a SetMessageStatusRequest. Deleting, after a confirmation
 * dialog, sends a DeleteMessageRequest. Both results come back through statusReceiver, which
 * updates the local MessageStore only on success and then sets SessionState.messagesChanged. The receiver
 * listens only between onResume and onPause.
 */
package de.dorsatro.tordatro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.MessageStore;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Message;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;
import app.flags.SessionState;
import app.tordatro.core.TordaTroException;
import app.tordatro.core.DeleteMessageRequest;
import app.tordatro.core.SetMessageStatusRequest;

import java.text.DateFormat;

public class MessageDetailsActivity extends AppCompatActivity {

    private Message message;
    /**
     * Tells results apart by the "requestType" extra. A successful status change sets unread to 0
     * in memory and in the store, and a successful delete removes the row and closes this screen.
     * Any other successful result only sets SessionState.messagesChanged.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if(intent.getBooleanExtra("success", false)) {
                if(intent.getStringExtra("requestType").equals("SETMESSAGESTATUS")) {
                    MessageStore localLoader = new MessageStore(getApplicationContext());
                    localLoader.open();

                    message.unread = false;
                    localLoader.updateMessageField(message.messageId, "unread", 0);

                    localLoader.close();
                }
                else if(intent.getStringExtra("requestType").equals("DELETEMESSAGE")) {
                    MessageStore localLoader = new MessageStore(getApplicationContext());
                    localLoader.open();
                    localLoader.deleteMessage(message.messageId);
                    localLoader.close();

                    // Finishing only after the server confirmed the delete keeps the screen open,
                    // and the local row in place, when the request fails.
                    MessageDetailsActivity.this.finish();
                }

                SessionState.messagesChanged = true;
            }
            else {
                String errorMessage = intent.getStringExtra("errorMessage");
                TordaTroException.ErrorType errorType = (TordaTroException.ErrorType)intent.getSerializableExtra("errorCode");
                Intent passwordDialog;
                // Password errors open the modal password dialog, and cancelling it closes this
                // screen through onActivityResult. Other errors are shown as a toast.
                switch (errorType) {
                    case ReenterPassword:
                    case RequirePasswordChange:
                        passwordDialog = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        passwordDialog.putExtra("message", errorMessage);
                        startActivityForResult(passwordDialog, ModalPasswordDialog.successResultCode);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ModalPasswordDialog.successResultCode) {
            if(resultCode == ModalPasswordDialog.cancelResultCode) {
                this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            int statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            view.setPadding(0, statusBar, 0, 0);
            return insets;
        });

        message = getIntent().getParcelableExtra("message");
        TextView personFromToLabel = findViewById(R.id.PersonToFrom_Label);
        TextView personFromToView = findViewById(R.id.PersonToFrom_View);
        TextView subjectView = findViewById(R.id.Message_Subject_View);
        TextView dateTimeView = findViewById(R.id.Date_View);
        TextView bodyView = findViewById(R.id.Body_View);

        // Only unread inbox messages are marked read on the server. Local state changes later, in
        // statusReceiver, once that request succeeds.
        if(message.unread && message.folder.equals("inbox")) {
            new SetMessageStatusRequest(message.messageId, true).send();
        }

        // Inbox messages show the sender, and any other folder shows the recipient, with a
        // matching label.
        if(message.folder.equals("inbox")) {
            personFromToLabel.setText(this.getResources().getString(R.string.label_from));
            personFromToView.setText(message.personFrom);
        }
        else {
            personFromToLabel.setText(this.getResources().getString(R.string.label_to));
            personFromToView.setText(message.personTo);
        }

        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        // Date and time are formatted with the device's medium date format and time format and
        // joined with a space.
        dateTimeView.setText(dateFormat.format(message.dateAndTime.getTime())
                + " " + timeFormat.format(message.dateAndTime.getTime()));
        subjectView.setText(message.subject);

        // A null body is shown as empty text.
        if(message.body != null) bodyView.setText(message.body);
        else bodyView.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(message.folder.equals("inbox")) {
            getMenuInflater().inflate(R.menu.menu_message_details, menu);
            // Antworten nur, wenn debug_mode gesetzt ist, und nie auf System-Nachrichten
            if (message.personFrom.equals("System") || !this.getResources().getBoolean(R.bool.debug_mode))
                menu.findItem(R.id.action_reply).setVisible(false);

            // Only the inbox menu, which holds the reply and delete items, passes through to the
            // superclass call. Other folders get the default menu and return true directly.
            return super.onCreateOptionsMenu(menu);
        }
        else getMenuInflater().inflate(R.menu.menu_default, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            this.finish();
        }
        else if(id == R.id.action_reply) {
            Intent messageIntent = new Intent(this, MessageNewActivity.class);
            // The reply screen gets the whole message parcel.
            messageIntent.putExtra("message", message);
            startActivity(messageIntent);
        }
        else if(id == R.id.action_delete_message) {
            // Get confirmation
            DialogInterface.OnClickListener deleteMessageListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            // Only the server request is sent here. The local row is removed, and
                            // the screen closed, when statusReceiver gets a successful
                            // DELETEMESSAGE result.
                            new DeleteMessageRequest(message.messageId).send();
                            break;
                        case AlertDialog.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);

            builder.setMessage
                    (this.getResources().getString(R.string.message_delete_message)
                    ).setPositiveButton(getResources().getString(R.string.positive_button),
                            deleteMessageListener)
                    .setNegativeButton(getResources().getString(R.string.negative_button),
                            deleteMessageListener);
            builder.show();
        }

        return true;
    }

    public void onPause() {
        super.onPause();
        // A single unregister call removes all three filter registrations made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    public void onResume() {
        super.onResume();
        // The same receiver is registered once per action, so status, delete and login-check
        // results all reach statusReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("SETMESSAGESTATUS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("DELETEMESSAGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("LOGINCHECK"));
    }

}
