/*
 * Parcelable record pairing an event ID with a subject and a description text. writeToParcel and
 * the private Parcel constructor handle the three strings in the same order, and CREATOR rebuilds
 * instances. All three fields start empty on a new instance.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

public class EventInfo implements Parcelable {
    public String eventId = "";
    public String strSubject = "";
    public String strDescription = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(strSubject);
        dest.writeString(strDescription);
    }

    public EventInfo() {

    }

    private EventInfo(Parcel parcel) {
        eventId = parcel.readString();
        strSubject = parcel.readString();
        strDescription = parcel.readString();
    }

    public static Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel source) {
            return new EventInfo(source);
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };
}
