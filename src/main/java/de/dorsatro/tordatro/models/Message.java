/*
 * Parcelable record of one message: ID, folder, read state, sender and recipient with their IDs,
 * timestamp, subject and body. writeToParcel and the private Parcel constructor handle the ten
 * fields in the same order, and CREATOR rebuilds instances.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class Message implements Parcelable {
    public String messageId = "";
    public String folder = "";
    /**
     * A new message counts as unread until the flag is cleared; the flag travels as byte 1 or 0.
     */
    public boolean unread = true;
    public String personFromId = "";
    public String personFrom = "";
    public String personTo = "";
    public String personToId = "";
    /**
     * Null from the initializer, then replaced by the current time in the public constructor and
     * by the serialized value in the Parcel constructor.
     */
    public Calendar dateAndTime = null;
    public String subject = "";
    public String body = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(folder);
        dest.writeByte((byte) (unread ? 1 : 0));
        dest.writeString(personFromId);
        dest.writeString(personFrom);
        dest.writeString(personTo);
        dest.writeString(personToId);
        dest.writeSerializable(dateAndTime);
        dest.writeString(subject);
        dest.writeString(body);
    }

    public Message() {
        dateAndTime = Calendar.getInstance();
    }

    private Message(Parcel parcel) {
        messageId = parcel.readString();
        folder = parcel.readString();
        unread = parcel.readByte() != 0;
        personFromId = parcel.readString();
        personFrom = parcel.readString();
        personTo = parcel.readString();
        personToId = parcel.readString();
        dateAndTime = (Calendar) parcel.readSerializable();
        subject = parcel.readString();
        body = parcel.readString();
    }

    public static Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
