/*
 * Static client for a news content service: it builds GET query URLs, sends them through
 * HttpClient and hands the response streams to Parser. Service base URLs, region and user ids, tag
 * id mappings, region, link and advert lists, and named URLs live in static fields. getConfig and
 * getSession fetch these values, save them to a private SharedPreferences file, and loadConfig
 * reads them back. Most request methods first call ensureConfig, which fills the fields from that
 * file or from the global service while REGION_ID is still null. Write calls run on AsyncTask, and
 * provider icons are kept in memory by provider id and size.
 */
package com.solvarex.appyglam.cms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.ext.graphics.BitmapUtils;
import android.ext.net.HttpClient;
import android.ext.os.AsyncTask;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.solvarex.appyglam.Config;
import com.solvarex.appyglam.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Used only through static members; the private constructor below keeps it from being
 * instantiated.
 */
public final class API {
	
	/**
	 * Sent as the Version query parameter of the config, session, flow, tag, stat, rate and share
	 * requests.
	 */
	private static final int API_VERSION = 10;
	
	/**
	 * Bit flags that callers combine with |. getImageUrl turns FLAG_UNCOMPRESS into format "p"
	 * (otherwise "j"), and picks mode "c" for FLAG_CROP before "f" for FLAG_FORCE, otherwise "a".
	 */
	public static final int FLAG_FORCE 		= 1;
	public static final int FLAG_CROP 		= 2;
	public static final int FLAG_UNCOMPRESS = 4;
	
	public static final int MAX_RATE = 16;
	
	/**
	 * Sent as StatType by readNews when an article is opened.
	 */
	private static final int TYPE_ZOOM = 1;
	
	/**
	 * Values passed as TopType by getTopTags to choose which ranking of tags the server returns.
	 */
	public static final int FEATURED_TAGS = 1;
	public static final int MOST_POPULAR_TAGS = 2;
	public static final int LAST_ADDED_TAGS = 3;
	
	/**
	 * Values passed as ShareType by getTemplate.
	 */
	public static final int SHARE_APP_BY_EMAIL = 1;
	public static final int SHARE_NEWS_BY_EMAIL = 2;
	public static final int SHARE_NEWS_BY_TWITTER = 3;
	public static final int SHARE_NEWS_BY_FACEBOOK = 4;
	public static final int SHARE_NEWS_BY_DEFAULT = 5;
	public static final int SHARE_APP_BY_FACEBOOK = 6;
	public static final int SHARE_APP_BY_TWITTER = 7;
	
	/**
	 * GLOBAL_SERVICE_URL comes from Config, while the other three base URLs come from the server's
	 * config and session responses.
	 */
	private static String GLOBAL_SERVICE_URL;
	private static String USER_SERVICE_URL;
	private static String NEWS_SERVICE_URL;
	private static String IMAGE_SERVICE_URL;
	
	private static String PACKAGE_ID;
	/**
	 * REGION_ID also marks whether configuration is loaded: ensureConfig does nothing while it is
	 * non-null.
	 */
	private static String REGION_ID;
	private static String USER_ID;
	private static String APP_VERSION;
	
	/**
	 * Comma-separated provider ids, split by getDefaultFilter.
	 */
	private static String DEFAULT_FILTER;
	/**
	 * getSession replaces these lists with new ones, while loadConfig clears and refills them in
	 * place.
	 */
	private static volatile ArrayList<Region> REGIONS = new ArrayList<Region>();
	private static volatile ArrayList<Link> LINKS = new ArrayList<Link>();
	private static volatile ArrayList<Advert> ADVERTS = new ArrayList<Advert>();
	/**
	 * Maps the Tag constants for the built-in feeds to the server's tag ids, filled by loadConfig
	 * and getSession.
	 */
	private static HashMap<Integer, Integer> TAGS = new HashMap<Integer, Integer>();
	/**
	 * Named URLs and keys stored under short names ("feedback", "faq", "market" and others) and
	 * read through getUrl.
	 */
	private static Properties URLS = new Properties();
	/**
	 * Keyed by (provId << 8) | size, filled by getProviderIcon and emptied by each successful
	 * getSession.
	 */
	private static Map<Integer, Bitmap> ICONS = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
	
	public static String getAppVersion() {
		return API.APP_VERSION;
	}
	
	public static String getPackageId() {
		return API.PACKAGE_ID;
	}
	
	public static String getRegionId() {
		return API.REGION_ID;
	}
	
	public static String getUserId() {
		return API.USER_ID;
	}
	
	/**
	 * If the session stored 42 for Tag.LATEST_NEWS, this returns 42 for it, while an id with no
	 * entry, such as a user tag, comes back unchanged.
	 */
	public static int getTagId(int tagId) {
		return API.TAGS.containsKey(tagId) ? API.TAGS.get(tagId) : tagId;
	}
	
	public static String getUrl(String name) {
		return API.URLS.getProperty(name, "http://");
	}
	
	private API() {
	}

