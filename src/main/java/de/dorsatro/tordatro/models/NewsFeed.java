/*
 * Describes one news feed with its link, title, last update time and two display flags, and passes
 * it between components as a Parcelable. writeToParcel and the private Parcel constructor, called
 * by CREATOR, handle the six fields in one shared order.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class NewsFeed implements Parcelable
{
	public int id;
	public String link;
	public String title;
	public Calendar lastUpdate;
	public boolean displayFeed;
	public boolean officialFeed;

	public static Parcelable.Creator<NewsFeed> CREATOR = new Parcelable.Creator<NewsFeed>()
	{
		@Override
		public NewsFeed createFromParcel(Parcel parcel)
		{
			return new NewsFeed(parcel);
		}

		@Override
		public NewsFeed[] newArray(int size)
		{
			return new NewsFeed[size];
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
		dest.writeInt(id);
		dest.writeString(link);
		dest.writeString(title);
		// Parcel has no Calendar writer, so lastUpdate goes as a Serializable and is cast back on
		// read; null comes back as null.
		dest.writeSerializable(lastUpdate);
		// Each boolean takes one byte, 1 for true and 0 for false, and reading treats any non-zero
		// byte as true.
		dest.writeByte((byte) (displayFeed ? 1 : 0));
		dest.writeByte((byte) (officialFeed ? 1 : 0));
	}

	public NewsFeed()
	{
		// Both public constructors stamp lastUpdate with the current time.
		lastUpdate = Calendar.getInstance();
	}

	public NewsFeed(String url)
	{
		this.link = url;
		lastUpdate = Calendar.getInstance();
	}

	private NewsFeed(Parcel in)
	{
		id = in.readInt();
		link = in.readString();
		title = in.readString();
		lastUpdate = (Calendar) in.readSerializable();
		displayFeed = in.readByte() != 0;
		officialFeed = in.readByte() != 0;
	}
}
