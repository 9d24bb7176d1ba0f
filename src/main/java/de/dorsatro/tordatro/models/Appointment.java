/*
 * Parcelable record of one appointment: start and end times, instructor, material flag, names,
 * room and type. writeToParcel and the private Parcel constructor must handle the nine fields in
 * the same order, and CREATOR rebuilds instances from a parcel.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class Appointment implements Parcelable {
    public String appointment_id;
    public Calendar fromDate;
    public Calendar toDate;
    public String instructor;
    public boolean materialPresent;
    public String name;
    public String nameShort;
    public String room;
    public String typeName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appointment_id);
        // The Calendar values travel through Java serialization and are cast back to Calendar when
        // read, so the fields must stay serializable.
        dest.writeSerializable(fromDate);
        dest.writeSerializable(toDate);
        dest.writeString(instructor);
        // The flag is written as byte 1 or 0, and the read side treats any nonzero byte as true.
        dest.writeByte((byte) (materialPresent ? 1 : 0));
        dest.writeString(name);
        dest.writeString(nameShort);
        dest.writeString(room);
        dest.writeString(typeName);
    }

    /**
     * Both times start at the current moment, so a freshly constructed appointment has non-null
     * dates. The Parcel constructor instead takes whatever was written.
     */
    public Appointment() {
        fromDate = Calendar.getInstance();
        toDate = Calendar.getInstance();
    }

    private Appointment(Parcel parcel) {
        appointment_id = parcel.readString();
        fromDate = (Calendar) parcel.readSerializable();
        toDate = (Calendar) parcel.readSerializable();
        instructor = parcel.readString();
        materialPresent = parcel.readByte() != 0;
        name = parcel.readString();
        nameShort = parcel.readString();
        room = parcel.readString();
        typeName = parcel.readString();
    }

    public static Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel source) {
            return new Appointment(source);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
}
