/*
 * Holds one provider's id, name, description and filter flag and moves it between components as a
 * Parcel. writeToParcel and CREATOR must keep the same field order, with filter sent as 1 or 0.
 * Equality and ORDER_BY_NAME both treat equal ids as the same provider.
 */
package com.solvarex.appyglam.cms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class Provider implements Parcelable
{
	public int id;
	public String name;
	public String desc;
	public boolean filter;

	public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>()
	{
		@Override
		public Provider createFromParcel(Parcel in)
		{
			final Provider provider = new Provider();

			provider.id = in.readInt();
			provider.name = in.readString();
			provider.desc = in.readString();
			provider.filter = in.readInt() != 0;
			return provider;
		}

		@Override
		public Provider[] newArray(int size)
		{
			return new Provider[size];
		}
	};

	Provider()
	{
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Provider) && (((Provider) o).id == this.id);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(desc);
		dest.writeInt(filter ? 1 : 0);
	}

	@Override
	public String toString()
	{
		return name;
	}

	public static final Comparator<Provider> ORDER_BY_NAME = new Comparator<Provider>()
	{
		@Override
		public int compare(Provider obj1, Provider obj2)
		{
			// Equal ids compare as 0 whatever the names; otherwise names compare ignoring case,
			// and nulls sort after non-null providers.
			if ((obj1 != null) && (obj2 != null)) {
				if (obj1.id == obj2.id)
					return 0;
				return obj1.name.compareToIgnoreCase(obj2.name);
			}
			if (obj2 != null)
				return 1;
			if (obj1 != null)
				return -1;
			return 0;
		}
	};
}