	/**
	 * For name "config" the file is the package name followed by "_config", so the data stays
	 * private to this app.
	 */
	private static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(context.getPackageName() + "_" + name, Context.MODE_PRIVATE);
	}
	
	/**
	 * getSession writes tag ids with putInt, but if a value was stored as a string the cast fails
	 * and the string is parsed instead. A non-numeric string then raises NumberFormatException.
	 */
	private static int getInt(SharedPreferences prefs, String key, int defValue) {
		try {
			return prefs.getInt(key, defValue);
		} catch (ClassCastException ex) {
			return Integer.parseInt(prefs.getString(key, "" + defValue));
		}
	}
	
	/**
	 * A missing key yields defValue by way of its string form, so the value is always parsed
	 * through Integer.parseInt.
	 */
	private static int getInt(Properties p, String key, int defValue) {
		return Integer.parseInt(p.getProperty(key, "" + defValue));
	}

	/**
	 * Writes a region as "id|name", for example "3|North", the form makeRegion splits back apart.
	 */
	private static String toString(Region region) {
		StringBuffer buf = new StringBuffer();
		buf.append(region.id);
		buf.append('|');
		buf.append(region.name);
		return buf.toString();
	}
	
	private static Region makeRegion(String s) {
		// The pipe is escaped because split takes a regular expression in which a bare | means
		// alternation.
		String[] parts = s.split("\\|");
		Region region = new Region();
		region.id = Integer.parseInt(parts[0]);
		region.name = parts[1];
		return region;
	}
	
	/**
	 * Produces "id|type|title|desc|link", or "id|type|title|link" when there is no description.
	 */
	private static String toString(Link link) {
		StringBuffer buf = new StringBuffer();
		buf.append(link.id);
		buf.append('|');
		buf.append(link.type);
		buf.append('|');
		buf.append(link.title);
		buf.append('|');
		// a missing description is left out, makeLink reads four parts as having none
		if (link.desc != null) {
			buf.append(link.desc);
			buf.append('|');
		}
		buf.append(link.link);
		return buf.toString();
	}
	
	private static Link makeLink(String s) {
		String[] parts = s.split("\\|");
		Link link = new Link();
		link.id = Integer.parseInt(parts[0]);
		link.type = parts[1];
		link.title = parts[2];
		link.desc = parts.length > 4 ? parts[3] : null;
		link.link = parts.length > 4 ? parts[4] : parts[3];
		return link;
	}
	
	/**
	 * Writes an advert as "id|type|info1|info2", the four fields makeAdvert reads by position.
	 */
	private static String toString(Advert advert) {
		StringBuffer buf = new StringBuffer();
		buf.append(advert.id);
		buf.append('|');
		buf.append(advert.type);
		buf.append('|');
		buf.append(advert.info1);
		buf.append('|');
		buf.append(advert.info2);
		return buf.toString();
	}
	
	private static Advert makeAdvert(String s) {
		String[] parts = s.split("\\|");
		Advert advert = new Advert();
		advert.id = Integer.parseInt(parts[0]);
		advert.type = parts[1];
		advert.info1 = parts[2];
		advert.info2 = parts[3];
		return advert;
	}
	
	/**
	 * Reads the build-time service URL and package id from Config each time it is called, so both
	 * always reflect the running build.
	 */
	private static synchronized void initConfig(Context context) {
		API.GLOBAL_SERVICE_URL = Config.get(context).SERVICE_URL;
		API.PACKAGE_ID = Config.get(context).PACKAGE_ID;
	}

	/**
	 * The stored file counts as valid only if it was written for the same global service URL and
	 * package id. A missing key reads as null and fails equals, which sends ensureConfig to
	 * getConfig.
	 */
	private static synchronized boolean validateConfig(Context context, SharedPreferences prefs) {
		initConfig(context);

		String baseUrl = prefs.getString("GlobalService", null);
		if (!API.GLOBAL_SERVICE_URL.equals(baseUrl))
			return false;

		String packageId = prefs.getString("PackageId", null);
		if (!API.PACKAGE_ID.equals(packageId))
			return false;
		
		return true;
	}
	
	/**
	 * Restores the fields from the keys that getConfig and getSession write, so a restart needs no
	 * network call once the file is valid.
	 */
	private static synchronized void loadConfig(SharedPreferences prefs) {

		API.USER_SERVICE_URL = prefs.getString("UserService", null);
		API.NEWS_SERVICE_URL = prefs.getString("NewsService", null);
		API.IMAGE_SERVICE_URL = prefs.getString("ImageService", null);

		API.APP_VERSION = prefs.getString("CurrentVersion", null);
		API.REGION_ID = prefs.getString("RegionId", null);
		API.USER_ID = prefs.getString("UserId", null);
		
		API.DEFAULT_FILTER = prefs.getString("DefaultFilter", null);
		
		API.REGIONS.clear();
		// Reads Region0, Region1 and so on until the first missing index, so with Region0 and
		// Region1 present and Region2 absent it loads two regions.
		for (int i = 0; prefs.contains("Region" + i); i++) {
			API.REGIONS.add(makeRegion(prefs.getString("Region" + i, null)));
		}
		
		API.LINKS.clear();
		for (int i = 0; prefs.contains("Link" + i); i++) {
			API.LINKS.add(makeLink(prefs.getString("Link" + i, null)));
		}
		
		API.ADVERTS.clear();
		for (int i = 0; prefs.contains("Advert" + i); i++) {
			API.ADVERTS.add(makeAdvert(prefs.getString("Advert" + i, null)));
		}
		
		API.TAGS.clear();
		// Unknown tag ids default to 0, so after loading TAGS has an entry for each built-in feed.
		TAGS.put(Tag.LATEST_NEWS, getInt(prefs, "LatestNewsTagId", 0));
		TAGS.put(Tag.BREAKING_NEWS, getInt(prefs, "BreakingNewsTagId", 0));
		TAGS.put(Tag.CORPORATE_NEWS, getInt(prefs, "CorporateNewsTagId", 0));
		TAGS.put(Tag.SELECTED_NEWS, getInt(prefs, "EditorialNewsTagId", 0));
		TAGS.put(Tag.MOST_RATED, getInt(prefs, "MostMoodedNewsTagId", 0));
		TAGS.put(Tag.MOST_VIEWED, getInt(prefs, "MostViewedNewsTagId", 0));
		TAGS.put(Tag.GALLERY, getInt(prefs, "GalleryNewsTagId", 0));
		TAGS.put(Tag.VIDEOS, getInt(prefs, "VideoNewsTagId", 0));
		
		API.URLS.clear();
		// The defaults match those used by getUrl and getSession, so an empty file still gives
		// usable placeholder URLs.
		API.URLS.setProperty("feedback", prefs.getString("FeedbackUrl", "http://"));
		API.URLS.setProperty("cgu", prefs.getString("CguUrl", "http://"));
		API.URLS.setProperty("faq", prefs.getString("FaqUrl", "http://"));
		API.URLS.setProperty("video", prefs.getString("VideoUrl", "http://"));
		API.URLS.setProperty("contact", prefs.getString("ContactEmail", "mailto:"));
		API.URLS.setProperty("market", prefs.getString("DownloadUrl", "http://"));
		API.URLS.setProperty("tablet", prefs.getString("DownloadTabletUrl", "http://"));
		API.URLS.setProperty("facebook", prefs.getString("FacebookAppId", ""));
		API.URLS.setProperty("twitter", prefs.getString("TwitterAccount", ""));
		API.URLS.setProperty("twitter_key", prefs.getString("TwitterConsumerKey", ""));
		API.URLS.setProperty("twitter_secret", prefs.getString("TwitterConsumerSecret", ""));
		API.URLS.setProperty("yume", prefs.getString("YuMeServerUrl", "http://"));
	}

	/**
	 * Synchronized with the other config methods, so concurrent requests trigger at most one load
	 * or fetch at a time.
	 */
	private static synchronized void ensureConfig(Context context) throws Exception {
		// After getConfig(context, -1), REGION_ID is set, so later calls skip loading until the
		// process restarts. The lists, tags and user id stay as they are until getSession runs.
		if (API.REGION_ID == null) {
			SharedPreferences prefs = getSharedPreferences(context, "config");
			// A valid file is read back as is; otherwise the global service is asked for fresh
			// base URLs and a region.
			if (validateConfig(context, prefs))
				loadConfig(prefs);
			else
				getConfig(context, -1);
		}
	}

	/**
	 * An int of -1 means "not given" and adds nothing. For example, "…GetConfig?" plus Version 10
	 * becomes "…GetConfig?Version=10", and the next value is joined with '&'.
	 */
	private static void addParam(StringBuffer url, String key, int value) {
		if (value != -1) {
			if (url.charAt(url.length() - 1) != '?')
				url.append('&');
			url.append(key).append('=').append(value);
		}
	}
	
	/**
	 * Null or empty strings add nothing. Other values are URL-encoded as UTF-8, so a space becomes
	 * '+'. UTF-8 support is required on every Java platform, so the wrapped exception is not
	 * expected.
	 */
	private static void addParam(StringBuffer url, String key, String value) {
		if (value != null && value.length() > 0) {
			try {
				if (url.charAt(url.length() - 1) != '?')
					url.append("&");
				url.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
		}
	}
	
	private static String getUID(Context context) {
		// ANDROID_ID identifies the device for the session request and the ##UDID## placeholder in
		// links. When the setting is null the fixed string below is used instead.
		String uid = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		if (uid == null) uid = "0000000000000000";
		return uid;
	}
	
	private static String getSimOperatorMcc(TelephonyManager manager) {
		// getSimOperator returns the MCC followed by the MNC, so for "20801" this gives "208" and
		// the next method gives "01". An empty or null value yields null, which addParam then
		// leaves out.
		String mcc_mnc = manager.getSimOperator();
		return mcc_mnc == null || mcc_mnc.length() == 0 ? null : mcc_mnc.substring(0, 3);
	}
	
	private static String getSimOperatorMnc(TelephonyManager manager) {
		String mcc_mnc = manager.getSimOperator();
		return mcc_mnc == null || mcc_mnc.length() == 0 ? null : mcc_mnc.substring(3);		
	}
	
	/**
	 * Asks the global service for the base URLs and a region, then saves them without touching the
	 * lists or tags. Passing -1 lets the server choose the region; another id requests a region
	 * change and also sends the old region and user ids.
	 */
	public static synchronized void getConfig(Context context, int regionId) throws Exception {
		API.initConfig(context);
		
		// Uses GLOBAL_SERVICE_URL, not USER_SERVICE_URL, because the other base URLs are only
		// known after this call.
		StringBuffer url = new StringBuffer(API.GLOBAL_SERVICE_URL + "/Config/GetConfig?");
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
        String language = Locale.getDefault().getLanguage(); 
        String country = manager.getSimCountryIso();
        
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", regionId);
		addParam(url, "Language", language);
		addParam(url, "Country", country);
		
		if (regionId != -1) {
			addParam(url, "OldRegionId", API.REGION_ID);
			addParam(url, "OldUserId", API.USER_ID);
		}

		HttpURLConnection cnx = HttpClient.doGet(url.toString());
		// Keeps getCurrentTimeMillis in line with the server's Date header; the same step follows
		// most requests here.
		setCurrentTimeMillis(cnx.getDate());
		
		InputStream in = null;
		try {
			in = cnx.getInputStream();
			
			// Null lists tell the parser that only the properties are needed from this response.
			Properties p = Parser.parseConfig(in, null, null, null);
			SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();
			
			// Saving GlobalService and PackageId is what lets validateConfig accept this file on
			// the next start.
			editor.putString("GlobalService", API.GLOBAL_SERVICE_URL);
			
			API.USER_SERVICE_URL = p.getProperty("UserService");
			editor.putString("UserService", API.USER_SERVICE_URL);
			
			API.NEWS_SERVICE_URL = p.getProperty("NewsService");
			editor.putString("NewsService", API.NEWS_SERVICE_URL);

			API.IMAGE_SERVICE_URL = p.getProperty("ImageServiceCDN");
			editor.putString("ImageService", API.IMAGE_SERVICE_URL);

			editor.putString("PackageId", API.PACKAGE_ID);
			
			API.REGION_ID = p.getProperty("RegionId");
			editor.putString("RegionId", API.REGION_ID);
			
			editor.putString("Language", language);
			editor.putString("Country", country);
			
			// commit writes synchronously, so the file is complete before the lock on this method
			// is released.
			editor.commit();
			
		}finally
		{
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		            // eat this, nothing to do with it
		        }
		    }
		}
	}
	
	/**
	 * Returns the first activity that can VIEW the URL, or null when none can, and ignores any
	 * later matches.
	 */
	private static ComponentName getComponent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		ComponentName name = null;
		for(ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
			String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
			String className = resolveInfo.activityInfo.name;
			name = new ComponentName(packageName, className);
			break;
		}
		return name;
	}
	
	private static boolean isMarketInstalled(Context context) {
		String url = getMarketUrl(context.getPackageName());
		return getComponent(context, url) != null;		
	}

	private static String getMarketUrl(String packageName) {
		return "market://details?id=" + packageName;
	}
	
	private static String getDownloadUrl(Context context, String packageName, String defaultUrl) {
	    return isMarketInstalled(context) ? getMarketUrl(packageName) : defaultUrl;
	}

	public static synchronized void getSession(Context context) throws Exception {
		getSession(context, null);
	}
	
	/**
	 * Starts or refreshes the user session on the user service. The reply replaces the region,
	 * link and advert lists, tags, named URLs and base URLs, and all of them are saved for
	 * loadConfig. Because it calls ensureConfig first, a first run may fetch the config before the
	 * session.
	 */
	public static synchronized void getSession(Context context, String source) throws Exception {
		ensureConfig(context);
		
		StringBuffer url = new StringBuffer(API.USER_SERVICE_URL + "/Config/GetSession?");
		
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		
		// Without a stored user id the request carries device and SIM details so the server can
		// create a user. Afterwards only the UserId is sent.
		if (API.USER_ID == null) {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			addParam(url, "HandsetName", android.os.Build.MODEL);
			addParam(url, "OSVersion", "Android "+android.os.Build.VERSION.RELEASE);
			addParam(url, "UDID", getUID(context));
			addParam(url, "IMEI", manager.getDeviceId());

			addParam(url, "IMSI", manager.getSubscriberId());
			addParam(url, "PhoneNumber", manager.getLine1Number());

			// A null value is left out by addParam, so no Email parameter is sent.
			addParam(url, "Email", null);
			
			addParam(url, "MCC", getSimOperatorMcc(manager));
			addParam(url, "MNC", getSimOperatorMnc(manager));
			
	        addParam(url, "Language", Locale.getDefault().getLanguage());
	        addParam(url, "Country", manager.getSimCountryIso());
		}
		else {
			addParam(url, "UserId", API.USER_ID);
		}
		
		addParam(url, "Referer", Config.REFERER);
		addParam(url, "Source", source);

		HttpURLConnection cnx = HttpClient.doGet(url.toString());
		setCurrentTimeMillis(cnx.getDate());
		
		InputStream in = null;
		try {
			// The parser fills new lists, which replace the shared ones only once the whole
			// response is read, so a failed session keeps the previous entries and readers never
			// see a list half filled.
			ArrayList<Region> regions = new ArrayList<Region>();
			ArrayList<Link> links = new ArrayList<Link>();
			ArrayList<Advert> adverts = new ArrayList<Advert>();
			
			in = cnx.getInputStream();
			
			Properties p = Parser.parseConfig(in, regions, links, adverts);
			API.REGIONS = regions;
			API.LINKS = links;
			API.ADVERTS = adverts;
			SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();
	
			// A key missing from the reply keeps the current base URL rather than clearing it.
			API.USER_SERVICE_URL = p.getProperty("UserService", API.USER_SERVICE_URL);
			editor.putString("UserService", API.USER_SERVICE_URL);
			
			API.NEWS_SERVICE_URL = p.getProperty("NewsService", API.NEWS_SERVICE_URL);
			editor.putString("NewsService", API.NEWS_SERVICE_URL);

			API.IMAGE_SERVICE_URL = p.getProperty("ImageServiceCDN", API.IMAGE_SERVICE_URL);
			editor.putString("ImageService", API.IMAGE_SERVICE_URL);
			
			// The user id is only taken from the server the first time, so later sessions keep the
			// same id.
			if (API.USER_ID == null) {
				API.USER_ID = p.getProperty("UserId");
				editor.putString("UserId", API.USER_ID);
			}
			
			// The key after each list's last entry is removed, so loadConfig stops there and reads
			// back no entry left from a longer previous list.
			for (int i=0, n=REGIONS.size(); i < n; i++) {
				editor.putString("Region" + i, toString(REGIONS.get(i)));
			}
			editor.remove("Region" + REGIONS.size());
	
			for (int i=0, n=LINKS.size(); i < n; i++) {
				editor.putString("Link" + i, toString(LINKS.get(i)));
			}
			editor.remove("Link" + LINKS.size());
	
			for (int i=0, n=ADVERTS.size(); i < n; i++) {
				editor.putString("Advert" + i, toString(ADVERTS.get(i)));
			}
			editor.remove("Advert" + ADVERTS.size());
			
			API.APP_VERSION = p.getProperty("CurrentVersion", null);
			editor.putString("CurrentVersion", API.APP_VERSION);
			
			API.DEFAULT_FILTER = p.getProperty("DefaultFilter", null);
			editor.putString("DefaultFilter", API.DEFAULT_FILTER);
			
			// Each tag id is saved with putInt, the form that getInt reads first in loadConfig.
			API.TAGS.clear();
			TAGS.put(Tag.LATEST_NEWS, getInt(p, "LatestNewsTagId", 0));
			editor.putInt("LatestNewsTagId", TAGS.get(Tag.LATEST_NEWS));
			
			TAGS.put(Tag.BREAKING_NEWS, getInt(p, "BreakingNewsTagId", 0));
			editor.putInt("BreakingNewsTagId", TAGS.get(Tag.BREAKING_NEWS));

			TAGS.put(Tag.CORPORATE_NEWS, getInt(p, "CorporateNewsTagId", 0));
			editor.putInt("CorporateNewsTagId", TAGS.get(Tag.CORPORATE_NEWS));
			
			TAGS.put(Tag.SELECTED_NEWS, getInt(p, "EditorialNewsTagId", 0));
			editor.putInt("EditorialNewsTagId", TAGS.get(Tag.SELECTED_NEWS));
			
			TAGS.put(Tag.MOST_RATED, getInt(p, "MostMoodedNewsTagId", 0));
			editor.putInt("MostMoodedNewsTagId", TAGS.get(Tag.MOST_RATED));
			
			TAGS.put(Tag.MOST_VIEWED, getInt(p, "MostViewedNewsTagId", 0));
			editor.putInt("MostViewedNewsTagId", TAGS.get(Tag.MOST_VIEWED));
			
			TAGS.put(Tag.GALLERY, getInt(p, "GalleryNewsTagId", 0));
			editor.putInt("GalleryNewsTagId", TAGS.get(Tag.GALLERY));
	
			TAGS.put(Tag.VIDEOS, getInt(p, "VideoNewsTagId", 0));
			editor.putInt("VideoNewsTagId", TAGS.get(Tag.VIDEOS));
	
			URLS.clear();
			URLS.setProperty("feedback", p.getProperty("UrlFeedback", "http://"));
			editor.putString("FeedbackUrl", URLS.getProperty("feedback"));
			
			URLS.setProperty("cgu", p.getProperty("UrlCGU", "http://"));
			editor.putString("CguUrl", URLS.getProperty("cgu"));
			
			URLS.setProperty("faq", p.getProperty("UrlFAQ", "http://"));
			editor.putString("FaqUrl", URLS.getProperty("faq"));
			
			URLS.setProperty("video", p.getProperty("UrlVideo", "http://"));
			editor.putString("VideoUrl", URLS.getProperty("video"));
			
			// The contact address is kept with a "mailto:" prefix, so it can be used directly as a
			// URI.
			URLS.setProperty("contact", "mailto:" + p.getProperty("ContactEmail", ""));
			editor.putString("ContactEmail", URLS.getProperty("contact"));
			
			// Prefers a store link for this package when a store app is installed, otherwise the
			// server's download URL.
			URLS.setProperty("market", getDownloadUrl(context, context.getPackageName(), p.getProperty("UrlDownloadAPK", "http://")));
			editor.putString("DownloadUrl", URLS.getProperty("market"));
			
                // A tablet link is only built when the server reports a tablet version; it uses
                // this package name with "tablet" appended.
                URLS.setProperty("tablet", p.getProperty("CurrentTabletVersion") != null ? getDownloadUrl(context, context.getPackageName() + "tablet", p.getProperty("UrlDownloadTabletAPK", "http://")) : "http://");
			editor.putString("DownloadTabletUrl", URLS.getProperty("tablet"));
	
			URLS.setProperty("facebook", p.getProperty("FacebookAppId", ""));
			editor.putString("FacebookAppId", URLS.getProperty("facebook"));

			URLS.setProperty("twitter", p.getProperty("TwitterAccount", ""));
			editor.putString("TwitterAccount", URLS.getProperty("twitter"));
			
			URLS.setProperty("twitter_key", p.getProperty("OAuthConsumerKey", ""));
			editor.putString("TwitterConsumerKey", URLS.getProperty("twitter_key"));
			
			URLS.setProperty("twitter_secret", p.getProperty("OAuthConsumerSecret", ""));
			editor.putString("TwitterConsumerSecret", URLS.getProperty("twitter_secret"));
			
			URLS.setProperty("yume", p.getProperty("YuMeServerUrl", "http://"));
			editor.putString("YuMeServerUrl", URLS.getProperty("yume"));
	
			
			// Cached icons are dropped so that they are fetched again against the image service
			// URL from this session.
			ICONS.clear();
			
			editor.commit();
		} finally
		{      
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		            // eat this, nothing to do with it
		        }
		    }
		}
	}

	/**
	 * Difference in milliseconds between the server clock and the device clock, added by
	 * getCurrentTimeMillis.
	 */
	private static long m_delta = 0;
	
	private static void setCurrentTimeMillis(long date) {
		// A missing Date header gives 0, which resets the offset. If the server reports 1000 ms
		// more than the device, the offset becomes +1000.
		m_delta = (date != 0) ? date - System.currentTimeMillis()  : 0;
	}

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis() + m_delta;
	}
	
	/**
	 * Joins the mapped tag ids with commas, adding "_lastIdx" when lastIdx is true. For example,
	 * LATEST_NEWS mapped to 42 with lastIdx 7, plus tag 15 with lastIdx 3, gives "42_7,15_3". A
	 * null list sends only defaultTagId, and -1 drops out in addParam when TAGS has no entry for
	 * it.
	 */
	private static void addTags(StringBuffer url, String key, ArrayList<Tag> tags, boolean lastIdx, int defaultTagId) {
		if (tags != null) {
			StringBuffer buf = new StringBuffer();
			
			for (Tag tag : tags) {
				if (buf.length() > 0)
					buf.append(',');
				
				buf.append(getTagId(tag.id));
				
				if (lastIdx)
					buf.append("_" + tag.lastIdx);
			}
			addParam(url, key, buf.toString());
		}
		else {
			addParam(url, key, getTagId(defaultTagId));
		}
	}
	
	/**
	 * Lists only the providers whose filter flag is set. If none are set the string is empty and
	 * no Filter parameter is sent, the same as a null list.
	 */
	private static void addFilter(StringBuffer url, String key, ArrayList<Provider> filter) {
		if (filter != null) {
			StringBuffer buf = new StringBuffer();
			
			for (Provider provider : filter) {
				if (provider.filter) {
					if (buf.length() > 0)
						buf.append(',');
					
					buf.append(provider.id);
				}
			}
			addParam(url, key, buf.toString());
		}
	}
	
	public static ArrayList<Tag> getHome(Context context, ArrayList<Tag> tags, ArrayList<Provider> filter) throws Exception {
		return getHome(context, tags, filter, null);
	}
	
	/**
	 * An empty tag list returns at once without a request, while null lets the server use its
	 * default tags. Tags are sent with their last indexes so the server can compare with what the
	 * client has already seen.
	 */
	public static ArrayList<Tag> getHome(Context context, ArrayList<Tag> tags, ArrayList<Provider> filter, String source) throws Exception {
		
		if (tags != null && tags.size() == 0)
			return new ArrayList<Tag>();
		
		ensureConfig(context);
		
		StringBuffer url = new StringBuffer(API.NEWS_SERVICE_URL + "/Flow/GetHome?");
		
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		addTags(url, "Tags", tags, true, -1);
		addFilter(url, "Filter", filter);
		addParam(url, "Source", source);

		HttpURLConnection cnx = HttpClient.doGet(url.toString());
		setCurrentTimeMillis(cnx.getDate());
		
		InputStream in = null;
		try {
			in = cnx.getInputStream();
			
			return Parser.parseTags(in, null);
		}finally
		{
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		            // eat this, nothing to do with it
		        }
		    }
		}
	}
	
	/**
	 * Loads the 16-unit provider icon for each article before the list is returned, so this may
	 * make one image request per provider that is not yet cached.
	 */
	private static ArrayList<News> cacheIcons(Context context, ArrayList<News> flow) {
		for (News news : flow)
			getProviderIcon(context, news.provId, 16);
		return flow;
	}
	
	public static ArrayList<News> getFlow(Context context, ArrayList<Tag> tags, ArrayList<Provider> filter, int startId, int size) throws Exception {
		return getFlow(context, tags, filter, startId, size, null);
	}
	
	/**
	 * Pages through articles: startId goes out as BottomArticleId and size as PageSize, and -1
	 * leaves either one out. Without tags, the latest-news tag is requested.
	 */
	public static ArrayList<News> getFlow(Context context, ArrayList<Tag> tags, ArrayList<Provider> filter, int startId, int size, String source) throws Exception {
		
		if (tags != null && tags.size() == 0)
			return new ArrayList<News>();
		
		ensureConfig(context);
		
		StringBuffer url = new StringBuffer(API.NEWS_SERVICE_URL + "/Flow/GetArticles?");
		
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		addTags(url, "Tags", tags, false, Tag.LATEST_NEWS);
		addFilter(url, "Filter", filter);
		addParam(url, "BottomArticleId", startId);
		addParam(url, "PageSize", size);
		addParam(url, "Source", source);
		
		HttpURLConnection cnx = HttpClient.doGet(url.toString());
		setCurrentTimeMillis(cnx.getDate());
		
		InputStream in = null;
		try
		{
			// One-element array that Parser.parseFlow fills with a count. The count is copied to
			// the tag only when exactly one tag was requested.
			int[] pSize=new int[1];
			in = cnx.getInputStream();
		
			ArrayList<News> result = cacheIcons(context, Parser.parseFlow(in, pSize));
			
			if (tags != null && tags.size() == 1) {
				Tag tag = tags.get(0);
				tag.count = pSize[0];  
			}
			
			return result;
		}
		finally
		{
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		            // eat this, nothing to do with it
		        }
		    }
		}
	}
	
	public static News getNews(Context context, Tag tag, int newsId) throws Exception {
		return getNews(context, tag, newsId, null);
	}
	
	/**
	 * Fetches a single article through the same GetArticles endpoint, narrowed by ArticleId. It
	 * returns the first parsed item, or null when the reply is empty.
	 */
	public static News getNews(Context context, Tag tag, int newsId, String source) throws Exception {
		ensureConfig(context);

		StringBuffer url = new StringBuffer(API.NEWS_SERVICE_URL + "/Flow/GetArticles?");

		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		addParam(url, "Tags", tag.id);
		addParam(url, "ArticleId", newsId);
		addParam(url, "Source", source);
		
		HttpURLConnection cnx = HttpClient.doGet(url.toString());
		setCurrentTimeMillis(cnx.getDate());
		
		InputStream in = null;
		try
		{
			in = cnx.getInputStream();
				
			ArrayList<News> flow = cacheIcons(context, Parser.parseFlow(in, null));
			
			return (flow.size() < 1) ? null : flow.get(0);
		}
		finally
		{
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		            // eat this, nothing to do with it
		        }
		    }
		}
	}
	
	/**
	 * Turns the stored comma list into Provider objects with the filter flag set and empty name
	 * and description. For example, "3,8" gives providers 3 and 8, and a null or empty value gives
	 * an empty list.
	 */
	public static ArrayList<Provider> getDefaultFilter(Context context) throws Exception {
		ensureConfig(context);

		ArrayList<Provider> providers = new ArrayList<Provider>();

		if (API.DEFAULT_FILTER != null && API.DEFAULT_FILTER.length() > 0) {
			String[] ids = API.DEFAULT_FILTER.split(",");
			for (String id : ids) {
				Provider provider = new Provider();
				provider.id = Integer.parseInt(id);
				provider.name = "";
				provider.desc = "";
				provider.filter = true;
				providers.add(provider);
			}
		}
		
		return providers;
	}

	/**
	 * Returns at once and sends the provider filter from doInBackground of the app's AsyncTask.
	 * The result of the request is not read.
	 */
	public static void updateFilter(final Context context, final ArrayList<Provider> filter) {
		new AsyncTask<Void>(context) {
			@Override
			protected void doInBackground() throws Exception {
				doUpdateFilter(context, filter);
			}
		
			@Override
			protected void onProgressUpdate(Void value) {
			}
		}.execute();
	}

	/**
	 * Uses the user service and UserId because the filter is saved for the user rather than for a
	 * single request.
	 */
	private static void doUpdateFilter(Context context, ArrayList<Provider> filter) throws Exception {
		ensureConfig(context);
		
		StringBuffer url = new StringBuffer(API.USER_SERVICE_URL + "/Flow/UpdateProviders?");
		
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		addParam(url, "UserId", API.USER_ID);
		addFilter(url, "Filter", filter);
		
		HttpClient.doGet(url.toString());
	}
	
	/**
	 * Built once from resources by getMoods and then reused for the life of the process.
	 */
	private static ArrayList<Mood> MOODS = null;
	
	/**
	 * The ids, names, icons and small icons resource arrays are read in the same order, so the
	 * entry at index i in each describes one mood. rate counts from 1, so the first mood has rate
	 * 1.
	 */
	public static ArrayList<Mood> getMoods(Context context) {
		if (MOODS == null) {
			MOODS = new ArrayList<Mood>();
			String[] ids = context.getResources().getStringArray(R.array.mood_ids);
			String[] names = context.getResources().getStringArray(R.array.mood_names);
			TypedArray icons = context.getResources().obtainTypedArray(R.array.mood_icons);
			int moodColor = context.getResources().getColor(R.color.mood_color);
			TypedArray smallIcons = context.getResources().obtainTypedArray(R.array.mood_icons_small);
			for (int i=0; i < names.length; i++) {
				Mood mood = new Mood();
				mood.id = ids[i];
				mood.rate = i+1;
				mood.name = names[i];
				mood.icon = colorize(icons.getDrawable(i), moodColor);
				mood.iconSmall = colorize(smallIcons.getDrawable(i), Color.BLACK);
				MOODS.add(mood);
			}
			// The TypedArrays are recycled once every drawable has been read, since the bitmaps
			// are kept only through colorize's result.
			icons.recycle();
			smallIcons.recycle();
		}
		return MOODS;
	}
	
	/**
	 * Expects a BitmapDrawable and tints its bitmap with the given color through BitmapUtils.
	 */
	private static Bitmap colorize(Drawable d, int color) {
		return BitmapUtils.colorize(((BitmapDrawable)d).getBitmap(), color);
	}
	
	/**
	 * Records that an article was opened as a TYPE_ZOOM stat with the article id as Info1. Info2
	 * is empty, so addParam leaves it out.
	 */
	public static void readNews(final Context context, final News news) {
		new AsyncTask<Void>(context) {
			@Override
			protected void doInBackground() throws Exception {
				setStat(context, TYPE_ZOOM, "" + news.id, "");
			}
		
			@Override
			protected void onProgressUpdate(Void value) {
			}
		}.execute();
	}

	/**
	 * Sends one statistics event to the user service without reading a response.
	 */
	private static void setStat(Context context, int type, String info1, String info2) throws Exception {
		ensureConfig(context);
		
		StringBuffer url = new StringBuffer(API.USER_SERVICE_URL + "/Stat/SetStat?");
		
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		addParam(url, "UserId", API.USER_ID);
		addParam(url, "StatType", type);
		addParam(url, "Info1", info1);
		addParam(url, "Info2", info2);
		
		HttpClient.doGet(url.toString());
	}
	
	public static void rateNews(final Context context, final News news, final int rate) {
		new AsyncTask<Void>(context) {
			@Override
			protected void doInBackground() throws Exception {
				rateOrUnrateNews(context, news, rate);
			}
		
			@Override
			protected void onProgressUpdate(Void value) {
			}
		}.execute();
	}
	
	/**
	 * Sends the negated rate, so unrating with 3 sends Mood=-3 and the server can undo an earlier
	 * rating.
	 */
	public static void unrateNews(final Context context, final News news, final int rate) {
		new AsyncTask<Void>(context) {
			@Override
			protected void doInBackground() throws Exception {
				rateOrUnrateNews(context, news, -rate);
			}
		
			@Override
			protected void onProgressUpdate(Void value) {
			}
		}.execute();
	}
	
	private static void rateOrUnrateNews(Context context, News news, int rate) throws Exception {
		ensureConfig(context);
		
		StringBuffer url = new StringBuffer(API.USER_SERVICE_URL + "/Flow/SetArticleRate?");
		
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		addParam(url, "UserId", API.USER_ID);
		addParam(url, "ArticleId", news.id);
		// The rate is sent as a string because the int form of addParam drops -1, which is exactly
		// what unrating with rate 1 produces.
		addParam(url, "Mood", ""+rate);

		HttpClient.doGet(url.toString());
	}
	
	/**
	 * Pages through tags for the given tag list and provider filter, using PageIndex and PageSize.
	 * An empty tag list returns without a request.
	 */
	public static ArrayList<Tag> getTags(Context context, ArrayList<Tag> tags, ArrayList<Provider> filter, int idx, int size) throws Exception {
		
		if (tags != null && tags.size() == 0)
			return new ArrayList<Tag>();
		
		ensureConfig(context);

		StringBuffer url = new StringBuffer(API.NEWS_SERVICE_URL + "/Flow/GetTags?");
		
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		addTags(url, "Tags", tags, false, Tag.LATEST_NEWS);
		addFilter(url, "Filter", filter);
		addParam(url, "PageIndex", idx);
		addParam(url, "PageSize", size);
		
		HttpURLConnection cnx = HttpClient.doGet(url.toString());
		setCurrentTimeMillis(cnx.getDate());
		
		InputStream in = null;
		try {
			in = cnx.getInputStream();
			
			return Parser.parseTags(in, null);
		}finally
		{
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		            // eat this, nothing to do with it
		        }
		    }
		}
	}
	
	/**
	 * Saves a tag for the user in the background and sends the user's full tag list along with it.
	 */
	public static void addTag(final Context context, final Tag tag, final ArrayList<Tag> tags) {
		new AsyncTask<Void>(context) {
			@Override
			protected void doInBackground() throws Exception {
				addOrRemoveTag(context, "/Flow/SaveTag?", tag, tags);
			}
		
			@Override
			protected void onProgressUpdate(Void value) {
			}
		}.execute();
	}
	
	/**
	 * Removes a tag for the user in the background and sends the remaining tag list along with it.
	 */
	public static void removeTag(final Context context, final Tag tag, final ArrayList<Tag> tags) {
		new AsyncTask<Void>(context) {
			@Override
			protected void doInBackground() throws Exception {
				addOrRemoveTag(context, "/Flow/RemoveTag?", tag, tags);
			}
		
			@Override
			protected void onProgressUpdate(Void value) {
			}
		}.execute();
	}
	
	private static void addOrRemoveTag(Context context, String path, Tag tag, ArrayList<Tag> tags) throws Exception {
		ensureConfig(context);

		StringBuffer url = new StringBuffer(API.USER_SERVICE_URL + path);
		
		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		addParam(url, "UserId", API.USER_ID);
		addParam(url, "TagId", getTagId(tag.id));
		addTags(url, "Tags", tags, false, -1);
		// The raw offset from UTC in minutes, without daylight saving time. For example, UTC+1
		// gives 3600000 / 60000 = 60.
		addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / (60 * 1000));
				
		HttpClient.doGet(url.toString());
	}
	
	/**
	 * Fetches a ranking of tags, with type being one of FEATURED_TAGS, MOST_POPULAR_TAGS or
	 * LAST_ADDED_TAGS.
	 */
	public static ArrayList<Tag> getTopTags(Context context, int type) throws Exception {
		ensureConfig(context);

		StringBuffer url = new StringBuffer(API.NEWS_SERVICE_URL + "/Search/GetTopTags?");

		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		addParam(url, "TopType", type);
		
		HttpURLConnection cnx = HttpClient.doGet(url.toString());
		setCurrentTimeMillis(cnx.getDate());
		
		InputStream in = null;
		try
		{
			in = cnx.getInputStream();
		
			return Parser.parseTags(in, null);
		}
		finally
		{
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		            // eat this, nothing to do with it
		        }
		    }
		}
	}
	
	/**
	 * Searches tags by text, page by page. An empty text leaves TextSearch out of the URL.
	 */
	public static ArrayList<Tag> getTags(Context context, String text, int idx, int size) throws Exception {
		ensureConfig(context);

		StringBuffer url = new StringBuffer(API.NEWS_SERVICE_URL + "/Search/GetTags?");

		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		addParam(url, "TextSearch", text);
		addParam(url, "PageIndex", idx);
		addParam(url, "PageSize", size);
		
		HttpURLConnection cnx = HttpClient.doGet(url.toString());
		setCurrentTimeMillis(cnx.getDate());
		
		InputStream in = null;
		try {
			in = cnx.getInputStream();
			
			return Parser.parseTags(in, null);
		}finally
		{
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		            // eat this, nothing to do with it
		        }
		    }
		}
	}
	
	/**
	 * Returns a copy, so callers can change the list without touching the shared REGIONS.
	 */
	public static ArrayList<Region> getRegions(Context context) throws Exception {
		ensureConfig(context);

		ArrayList<Region> regions = new ArrayList<Region>();
		regions.addAll(REGIONS);

		return regions;
	}
	
	private static Link formatLink(Context context, Link link, Tag tag) {
		Link formatted = new Link();
		formatted.id = link.id;
		formatted.type = link.type;
		formatted.title = replace(link.title, "SEARCH_TERM", tag.name);
		formatted.desc = link.desc != null ? replace(link.desc, "SEARCH_TERM", tag.name) : null;
		formatted.link = replace(replace(replace(link.link, "SEARCH_TERM", encode(tag.name)), "USER_ID", API.USER_ID), "UDID", getUID(context));
		return formatted;
	}
	
	private static String replace(String s, String key, String value) {
		// Replaces every "##key##" marker in s, so the link template for SEARCH_TERM contains
		// "##SEARCH_TERM##".
		return s.replace("##" + key + "##", value);
	}
	
	private static String encode(String s) {
		try {
			// URLEncoder writes a space as '+', which is turned into %20 for use in a path or
			// query. A literal plus is already %2B and is not affected, so "a b" becomes "a%20b".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns the stored links that are not affiliation links, each filled in for the given tag.
	 */
	public static ArrayList<Link> getLinks(Context context, Tag tag) throws Exception {
		ensureConfig(context);

		ArrayList<Link> links = new ArrayList<Link>();
		for (Link link : LINKS) {
			if (!link.isAffiliation()) {
				links.add(formatLink(context, link, tag));
			}
		}
		return links;
	}

	/**
	 * A tag's linkIds refer to stored links by their negated id, so linkId 4 looks up the Link
	 * with id -4. A link shared by several tags is added once, filled in for the first tag that
	 * lists it. The search stops as soon as the list reaches size.
	 */
	public static ArrayList<Link> getAffiliationLinks(Context context, ArrayList<Tag> tags, int size) throws Exception {
		ensureConfig(context);
		
		ArrayList<Link> links = new ArrayList<Link>();
		for (Tag tag : tags) {
			if (tag.linkIds != null) {
				for (int linkId : tag.linkIds) {
					if (find(-linkId, links) == null) {
						Link link = find(-linkId, LINKS);
						if (link != null) {
							links.add(formatLink(context, link, tag));
							if (links.size() == size)
								return links;
						}
					}
				}
			}
		}
		return links;
	}

	/**
	 * Linear search that returns the first link with the id, or null.
	 */
	private static Link find(int linkId, ArrayList<Link> links) {
		for (Link link : links)
			if (link.id == linkId)
				return link;
		return null;
	}
	
	/**
	 * Filters the adverts from the current session by type.
	 */
	public static ArrayList<Advert> getAdverts(Context context, String type) {
		return filterAdverts(context, ADVERTS, type);
	}
	
	/**
	 * Returns null when the config cannot be loaded, and otherwise a new list of the adverts whose
	 * type equals type.
	 */
	public static ArrayList<Advert> filterAdverts(Context context, ArrayList<Advert> adverts, String type) {
		try {
			ensureConfig(context);
		}
		catch (Exception ex) {
			return null;
		}
		ArrayList<Advert> list = new ArrayList<Advert>();
		for (Advert advert : adverts)
			if (type.equals(advert.type))
				list.add(advert);
		return list;
	}
	
	/**
	 * Fetches a share template for a share type; with a null article, ArticleId is -1 and is left
	 * out of the URL.
	 */
	public static Properties getTemplate(Context context, int type, News news) throws Exception {
		ensureConfig(context);
		
		StringBuffer url = new StringBuffer(API.NEWS_SERVICE_URL + "/Share/GetTemplate?");

		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		addParam(url, "ShareType", type);
		addParam(url, "ArticleId", news != null ? news.id : -1);
		
		HttpURLConnection cnx = HttpClient.doGet(url.toString());
		setCurrentTimeMillis(cnx.getDate());
		
		InputStream in = null;
		try
		{
			in = cnx.getInputStream();
			
			return Parser.parseTemplate(in);
		}
		finally
		{
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		            // eat this, nothing to do with it
		        }
		    }
		}
	}

	/**
	 * Loads the 40-unit icon for each provider before the list is returned.
	 */
	private static ArrayList<Provider> cacheBigIcons(Context context, ArrayList<Provider> providers) {
		for (Provider provider : providers)
			getProviderIcon(context, provider.id, 40);
		return providers;
	}
	
	/**
	 * Fetches the provider list and marks a provider as filtered when the default filter contains
	 * it. contains compares through Provider.equals against the id-only entries built by
	 * getDefaultFilter.
	 */
	public static ArrayList<Provider> getProviders(Context context) throws Exception {
		ensureConfig(context);
		
		StringBuffer url = new StringBuffer(API.NEWS_SERVICE_URL + "/Flow/GetProviders?");

		addParam(url, "Version", API_VERSION);
		addParam(url, "PackageId", API.PACKAGE_ID);
		addParam(url, "RegionId", API.REGION_ID);
		
		HttpURLConnection cnx = HttpClient.doGet(url.toString());
		setCurrentTimeMillis(cnx.getDate());
		
		InputStream in = null;
		try {
			in = cnx.getInputStream();
			
			ArrayList<Provider> providers = cacheBigIcons(context, Parser.parseProviders(in));
			
			// apply default filter
			ArrayList<Provider> filter = getDefaultFilter(context);
			for (Provider provider : providers)
				provider.filter = filter.contains(provider);
	
			return providers;
		}finally
		{
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		            // eat this, nothing to do with it
		        }
		    }
		}
	}

	/**
	 * The cache key packs provider id and size, so provId 12 at size 16 gives (12 << 8) | 16 =
	 * 3088. Size is in density-independent units, so 16 on a 2.0 density screen requests 32
	 * pixels. A failed ensureConfig is ignored and the image URL is still built.
	 */
	public static Bitmap getProviderIcon(Context context, int provId, int size) {
		int key = (provId << 8) | size;
		Bitmap icon = ICONS.get(key);
		if (icon == null) {
			try {
				ensureConfig(context);
				
			}
			catch (Exception ex) {
			}

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int pixels = (int)(size * metrics.density);
			StringBuffer url = new StringBuffer(IMAGE_SERVICE_URL + "/icon.img?");
			addParam(url, "t", "provider");
			addParam(url, "id", provId);
			addParam(url, "w", pixels);
			addParam(url, "h", pixels);
			
			try {
				// Width and height of -1 make getImage fetch this URL as is, so the flags are
				// never applied here.
				icon = getImage(context, url.toString(), -1, -1, FLAG_FORCE | FLAG_UNCOMPRESS);
			}
			catch (Exception ex) {
				// On any failure the bundled default icon is used, and it is cached like a fetched
				// one, so that provider is not requested again until the next getSession.
				icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_icon);				
			}
			
			if (icon != null)
				ICONS.put(key, icon);
		}
		return icon;
	}
	
	/**
	 * Builds an image service URL that resizes the image at url. For example, FLAG_CROP |
	 * FLAG_UNCOMPRESS gives f=p and a=c. A width or height of -1 leaves that dimension out.
	 */
	public static String getImageUrl(Context context, String url, int width, int height, int flags) {
		
		try {
			ensureConfig(context);
			
		}
		catch (Exception ex) {
		}
		
		StringBuffer imageUrl = new StringBuffer(IMAGE_SERVICE_URL + "/i.img?");
		addParam(imageUrl, "u", url);
		addParam(imageUrl, "w", width);
		addParam(imageUrl, "h", height);
		addParam(imageUrl, "f", (flags & FLAG_UNCOMPRESS) != 0 ? "p" : "j");
		addParam(imageUrl, "a", (flags & FLAG_CROP) != 0 ? "c" : (flags & FLAG_FORCE) != 0 ? "f" : "a");
		
		return imageUrl.toString();
	}
	
	public static Bitmap getImage(Context context, String url, int width, int height, int flags) throws Exception {
		// When both width and height are -1, url is fetched as given; otherwise it goes through
		// the image service to be resized. A null decode becomes an exception, so callers such as
		// getProviderIcon can fall back.
		Bitmap bmp = android.ext.graphics.BitmapFactory.decodeUrl(width != -1 || height != -1 ? getImageUrl(context, url, width, height, flags) : url);
		if (bmp == null)
			throw new Exception("BitmapFactory returned null");
		return bmp;
	}
}
