/*
 * Carries one advert's id, type and two info strings between components as a Parcelable;
 * writeToParcel and CREATOR must keep the same field order, id first.
 */
package com.solvarex.appyglam.cms;

import android.os.Parcel;
import android.os.Parcelable;

/** Advertisment */
public class Advert implements Parcelable
{
	public static final String		BANNER = "Bottom";
	public static final String		VIDEO = "Preroll";
	public static final String		FULLSCREEN = "Full";

	public int		id;
	public String	type;
	public String	info1;
	public String	info2;

	/**
	 * Equality is identity: two adverts with the same id and fields are still unequal unless they
	 * are the same object.
	 */
	@Override public boolean equals (Object obj)
	{ return (obj instanceof Advert) ? ((Advert) obj == this) : false; }

	@Override public String toString ()
	{ return info1; }

	//
	// Parcelable
	//

	@Override public int describeContents ()
	{ return 0; }

	@Override public void writeToParcel (Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(type);
		dest.writeString(info1);
		dest.writeString(info2);
	}

	/**
	 * Package-private, so outside code obtains instances only from the parcel CREATOR.
	 */
	Advert () {}
	public static final Parcelable.Creator<Advert> CREATOR = new Parcelable.Creator<Advert>()
	{
		@Override public Advert createFromParcel (Parcel src)
		{
			Advert item = new Advert();
			item.id = src.readInt();
			item.type = src.readString();
			item.info1 = src.readString();
			item.info2 = src.readString();
			return item;
		}

		@Override public Advert[] newArray (int size)
		{ return new Advert[size]; }
	};
}
