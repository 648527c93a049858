/*
 * Holds one media item's URL, content type, width, height and credit strings, and moves it between
 * components as a Parcelable.
 */
package com.solvarex.appyglam.cms;

import android.os.Parcel;
import android.os.Parcelable;

/** Misc media */
public class Media implements Parcelable
{
	public String	url;
	public String	contentType;
	public int		width;
	public int		height;
	public String	title;
	public String	link;
	public String	author;
	public String	copyright;

	/**
	 * Items are equal when their URLs match; two items with null URLs are equal, whatever their
	 * other fields.
	 */
	@Override public boolean equals (Object obj)
	{ return (obj instanceof Media) ? (url != null ? url.equals(((Media) obj).url) : ((Media) obj).url == null) : false; }

	@Override public String toString ()
	{ return url; }

	//
	// Parcelable
	//

	@Override public int describeContents ()
	{ return 0; }

	/**
	 * Strings and ints alternate here, so createFromParcel must read in exactly this order or
	 * values shift into the wrong fields.
	 */
	@Override public void writeToParcel (Parcel dest, int flags)
	{
		dest.writeString(url);
		dest.writeString(contentType);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(author);
		dest.writeString(copyright);
	}

	/**
	 * Package-private; outside the package, instances come only from CREATOR.
	 */
	Media () {}
	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>()
	{
		@Override public Media createFromParcel (Parcel src)
		{
			Media item = new Media();
			item.url = src.readString();
			item.contentType = src.readString();
			item.width = src.readInt();
			item.height = src.readInt();
			item.title = src.readString();
			item.link = src.readString();
			item.author = src.readString();
			item.copyright = src.readString();
			return item;
		}

		@Override public Media[] newArray (int size)
		{ return new Media[size]; }
	};
}
