/*
 * Describes a content category with counts, a sample article and index bounds, passed between
 * components as a Parcel and sorted by two comparators. Negative ids mark special tags; ids from
 * LATEST_NEWS down are built locally by makeTag, which takes a display name from NAME_IDS when
 * none is given. The parcel carries every field except news, so an unparcelled tag has null news.
 */
package com.solvarex.appyglam.cms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appyglam.R;

import java.util.ArrayList;
import java.util.Comparator;

public class Tag implements Parcelable
{
	public static final int LATEST_NEWS = -1000;
	public static final int SCAN = -1001;
	public static final int SAVED_NEWS = -1002;
	public static final int BREAKING_NEWS = -1003;
	public static final int CORPORATE_NEWS = -1004;
	public static final int SELECTED_NEWS = -1005;
	public static final int MOST_RATED = -1006;
	public static final int MOST_VIEWED = -1007;
	public static final int GALLERY = -1008;
	public static final int VIDEOS = -1009;
	
	public int id;
	public String name;
	public int count;
	public int newCount;
	public int weight;
	public News news;
	public int topIdx;
	public int lastIdx;
	public int linkIds[];

	/**
	 * Indexed by -id - 1000, so SCAN (-1001) maps to entry 1; entries must stay in the order of
	 * the constants above.
	 */
	private static final int NAME_IDS[] = {
		R.string.tag_latest_news,	// LATEST_NEWS (-1000)
		R.string.tag_scan,	// SCAN (-1001)
		R.string.tag_saved_news,	// SAVED_NEWS (-1002)
		R.string.tag_breaking_news,	// BREAKING_NEWS (-1003)
		R.string.app_name,	// CORPORATE_NEWS (-1004)
		R.string.tag_selected_news,	// SELECTED_NEWS (-1005)
		R.string.tag_latest_news,	// MOST_RATED (-1006)
		R.string.tag_latest_news,	// MOST_VIEWED (-1007)
		R.string.tag_gallery,	// GALLERY (-1008)
		R.string.tag_videos,	// VIDEOS (-1009)
	};

	public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>()
	{
		@Override
		public Tag createFromParcel(Parcel in)
		{
			final Tag tag = new Tag();

			tag.id = in.readInt();
			tag.name = in.readString();
			tag.count = in.readInt();
			tag.newCount = in.readInt();
			tag.weight = in.readInt();
			tag.topIdx = in.readInt();
			tag.lastIdx = in.readInt();
			tag.linkIds = in.createIntArray();
			return tag;
		}

		@Override
		public Tag[] newArray(int size)
		{
			return new Tag[size];
		}
	};

	Tag()
	{
	}

	/**
	 * Skips null items and returns the first with at least one media, or null; the flow itself
	 * must not be null.
	 */
	private static News findFirstNewsWithMedia(ArrayList<News> flow)
	{
		for (final News news : flow)
			if ((news != null) && (news.medias.size() > 0))
				return news;
		return null;
	}

	/**
	 * With a null name and a tagId of LATEST_NEWS or lower, the name comes from NAME_IDS, so
	 * VIDEOS (-1009) reads index 9; the table covers ids -1000 to -1009. A null flow gives count
	 * -1 and no news, and topIdx and lastIdx both take the first item's idx, or 0 when the flow is
	 * empty or null.
	 */
	public static Tag makeTag(Context context, int tagId, String name, ArrayList<News> flow)
	{
		final Tag tag = new Tag();

		tag.id = tagId;
		tag.name = ((name != null) || (tagId > Tag.LATEST_NEWS)) ? name : context.getResources().getString(
				NAME_IDS[-tagId - 1000]);
		tag.count = (flow != null) ? flow.size() : -1;
		tag.newCount = 0;
		tag.weight = 1;
		tag.news = (flow != null) ? findFirstNewsWithMedia(flow) : null;
		tag.topIdx = (tag.count > 0) ? flow.get(0).idx : 0;
		tag.lastIdx = tag.topIdx;
		tag.linkIds = null;
		return tag;
	}

	public boolean isSpecial()
	{
		return (id < 0);
	}
	
	/**
	 * Ids from -999 to -1 are special but not fake; ids at or below LATEST_NEWS are both.
	 */
	public boolean isFake()
	{
		return (id <= LATEST_NEWS);
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Tag) && (((Tag) o).id == this.id);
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
		dest.writeInt(count);
		dest.writeInt(newCount);
		dest.writeInt(weight);
		dest.writeInt(topIdx);
		dest.writeInt(lastIdx);
		dest.writeIntArray(linkIds);
	}

	@Override
	public String toString()
	{
		return name + " (" + count + ")";
	}

	public static final Comparator<Tag> ORDER_BY_NAME = new Comparator<Tag>()
	{
		@Override
		public int compare(Tag obj1, Tag obj2)
		{
			if ((obj1 != null) && (obj2 != null)) {
				if (obj1.id == obj2.id)
					return 0;
				if ((obj1.id == Tag.SCAN) || (obj2.id == Tag.SCAN))
					return (obj2.id == Tag.SCAN) ? 1 : -1;
				if ((obj1.id == Tag.SAVED_NEWS) || (obj2.id == Tag.SAVED_NEWS))
					return (obj2.id == Tag.SAVED_NEWS) ? -1 : 1;
				if ((obj1.id > 0) != (obj2.id > 0))
					return (obj2.id > 0) ? -1 : 1;
				return obj1.name.compareToIgnoreCase(obj2.name);
			}
			if (obj2 != null)
				return 1;
			if (obj1 != null)
				return -1;
			return 0;
		}
	};

	public static final Comparator<Tag> ORDER_BY_WEIGHT = new Comparator<Tag>()
	{
		@Override
		public int compare(Tag obj1, Tag obj2)
		{
			if ((obj1 != null) && (obj2 != null)) {
				if (obj1.id == obj2.id)
					return 0;
				if (obj1.weight != obj2.weight)
					return obj2.weight - obj1.weight;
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
