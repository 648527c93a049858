/*
 * Represents one news post with its media, tags, adverts and counters, sortable by four
 * comparators and passed between components as a Parcelable. Each comparator puts the larger value
 * first, breaks ties by the higher id, treats equal ids as equal and sorts nulls last.
 */
package com.solvarex.appyglam.cms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/** News post */
public class News implements Parcelable
{
	public static final Comparator<News> ORDER_BY_DATE = new Comparator<News>()
	{
		@Override public int compare (News news1, News news2)
		{
			// Example: when news2 is the later post the result is 1, so the later post sorts
			// first; equal ids return 0 before any date is read.
			int result = 0;
			// A null news1 against a non-null news2 gives 1, so nulls sort after real posts.
			if ((news1 != null) && (news2 != null))
			{
				if (news1.id != news2.id)
				{
					// compare as long, the difference may not fit in an int
					long delta = news2.pubDate.getTime() - news1.pubDate.getTime();
					result = (delta > 0) ? 1 : ((delta < 0) ? -1 : 0);
					// Posts with the same timestamp fall back to id order, higher id first.
					if (result == 0)
						result = news2.id - news1.id;
				}
			}
			else if (news2 != null)
				result = 1;
			else if (news1 != null)
				result = -1;
			return result;
		}
	};

	public static final Comparator<News> ORDER_BY_RATE = new Comparator<News>()
	{
		@Override public int compare (News news1, News news2)
		{
			int result = 0;
			if ((news1 != null) && (news2 != null))
			{
				if (news1.id != news2.id)
				{
					// Example: with news1 at 10 ratings and news2 at 4, the result is 4 - 10 = -6,
					// so the more rated post comes first.
					result = news2.ratings - news1.ratings;
					if (result == 0)
						result = news2.id - news1.id;
				}
			}
			else if (news2 != null)
				result = 1;
			else if (news1 != null)
				result = -1;
			return result;
		}
	};

	public static final Comparator<News> ORDER_BY_VIEW = new Comparator<News>()
	{
		@Override public int compare (News news1, News news2)
		{
			int result = 0;
			if ((news1 != null) && (news2 != null))
			{
				if (news1.id != news2.id)
				{
					// Same scheme as ORDER_BY_RATE, using view counts.
					result = news2.views - news1.views;
					if (result == 0)
						result = news2.id - news1.id;
				}
			}
			else if (news2 != null)
				result = 1;
			else if (news1 != null)
				result = -1;
			return result;
		}
	};

	public static final Comparator<News> ORDER_BY_ID = new Comparator<News>()
	{
		@Override public int compare (News news1, News news2)
		{ return ((news1 != null) && (news2 != null)) ? (news2.id - news1.id) : ((news2 != null) ? 1 : ((news1 != null) ? -1 : 0)); }
	};

	public int							id;
	public int							idx;
	public int							provId;
	public String						provName;
	public String						title;
	public String						desc;
	public Date							pubDate;
	public String						link;
	public String						shareLink;
	public ArrayList<Media>				medias;
	public ArrayList<Tag>				tags;
	public ArrayList<Advert>			adverts;

	public int							ratings;
	public int							rates[];
	public int							views;
	public String						copyright;

	@Override public boolean equals (Object obj)
	{ return (obj instanceof News) ? (((News) obj).id == id) : false; }

	@Override public String toString ()
	{ return title; }

	//
	// Parcelable
	//

	@Override public int describeContents ()
	{ return 0; }

	@Override public void writeToParcel (Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeInt(idx);
		dest.writeInt(provId);
		dest.writeString(provName);
		dest.writeString(title);
		dest.writeString(desc);
		// pubDate must be non-null here; it is stored as milliseconds, which createFromParcel
		// turns back into a Date.
		dest.writeLong(pubDate.getTime());
		dest.writeString(link);
		dest.writeString(shareLink);
		// The three lists go after the text and date fields and before ratings, and are read back
		// in the same order.
		dest.writeList(medias);
		dest.writeList(tags);
		dest.writeList(adverts);
		dest.writeInt(ratings);
		dest.writeIntArray(rates);
		dest.writeInt(views);
		dest.writeString(copyright);
	}

	News () {}
	public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>()
	{
		@Override public News createFromParcel (Parcel src)
		{
			News item = new News();
			item.id = src.readInt();
			item.idx = src.readInt();
			item.provId = src.readInt();
			item.provName = src.readString();
			item.title = src.readString();
			item.desc = src.readString();
			item.pubDate = new Date(src.readLong());
			item.link = src.readString();
			item.shareLink = src.readString();
			// Fresh lists are created before each readList, which appends into them, so the lists
			// are non-null after unparceling; the class loader is the one that loaded this
			// CREATOR.
			item.medias = new ArrayList<Media>();
			src.readList(item.medias, getClass().getClassLoader());
			item.tags = new ArrayList<Tag>();
			src.readList(item.tags, getClass().getClassLoader());
			item.adverts = new ArrayList<Advert>();
			src.readList(item.adverts, getClass().getClassLoader());
			item.ratings = src.readInt();
			item.rates = src.createIntArray();
			item.views = src.readInt();
			item.copyright = src.readString();
			return item;
		}

		@Override public News[] newArray (int size)
		{ return new News[size]; }
	};
}
