/*
 * Holds a news mood's id, name, icons and rate; equality compares only rate, so moods with equal
 * rates match.
 */
package com.solvarex.appyglam.cms;

import android.graphics.Bitmap;

/** News mood */
public class Mood
{
	public String id;
	public String name;
	public Bitmap icon;
	public Bitmap iconSmall;

	public int rate;

	@Override public boolean equals (Object obj)
	{ return (obj instanceof Mood) ? (((Mood) obj).rate == rate) : false; }

	@Override public String toString ()
	{ return name; }

	Mood () {}
}
