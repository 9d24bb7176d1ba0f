/*
 * Parcelable record of one dish: its canteen, name, category, day, photo, three price strings,
 * additive group and additives. writeToParcel and the private Parcel constructor handle the fields
 * in the same order. The additive list goes as a typed list and is rebuilt with Additive.CREATOR.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;

public class Dish implements Parcelable {
    public int dishId;
    public int canteenId;
    public String name = "";
    public String category = "";
    /**
     * Null from the initializer, then set to the current time by the public constructor. The
     * Parcel constructor replaces it with the serialized value.
     */
    public Calendar day = null;
    public String photo = "";
    public String priceStudents = "";
    public String priceOfficials = "";
    public String priceGuests = "";
    public int additivesGroupId;
    /**
     * This initializer runs before either constructor body, so the Parcel constructor has a
     * non-null list for readTypedList to fill.
     */
    public ArrayList<Additive> additives = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dishId);
        dest.writeInt(canteenId);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeSerializable(day);
        dest.writeString(photo);
        dest.writeString(priceStudents);
        dest.writeString(priceOfficials);
        dest.writeString(priceGuests);
        dest.writeInt(additivesGroupId);
        // writeTypedList stores each Additive through its own writeToParcel. readTypedList in the
        // Parcel constructor rebuilds them in the same order with Additive.CREATOR.
        dest.writeTypedList(additives);
    }

    public Dish() {
        day = Calendar.getInstance();
        additives = new ArrayList<>();
    }

    private Dish(Parcel parcel) {
        dishId = parcel.readInt();
        canteenId = parcel.readInt();
        name = parcel.readString();
        category = parcel.readString();
        day = (Calendar) parcel.readSerializable();
        photo = parcel.readString();
        priceStudents = parcel.readString();
        priceOfficials = parcel.readString();
        priceGuests = parcel.readString();
        additivesGroupId = parcel.readInt();
        parcel.readTypedList(additives, Additive.CREATOR);
    }

    public static Parcelable.Creator<Dish> CREATOR = new Parcelable.Creator<Dish>() {
        @Override
        public Dish createFromParcel(Parcel source) {
            return new Dish(source);
        }

        @Override
        public Dish[] newArray(int size) {
            return new Dish[size];
        }
    };
}
