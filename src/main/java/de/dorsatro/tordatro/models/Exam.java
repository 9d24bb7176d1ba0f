/*
 * Parcelable record of one exam result: IDs, context, dates, grade and its description,
 * instructor, name, semester, status, subject, attempt and participant count. writeToParcel and
 * the private Parcel constructor handle the sixteen fields in the same order and must stay
 * aligned, and CREATOR rebuilds instances.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class Exam implements Parcelable {
    public String examId;
    public String context;
    public String contextType;
    /**
     * Unlike Appointment, the public constructor sets no dates, so both stay null until assigned.
     * writeSerializable accepts null, and readSerializable hands it back as null.
     */
    public Calendar date;
    public Calendar dueDate;
    /**
     * A float, so fractional grades survive the parcel round trip; it is 0.0 on a new instance.
     */
    public float grade;
    public String gradeDescription;
    public String instructor;
    public String name;
    public String semesterId;
    public String semesterName;
    public String status;
    public String subject;
    public int statusSystem;
    public int attempt;
    public int participants;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(examId);
        dest.writeString(context);
        dest.writeString(contextType);
        dest.writeSerializable(date);
        dest.writeSerializable(dueDate);
        dest.writeFloat(grade);
        dest.writeString(gradeDescription);
        dest.writeString(instructor);
        dest.writeString(name);
        dest.writeString(semesterId);
        dest.writeString(semesterName);
        dest.writeString(status);
        dest.writeString(subject);
        dest.writeInt(statusSystem);
        dest.writeInt(attempt);
        dest.writeInt(participants);
    }

    /**
     * Every field keeps its Java default: null for strings and dates, zero for numbers.
     */
    public Exam() {

    }

    private Exam(Parcel parcel) {
        examId = parcel.readString();
        context = parcel.readString();
        contextType = parcel.readString();
        date = (Calendar)parcel.readSerializable();
        dueDate = (Calendar)parcel.readSerializable();
        grade = parcel.readFloat();
        gradeDescription = parcel.readString();
        instructor = parcel.readString();
        name = parcel.readString();
        semesterId = parcel.readString();
        semesterName = parcel.readString();
        status = parcel.readString();
        subject = parcel.readString();
        statusSystem = parcel.readInt();
        attempt = parcel.readInt();
        participants = parcel.readInt();
    }

    public static Parcelable.Creator<Exam> CREATOR = new Parcelable.Creator<Exam>() {
        @Override
        public Exam createFromParcel(Parcel source) {
            return new Exam(source);
        }

        @Override
        public Exam[] newArray(int size) {
            return new Exam[size];
        }
    };
}
