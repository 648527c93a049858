/*
 * Describes a link entry shown with news. Positive ids 1 to 4 map to fixed icons, negative ids
 * above -1000 count as affiliation links, and ids -1000 and -1001 are fake entries for related
 * news and related tags whose title can come from string resources. Instances travel as
 * Parcelables, with the field order shared by writeToParcel and CREATOR.
 */
package com.solvarex.appyglam.cms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appyglam.R;

/** Affliation link */
public class Link implements Parcelable
{
	public static final int RELATED_NEWS = -1000;
	public static final int RELATED_TAGS = -1001;
	private static final int[] TITLE_IDS = new int[]{ R.string.extend_news, R.string.extend_tags };

	public int		id;
	public String	type;
	public String	title;
	public String	desc;
	public String	link;

	public static Link makeLink (Context context, int id, String title, String desc)
	{
		Link item = new Link();
		item.id = id;
		item.type = null;
		// A given title is kept; only a null title with a fake id falls back to a resource indexed
		// by -id - 1000, so -1000 picks extend_news and -1001 picks extend_tags.
		if (!((title == null) && (id <= RELATED_NEWS)))
			item.title = title;
		else
			item.title = context.getResources().getString(TITLE_IDS[-id - -RELATED_NEWS]);
		item.desc = desc;
		item.link = null;
		return item;
	}

	/**
	 * Negative ids above -1000, such as -5, are affiliations; zero and positive ids are not.
	 */
	public boolean isAffiliation ()
	{ return (id < 0) && !isFake(); }

	public boolean isFake ()
	{ return id <= RELATED_NEWS; }

	public static int getLinkIconId (int id)
	{
		switch (id)
		{
			case RELATED_TAGS: return R.drawable.ic_related_tags;
			case RELATED_NEWS: return R.drawable.ic_related_news;
			case 1: return R.drawable.wikipedia_icon;
			case 2: return R.drawable.google_icon;
			case 3: return R.drawable.youtube_icon;
			case 4: return R.drawable.twitter_icon;
			// Any id without an icon, including 0 and ids above 4, returns 0.
			default: return 0;
		}
	}

	@Override public boolean equals (Object obj)
	{ return (obj instanceof Link) ? (((Link) obj).id == id) : false; }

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
		dest.writeString(type);
		dest.writeString(title);
		dest.writeString(desc);
		dest.writeString(link);
	}

	Link () {}
	public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>()
	{
		@Override public Link createFromParcel (Parcel src)
		{
			Link item = new Link();
			item.id = src.readInt();
			item.type = src.readString();
			item.title = src.readString();
			item.desc = src.readString();
			item.link = src.readString();
			return item;
		}

		@Override public Link[] newArray (int size)
		{ return new Link[size]; }
	};
}
