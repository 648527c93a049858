package com.solvarex.appyglam.cms;

/** A region of the CMS, as given by a <Region RegionId Label> element. */
public class Region
{
	public int		id;
	public String	name;
}
