/*
 * Turns XML from input streams into config properties, tag lists, article flows, provider lists
 * and template properties, each through one public method that walks a pull parser to the end of
 * the document. Each public method checks that the depth-1 element has the expected name, then
 * sends deeper start tags, by name, to private builders that read only that tag's attributes;
 * other element names are skipped. Child elements attach to the most recently built parent, so a
 * parent must come before its children in the document. Attribute helpers come in pairs: the
 * variant with a default returns it for null or empty text, and the one-argument variant treats
 * the attribute as required.
 */
package com.solvarex.appyglam.cms;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class Parser
{
	/**
	 * Parallel tables for normalize: the character at an index of ACCENTS is replaced by the one
	 * at the same index of NO_ACCENTS, so 'É' (index 5) becomes 'E'.
	 */
	private static final String ACCENTS = "ÀÂÁÄÇÉÈÊËÎÏÍÑÔÓÖÙÛÚÜ";
	private static final String NO_ACCENTS = "AAAACEEEEIIINOOOUUUU";

	/**
	 * The pattern has no zone field, so the static block fixes parsing to UTC; the one shared
	 * instance is why parseDate is synchronized.
	 */
	private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static final XmlPullParserFactory FACTORY;
	static {
		try {
			FACTORY = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			// Won't happen
			throw new RuntimeException(e);
		}
		FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private Parser()
	{
	}

	/**
	 * Null and empty text both yield defValue; only non-empty text reaches the strict parser, and
	 * any text other than "true" in some letter case parses as false.
	 */
	private static boolean parseBoolean(String s, boolean defValue) throws ParseException
	{
		return ((s != null) && (s.length() > 0)) ? parseBoolean(s) : defValue;
	}

	private static boolean parseBoolean(String s) throws ParseException
	{
		try {
			return Boolean.parseBoolean(s);
		} catch (final NumberFormatException e) {
			throw new ParseException("Invalid boolean value: " + s, 0);
		}
	}

	private static int parseInteger(String s, int defValue) throws ParseException
	{
		return ((s != null) && (s.length() > 0)) ? parseInteger(s) : defValue;
	}

	/**
	 * A missing value reaches parseInt as null, which throws NumberFormatException, so required
	 * attributes surface as ParseException.
	 */
	private static int parseInteger(String s) throws ParseException
	{
		try {
			return Integer.parseInt(s);
		} catch (final NumberFormatException e) {
			throw new ParseException("Invalid integer value: " + s, 0);
		}
	}

	private static int[] parseIntegers(String s, int[] defValue) throws ParseException
	{
		return ((s != null) && (s.length() > 0)) ? parseIntegers(s) : defValue;
	}

	private static int[] parseIntegers(String s) throws ParseException
	{
		final int a[];

		try {
			// "1,2,3" gives {1,2,3}; split drops trailing empty pieces so "1,2," gives {1,2}, but
			// "1, 2" fails because parseInt does not trim, and the whole input is reported.
			String t[] = s.split(",");
			int i;

			a = new int[t.length];
			for (i = 0; i < t.length; i++)
				a[i] = Integer.parseInt(t[i]);

		} catch (final NumberFormatException e) {
			throw new ParseException("Invalid integer array: " + s, 0);
		}
		return a;
	}

	private static Date parseDate(String s, Date defValue) throws ParseException
	{
		return ((s != null) && (s.length() > 0)) ? parseDate(s) : defValue;
	}

	/**
	 * Locked on the Parser class because the shared SimpleDateFormat keeps parsing state between
	 * calls; text not matching the pattern is rethrown with the input in the message.
	 */
	private static synchronized Date parseDate(String s) throws ParseException
	{
		Date date;

		try {
			date = FORMAT.parse(s);
		} catch (final ParseException e) {
			throw new ParseException("Invalid date format: " + s, 0);
		}
		return date;
	}

	/**
	 * Setting elements become name/value pairs in the returned Properties; Region, Link,
	 * AffiliationLink and Advert elements are built and appended to the matching list. A null list
	 * still has its elements parsed, so bad attributes still throw, but the results are dropped.
	 * XmlPullParserException is rethrown as ParseException with offset 0, while IOException passes
	 * through.
	 */
	public static Properties parseConfig(InputStream in, ArrayList<Region> regions, ArrayList<Link> links,
			ArrayList<Advert> adverts) throws IOException, ParseException
	{
		Properties p;

		try {
			final XmlPullParser pp = FACTORY.newPullParser();

			pp.setInput(in, null);
			p = new Properties();
			for (int event = pp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = pp.next()) {
				if (event == XmlPullParser.START_TAG) {
					// Only the root has depth 1; every deeper element is matched by name whatever
					// its nesting.
					if (pp.getDepth() == 1) {
						if (!pp.getName().equals("Config"))
							throw new ParseException("Unexpected tag: " + pp.getName(), 0);
					} else {
						if (pp.getName().equals("Setting")) {
							final String name = pp.getAttributeValue(null, "name");
							final String value = pp.getAttributeValue(null, "value");

							p.setProperty(name, value);
						} else if (pp.getName().equals("Region")) {
							final Region region = parseRegion(pp);

							if (regions != null)
								regions.add(region);
						} else if (pp.getName().equals("Link")) {
							final Link link = parseLink(pp, false);

							if (links != null)
								links.add(link);
						} else if (pp.getName().equals("AffiliationLink")) {
							final Link link = parseLink(pp, true);

							if (links != null)
								links.add(link);
						} else if (pp.getName().equals("Advert")) {
							final Advert advert = parseAdvert(pp);

							if (adverts != null)
								adverts.add(advert);
						}
					}
				}
			}
		} catch (final XmlPullParserException e) {
			throw new ParseException("Could not parse config (" + e.getMessage() + ")", 0);
		}
		return p;
	}

	/**
	 * pSize is a one-element out-parameter; a root without Nb stores 0.
	 */
	private static void parseSize(XmlPullParser pp, int[] pSize) throws ParseException
	{
		pSize[0] = parseInteger(pp.getAttributeValue(null, "Nb"), 0);
	}

	/**
	 * TagId is required; Text passes through normalize, weight defaults to 1, and AffiliateLinkIds
	 * stays null when absent. news starts null and is set by parseTags from a following Article.
	 */
	private static Tag parseTag(XmlPullParser pp) throws ParseException
	{
		final Tag tag = new Tag();

		tag.id = parseInteger(pp.getAttributeValue(null, "TagId"));
		tag.name = normalize(pp.getAttributeValue(null, "Text"));
		tag.count = parseInteger(pp.getAttributeValue(null, "Nb"), 0);
		tag.newCount = parseInteger(pp.getAttributeValue(null, "New"), 0);
		tag.weight = parseInteger(pp.getAttributeValue(null, "Weight"), 1);
		tag.news = null;
		tag.topIdx = parseInteger(pp.getAttributeValue(null, "TopIndex"), 0);
		tag.lastIdx = parseInteger(pp.getAttributeValue(null, "LastIndex"), 0);
		tag.linkIds = parseIntegers(pp.getAttributeValue(null, "AffiliateLinkIds"), null);
		return tag;
	}

	/**
	 * Returns tags in document order and writes the root's Nb into pSize[0] when pSize is
	 * non-null. Each Article becomes the news of the latest Tag and each Media joins that news, so
	 * they must appear as Tag, then Article, then Media; a second Article under one Tag replaces
	 * the first.
	 */
	public static ArrayList<Tag> parseTags(InputStream in, int[] pSize) throws IOException, ParseException
	{
		ArrayList<Tag> tags;

		try {
			final XmlPullParser pp = FACTORY.newPullParser();
			Tag tag = null;

			pp.setInput(in, null);
			tags = new ArrayList<Tag>();
			for (int event = pp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = pp.next()) {
				if (event == XmlPullParser.START_TAG) {
					if (pp.getDepth() == 1) {
						if (!pp.getName().equals("Tags"))
							throw new ParseException("Unexpected tag: " + pp.getName(), 0);
						if (pSize != null)
							parseSize(pp, pSize);
					} else {
						if (pp.getName().equals("Tag")) {
							tag = parseTag(pp);
							tags.add(tag);
						} else if (pp.getName().equals("Article")) {
							final News news = parseNews(pp);

							tag.news = news;
						} else if (pp.getName().equals("Media")) {
							final Media media = parseMedia(pp);

							tag.news.medias.add(media);
						}
					}
				}
			}
		} catch (final XmlPullParserException e) {
			throw new ParseException("Could not parse tags (" + e.getMessage() + ")", 0);
		}
		return tags;
	}

	private static String fixString(String s, String defValue)
	{
		return ((s != null) && (s.length() > 0)) ? fixString(s) : defValue;
	}

	/**
	 * Strips markup, decodes entities and trims. The text then gets a period unless it already
	 * ends in '.', '!' or '?': "Hello &amp; bye" becomes "Hello & bye.". Text that is empty after
	 * stripping stays empty.
	 */
	private static String fixString(String s)
	{
		String r = Html.fromHtml(s).toString().trim();

		if ((r.length() > 0) && (".!?".indexOf(r.charAt(r.length() - 1)) == -1))
			r = r + ".";
		return r;
	}

	private static String fixHtml(String s, String defValue)
	{
		return ((s != null) && (s.length() > 0)) ? fixHtml(s) : defValue;
	}

	/**
	 * "Hello" becomes "Hello<p></p>", while "<b>Hi</b>" is only trimmed; text that is empty after
	 * trimming stays empty.
	 */
	private static String fixHtml(String s)
	{
		String r;

		r = s.trim();
		if ((r.length() > 0) && !r.endsWith(">"))
			r += "<p></p>";
		return r;
	}

	/**
	 * Returns s unchanged unless null or empty; no URL syntax is checked, and it also serves plain
	 * attributes such as Type and Description.
	 */
	private static String fixUrl(String s, String defValue)
	{
		return (s != null) && (s.length() > 0) ? s : defValue;
	}

	/**
	 * Required variant: null or empty input throws NullPointerException, which the public methods
	 * do not wrap.
	 */
	private static String fixUrl(String s)
	{
		String r;

		r = fixUrl(s, null);
		if (r == null)
			throw new NullPointerException();
		return r;
	}

	/**
	 * ArticleId and ProviderId have no default. shareLink falls back to link when ShareLink is
	 * absent, and a missing Moods list becomes a zero-filled array of API.MAX_RATE entries. The
	 * three lists start empty for the callers to fill from child elements.
	 */
	private static News parseNews(XmlPullParser pp) throws ParseException
	{
		final News news;

		news = new News();
		news.id = parseInteger(pp.getAttributeValue(null, "ArticleId"));
		news.idx = parseInteger(pp.getAttributeValue(null, "Index"), 0);
		news.provId = parseInteger(pp.getAttributeValue(null, "ProviderId"));
		news.provName = pp.getAttributeValue(null, "ProviderName");
		news.title = fixString(pp.getAttributeValue(null, "Title"));
		news.desc = fixHtml(pp.getAttributeValue(null, "Description"));
		news.pubDate = parseDate(pp.getAttributeValue(null, "PubDate"));
		news.link = fixUrl(pp.getAttributeValue(null, "Link"), null);
		news.shareLink = fixUrl(pp.getAttributeValue(null, "ShareLink"), news.link);
		news.medias = new ArrayList<Media>();
		news.tags = new ArrayList<Tag>();
		news.adverts = new ArrayList<Advert>();
		news.ratings = parseInteger(pp.getAttributeValue(null, "MoodTotal"), 0);
		news.rates = parseIntegers(pp.getAttributeValue(null, "Moods"), null);
		if (news.rates == null)
			news.rates = new int[API.MAX_RATE];
		news.views = parseInteger(pp.getAttributeValue(null, "Views"), 0);
		news.copyright = pp.getAttributeValue(null, "Copyright");
		return news;
	}

	/**
	 * Url is required; Width and Height default to 0, and a missing Title stays null instead of
	 * gaining a period.
	 */
	private static Media parseMedia(XmlPullParser pp) throws ParseException
	{
		final Media media = new Media();

		media.url = fixUrl(pp.getAttributeValue(null, "Url"));
		media.contentType = pp.getAttributeValue(null, "Type");
		media.width = parseInteger(pp.getAttributeValue(null, "Width"), 0);
		media.height = parseInteger(pp.getAttributeValue(null, "Height"), 0);
		media.title = fixString(pp.getAttributeValue(null, "Title"), null);
		media.link = fixUrl(pp.getAttributeValue(null, "Link"), null);
		media.author = pp.getAttributeValue(null, "Author");
		media.copyright = pp.getAttributeValue(null, "Copyright");
		return media;
	}

	private static Region parseRegion(XmlPullParser pp) throws ParseException
	{
		final Region region;

		region = new Region();
		region.id = parseInteger(pp.getAttributeValue(null, "RegionId"));
		region.name = pp.getAttributeValue(null, "Label");
		return region;
	}

	/**
	 * LinkId is required; for AffiliationLink it is negated, so a LinkId of 7 is stored as -7.
	 */
	private static Link parseLink(XmlPullParser pp, boolean affiliation) throws ParseException
	{
		final Link link;

		link = new Link();
		link.id = parseInteger(pp.getAttributeValue(null, "LinkId"));
		if (affiliation)
			link.id = -link.id;
		link.type = pp.getAttributeValue(null, "Type");
		link.title = pp.getAttributeValue(null, "Label");
		link.desc = pp.getAttributeValue(null, "Description");
		link.link = fixUrl(pp.getAttributeValue(null, "Url"));
		return link;
	}

	/**
	 * AdvertiserId defaults to 1 and Type to Advert.BANNER; Info1 and Info2 stay null when absent.
	 */
	private static Advert parseAdvert(XmlPullParser pp) throws ParseException
	{
		final Advert advert;

		advert = new Advert();
		advert.id = parseInteger(pp.getAttributeValue(null, "AdvertiserId"), 1);
		advert.type = fixUrl(pp.getAttributeValue(null, "Type"), Advert.BANNER);
		advert.info1 = fixUrl(pp.getAttributeValue(null, "Info1"), null);
		advert.info2 = fixUrl(pp.getAttributeValue(null, "Info2"), null);
		return advert;
	}

	/**
	 * Returns articles in document order, with the root's Nb in pSize[0] when given. Media, Tag
	 * and Advert elements are appended to the latest Article, so each must follow the Article it
	 * belongs to.
	 */
	public static ArrayList<News> parseFlow(InputStream in, int[] pSize) throws IOException, ParseException
	{
		ArrayList<News> flow;

		try {
			final XmlPullParser pp = FACTORY.newPullParser();
			News news = null;

			pp.setInput(in, null);
			flow = new ArrayList<News>();
			for (int event = pp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = pp.next()) {
				if (event == XmlPullParser.START_TAG) {
					if (pp.getDepth() == 1) {
						if (!pp.getName().equals("Articles"))
							throw new ParseException("Unexpected tag: " + pp.getName(), 0);
						if (pSize != null)
							parseSize(pp, pSize);
					} else {
						if (pp.getName().equals("Article")) {
							news = parseNews(pp);
							flow.add(news);
						} else if (pp.getName().equals("Media")) {
							final Media media = parseMedia(pp);

							news.medias.add(media);
						} else if (pp.getName().equals("Tag")) {
							final Tag tag = parseTag(pp);

							news.tags.add(tag);
						} else if (pp.getName().equals("Advert")) {
							final Advert advert = parseAdvert(pp);

							news.adverts.add(advert);
						}
					}
				}
			}
		} catch (final XmlPullParserException e) {
			throw new ParseException("Could not parse flow (" + e.getMessage() + ")", 0);
		}
		return flow;
	}

	/**
	 * Description defaults to the empty string and Filter to true.
	 */
	private static Provider parseProvider(XmlPullParser pp) throws ParseException
	{
		final Provider provider;

		provider = new Provider();
		provider.id = parseInteger(pp.getAttributeValue(null, "ProviderId"));
		provider.name = pp.getAttributeValue(null, "Name");
		provider.desc = fixUrl(pp.getAttributeValue(null, "Description"), "");
		provider.filter = parseBoolean(pp.getAttributeValue(null, "Filter"), true);
		return provider;
	}

	public static ArrayList<Provider> parseProviders(InputStream in) throws IOException, ParseException
	{
		ArrayList<Provider> providers;

		try {
			final XmlPullParser pp = FACTORY.newPullParser();

			pp.setInput(in, null);
			providers = new ArrayList<Provider>();
			for (int event = pp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = pp.next()) {
				if (event == XmlPullParser.START_TAG) {
					if (pp.getDepth() == 1) {
						if (!pp.getName().equals("Providers"))
							throw new ParseException("Unexpected tag: " + pp.getName(), 0);
					} else {
						if (pp.getName().equals("Provider")) {
							final Provider provider = parseProvider(pp);

							providers.add(provider);
						}
					}
				}
			}
		} catch (final XmlPullParserException e) {
			throw new ParseException("Could not parse providers (" + e.getMessage() + ")", 0);
		}
		return providers;
	}

	/**
	 * Keys are element names and values their own text, so <title>Hi</title> yields title=Hi; a
	 * repeated name overwrites the earlier value.
	 */
	public static Properties parseTemplate(InputStream in) throws IOException, ParseException
	{
		Properties p;

		try {
			final XmlPullParser pp = FACTORY.newPullParser();

			pp.setInput(in, null);
			p = new Properties();
			int event = pp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if (pp.getDepth() == 1) {
						if (!pp.getName().equals("Template"))
							throw new ParseException("Unexpected tag: " + pp.getName(), 0);
					} else {
						final String key = pp.getName();

						// When this event is TEXT it becomes the value, and the next() at the end
						// of the loop moves past it.
						event = pp.next();
						// Not a text node: handle this event without advancing
						if (event != XmlPullParser.TEXT)
							continue;

						final String value = pp.getText();

						p.setProperty(key, value);
					}
				}
				event = pp.next();
			}
		} catch (final XmlPullParserException e) {
			throw new ParseException("Could not parse template (" + e.getMessage() + ")", 0);
		}
		return p;
	}

	/**
	 * Maps only the uppercase letters listed in ACCENTS; every other character, lowercase accented
	 * ones included, is kept, and a null input throws.
	 */
	private static String normalize(String s)
	{
		StringBuffer buf;
		int i, length;

		buf = new StringBuffer(s);
		length = buf.length();
		for (i = 0; i < length; i++) {
			char c;
			int index;

			c = buf.charAt(i);
			index = ACCENTS.indexOf(c);
			if (index != -1) {
				c = NO_ACCENTS.charAt(index);
				buf.setCharAt(i, c);
			}
		}
		return buf.toString();
	}
}
