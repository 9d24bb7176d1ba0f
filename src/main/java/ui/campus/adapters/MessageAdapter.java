/*
 * Backs a list of messages with MessageView rows, reusing a recycled view when one is passed in.
 * Each bind sets the message on the view and then calls bindMessage; unlike the event and exam
 * adapters, no neighbouring message is passed.
 */
package ui.campus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.views.MessageView;
import de.dorsatro.tordatro.models.Message;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList messages = new ArrayList();

    public MessageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Message getItem(int position) {
        return (Message) this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setMessages(ArrayList messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageView mv;

        if (convertView == null) {
            mv = new MessageView(context, (Message) messages.get(position));
        } else {
            mv = (MessageView) convertView;
        }

        // Runs before bindMessage so the view holds this position's message when it binds,
        // including when the view was recycled from another row.
        mv.setItem((Message) messages.get(position));
        mv.bindMessage();

        return mv;
    }
}
