/*
 * Holds one named text entry with two sort orders and passes it between Android components as a
 * Parcelable. writeToParcel writes the four strings and then the two ints, and the private Parcel
 * constructor, called by CREATOR, reads them back in that same order.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Miscellaneous implements Parcelable
{
	/**
	 * The strings start empty in a default-constructed object; after unparceling they hold
	 * whatever was written, including null.
	 */
	public String name = "";
	public String uniqueID = "";
	public String entryName = "";
	public String entryText = "";
	public int order;
	public int entryOrder;

	public static Parcelable.Creator<Miscellaneous> CREATOR = new Parcelable.Creator<Miscellaneous>()
	{
		@Override
		public Miscellaneous createFromParcel(Parcel parcel)
		{
			return new Miscellaneous(parcel);
		}

		@Override
		public Miscellaneous[] newArray(int size)
		{
			return new Miscellaneous[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The Parcel constructor must read in exactly this order; reordering either side shifts
		// every later field.
		dest.writeString(name);
		dest.writeString(uniqueID);
		dest.writeString(entryName);
		dest.writeString(entryText);
		dest.writeInt(order);
		dest.writeInt(entryOrder);
	}

	public Miscellaneous()
	{
	}

	private Miscellaneous(Parcel in)
	{
		name = in.readString();
		uniqueID = in.readString();
		entryName = in.readString();
		entryText = in.readString();
		order = in.readInt();
		entryOrder = in.readInt();
	}
}
