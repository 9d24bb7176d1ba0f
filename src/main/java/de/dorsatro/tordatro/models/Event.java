/*
 * Parcelable record of one course event: IDs, semester, acceptance status, category, credit
 * points, faculty, hours per week, instructor, language, module data, capacity and several yes/no
 * flags. writeToParcel writes twenty-two fields, and the private Parcel constructor reads them
 * back in exactly that order. Adding or moving a field in one without the other shifts every later
 * value. CREATOR rebuilds instances from a parcel.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable {
    /**
     * The three IDs and smallGroupsMasterName have no initializer and stay null on a new instance,
     * while the other string fields start empty.
     */
    public String eventId;
    public String courseDataId;
    public String semesterId;
    public String semesterName = "";
    public int acceptedStatus;
    public String category = "";
    public float creditPoints;
    public String facultyName = "";
    public int hoursPerWeek;
    public boolean infoPresent;
    public String instructor = "";
    public String language = "";
    public boolean listener;
    public boolean materialPresent;
    public int maxStudents;
    public String moduleName = "";
    public String moduleNumber = "";
    public String name = "";
    public String number = "";
    public boolean smallGroups;
    public String smallGroupsMasterName;
    public String type = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(courseDataId);
        dest.writeString(semesterId);
        dest.writeString(semesterName);
        dest.writeInt(acceptedStatus);
        dest.writeString(category);
        // creditPoints is a float, so a fractional value such as 2.5 survives the round trip.
        dest.writeFloat(creditPoints);
        dest.writeString(facultyName);
        dest.writeInt(hoursPerWeek);
        // Each of the four booleans is stored as byte 1 or 0 and read back as true for any nonzero
        // byte.
        dest.writeByte((byte) (infoPresent ? 1 : 0));
        dest.writeString(instructor);
        dest.writeString(language);
        dest.writeByte((byte) (listener ? 1 : 0));
        dest.writeByte((byte) (materialPresent ? 1 : 0));
        dest.writeInt(maxStudents);
        dest.writeString(moduleName);
        dest.writeString(moduleNumber);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeByte((byte) (smallGroups ? 1 : 0));
        dest.writeString(smallGroupsMasterName);
        dest.writeString(type);
    }

    /**
     * Leaves numbers at 0 and booleans false until the caller fills them.
     */
    public Event() {

    }

    private Event(Parcel parcel) {
        eventId = parcel.readString();
        courseDataId = parcel.readString();
        semesterId = parcel.readString();
        semesterName = parcel.readString();
        acceptedStatus = parcel.readInt();
        category = parcel.readString();
        creditPoints = parcel.readFloat();
        facultyName = parcel.readString();
        hoursPerWeek = parcel.readInt();
        infoPresent = parcel.readByte() != 0;
        instructor = parcel.readString();
        language = parcel.readString();
        listener = parcel.readByte() != 0;
        materialPresent = parcel.readByte() != 0;
        maxStudents = parcel.readInt();
        moduleName = parcel.readString();
        moduleNumber = parcel.readString();
        name = parcel.readString();
        number = parcel.readString();
        smallGroups = parcel.readByte() != 0;
        smallGroupsMasterName = parcel.readString();
        type = parcel.readString();
    }

    public static Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
