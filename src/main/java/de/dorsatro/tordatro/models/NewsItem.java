/*
 * Holds one news entry with its title, link, full and stripped content, read flag, date and a
 * newsFeedId, and passes it between components as a Parcelable. writeToParcel and the private
 * Parcel constructor, called by CREATOR, must keep one field order.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class NewsItem implements Parcelable
{
	public int id;
	public String title;
	public String link;
	public String content;
	public String strippedContent;
	public boolean read;
	public Calendar date;
	public int newsFeedId;

	public static Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>()
	{
		@Override
		public NewsItem createFromParcel(Parcel parcel)
		{
			return new NewsItem(parcel);
		}

		@Override
		public NewsItem[] newArray(int size)
		{
			return new NewsItem[size];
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
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(content);
		dest.writeString(strippedContent);
		dest.writeByte((byte) (read ? 1 : 0));
		// The date goes as a Serializable because Parcel has no Calendar writer, and it is cast
		// back to Calendar on read.
		dest.writeSerializable(date);
		dest.writeInt(newsFeedId);
	}

	public NewsItem()
	{
		// date starts at the current time, while id and newsFeedId stay 0 until they are assigned.
		date = Calendar.getInstance();
	}

	private NewsItem(Parcel in)
	{
		id = in.readInt();
		title = in.readString();
		link = in.readString();
		content = in.readString();
		strippedContent = in.readString();
		read = in.readByte() != 0;
		date = (Calendar) in.readSerializable();
		newsFeedId = in.readInt();
	}
}
