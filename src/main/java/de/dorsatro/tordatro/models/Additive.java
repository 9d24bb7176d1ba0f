/*
 * Parcelable holder for one additive: its string ID, group number, icon and name. writeToParcel
 * and the private Parcel constructor handle the four fields in the same order, which they must
 * keep, and CREATOR rebuilds instances. Dish uses this CREATOR to restore its additive list.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Additive implements Parcelable {
    public String additiveId = "";
    public int groupId = 0;
    public String icon = "";
    public String name = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(additiveId);
        dest.writeInt(groupId);
        dest.writeString(icon);
        dest.writeString(name);
    }

    private Additive(Parcel parcel) {
        additiveId = parcel.readString();
        groupId = parcel.readInt();
        icon = parcel.readString();
        name = parcel.readString();
    }

    public Additive() {

    }

    public static Parcelable.Creator<Additive> CREATOR = new Parcelable.Creator<Additive>() {
        @Override
        public Additive createFromParcel(Parcel source) {
            return new Additive(source);
        }

        @Override
        public Additive[] newArray(int size) {
            return new Additive[size];
        }
    };
}
