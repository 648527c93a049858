/*
 * Serializes lists of tags, articles and providers into UTF-8 XML through Android's XmlSerializer.
 * Each public write method opens a document on the given stream, writes a root element whose Nb
 * attribute holds the list size, and hands each item to a private writer for its type. It then
 * ends the document and flushes, but leaves the stream open for the caller to close. Articles nest
 * Medias, Tags and Adverts containers and reuse the tag and media writers. Null optional fields
 * are left out rather than written as empty attributes.
 */
package com.solvarex.appyglam.cms;

import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public final class Writer
{
	private Writer() {}

	// Formatage des dates
	private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	static { FORMAT.setTimeZone(TimeZone.getTimeZone("UTC")); }

	/**
	 * Synchronized because the one SimpleDateFormat is shared and keeps mutable state, so
	 * concurrent calls could corrupt each other's output. Output is in UTC, with no offset and no
	 * milliseconds.
	 */
	private static synchronized String formatDate(Date d)
	{
		return FORMAT.format(d);
	}

	/**
	 * Joins the values with commas and no spaces: {3, 7, 12} gives "3,7,12", a single value gives
	 * no comma, and an empty array gives an empty string.
	 */
	private static String toString(int[] ints)
	{
		StringBuffer s = new StringBuffer();

		for (int i: ints)
		{
			// The separator goes before every value except the first, which is detected by the
			// buffer still being empty.
			if (s.length() > 0) s.append(',');
			s.append(i);
		}

		return s.toString();
	}

	/**
	 * Writes one Tag element with no children. Numeric fields become attribute text through string
	 * concatenation, and AffiliateLinkIds appears only when the array is non-null.
	 */
	private static void writeTag(XmlSerializer xml, Tag t) throws IOException
	{
		xml.startTag(null, "Tag");
		xml.attribute(null, "TagId", "" + t.id);
		xml.attribute(null, "Text", t.name);
		xml.attribute(null, "Nb", "" + t.count);
		xml.attribute(null, "New", "" + t.newCount);
		xml.attribute(null, "Weight", "" + t.weight);
		xml.attribute(null, "TopIndex", "" + t.topIdx);
		xml.attribute(null, "LastIndex", "" + t.lastIdx);
		if (t.linkIds != null) xml.attribute(null, "AffiliateLinkIds", toString(t.linkIds));
		xml.endTag(null, "Tag");
	}

	/**
	 * The root count is taken from the list size, so it matches the number of Tag children the
	 * loop writes.
	 */
	public static void writeTags(OutputStream os, ArrayList<Tag> tags) throws IOException
	{
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(os, "utf-8");

		xml.startDocument(null, null);
		xml.startTag(null, "Tags");
		xml.attribute(null, "Nb", "" + tags.size());

		for (Tag t: tags) writeTag(xml, t);

		xml.endTag(null, "Tags");
		xml.endDocument();
		xml.flush();
	}

	/**
	 * Article attributes come first, then the three child containers in fixed order: Medias, Tags,
	 * Adverts. Each container is written even when its list is empty, which gives an empty
	 * element.
	 */
	private static void writeNews(XmlSerializer xml, News n) throws IOException
	{
		xml.startTag(null, "Article");
		xml.attribute(null, "ArticleId", "" + n.id);
		xml.attribute(null, "Index", "" + n.idx);
		xml.attribute(null, "ProviderId", "" + n.provId);
		xml.attribute(null, "ProviderName", n.provName);
		xml.attribute(null, "Title", n.title);
		xml.attribute(null, "Description", n.desc);
		xml.attribute(null, "PubDate", formatDate(n.pubDate));
		if (n.link != null) xml.attribute(null, "Link", n.link);
		if (n.shareLink != null) xml.attribute(null, "ShareLink", n.shareLink);
		xml.attribute(null, "MoodTotal", "" + n.ratings);
		// The rates array is joined by toString, so {0, 2, 1} becomes "0,2,1".
		xml.attribute(null, "Moods", toString(n.rates));
		xml.attribute(null, "Views", "" + n.views);
		if (n.copyright != null) xml.attribute(null, "Copyright", n.copyright);

		xml.startTag(null, "Medias");

		for (Media m: n.medias) writeMedia(xml, m);

		xml.endTag(null, "Medias");

		xml.startTag(null, "Tags");

		for (Tag t: n.tags) writeTag(xml, t);

		xml.endTag(null, "Tags");

		xml.startTag(null, "Adverts");

		for (Advert a: n.adverts) writeAdvert(xml, a);

		xml.endTag(null, "Adverts");

		xml.endTag(null, "Article");
	}

	private static void writeMedia(XmlSerializer xml, Media m) throws IOException
	{
		xml.startTag(null, "Media");
		xml.attribute(null, "Url", m.url);
		xml.attribute(null, "Type", m.contentType);
		xml.attribute(null, "Width", "" + m.width);
		xml.attribute(null, "Height", "" + m.height);
		if (m.title != null) xml.attribute(null, "Title", m.title);
		if (m.link != null) xml.attribute(null, "Link", m.link);
		if (m.author != null) xml.attribute(null, "Author", m.author);
		if (m.copyright != null) xml.attribute(null, "Copyright", m.copyright);
		xml.endTag(null, "Media");
	}

	private static void writeAdvert(XmlSerializer xml, Advert a) throws IOException
	{
		xml.startTag(null, "Advert");
		xml.attribute(null, "AdvertiserId", "" + a.id);
		xml.attribute(null, "Type", a.type);
		if (a.info1 != null) xml.attribute(null, "Info1", a.info1);
		if (a.info2 != null) xml.attribute(null, "Info2", a.info2);
		xml.endTag(null, "Advert");
	}

	/**
	 * Same document shape as writeTags, with an Articles root and one Article per list entry.
	 */
	public static void writeFlow(OutputStream os, ArrayList<News> flow) throws IOException
	{
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(os, "utf-8");

		xml.startDocument(null, null);
		xml.startTag(null, "Articles");
		xml.attribute(null, "Nb", "" + flow.size());

		for (News n: flow) writeNews(xml, n);

		xml.endTag(null, "Articles");
		xml.endDocument();
		xml.flush();
	}

	private static void writeProvider(XmlSerializer xml, Provider p) throws IOException
	{
		xml.startTag(null, "Provider");
		xml.attribute(null, "ProviderId", "" + p.id);
		xml.attribute(null, "Name", p.name);
		xml.attribute(null, "Description", p.desc);
		xml.attribute(null, "Filter", "" + p.filter);
		xml.endTag(null, "Provider");
	}

	public static void writeProviders(OutputStream os, ArrayList<Provider> providers) throws IOException
	{
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(os, "utf-8");

		xml.startDocument(null, null);
		xml.startTag(null, "Providers");
		xml.attribute(null, "Nb", "" + providers.size());

		for (Provider p: providers) writeProvider(xml, p);

		xml.endTag(null, "Providers");
		xml.endDocument();
		xml.flush();
	}
}
