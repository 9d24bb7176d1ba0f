/*
 * Parcelable record of one canteen: ID, name, address, website, opening hours, photo, menu URL and
 * coordinates. writeToParcel and the private Parcel constructor handle the eleven fields in the
 * same order and must stay aligned, and CREATOR rebuilds instances.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Canteen implements Parcelable {
    public int canteenId;
    public String name = "";
    public String street = "";
    public String website = "";
    public String zipcode = "";
    public String city = "";
    /**
     * Only the public constructor initializes this list. The Parcel constructor takes whatever
     * list was serialized, which is null if null was written.
     */
    public ArrayList<String> businessHours;
    public String photo = "";
    public String menuURL = "";
    /**
     * Coordinates stay 0.0 until set.
     */
    public double latitude;
    public double longitude;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(canteenId);
        dest.writeString(name);
        dest.writeString(street);
        dest.writeString(website);
        dest.writeString(zipcode);
        dest.writeString(city);
        // Written as a serialized ArrayList and cast back to ArrayList<String> on read, so the
        // field type must stay serializable.
        dest.writeSerializable(businessHours);
        dest.writeString(photo);
        dest.writeString(menuURL);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public Canteen() {
        businessHours = new ArrayList<>();
    }

    private Canteen(Parcel parcel) {
        canteenId = parcel.readInt();
        name = parcel.readString();
        street = parcel.readString();
        website = parcel.readString();
        zipcode = parcel.readString();
        city = parcel.readString();
        businessHours = (ArrayList<String>)parcel.readSerializable();
        photo = parcel.readString();
        menuURL = parcel.readString();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
    }

    public static Parcelable.Creator<Canteen> CREATOR = new Parcelable.Creator<Canteen>() {
        @Override
        public Canteen createFromParcel(Parcel source) {
            return new Canteen(source);
        }

        @Override
        public Canteen[] newArray(int size) {
            return new Canteen[size];
        }
    };
}
