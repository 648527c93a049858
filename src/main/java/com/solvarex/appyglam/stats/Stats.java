/*
 * Reports app usage to Flurry through static calls. Each public method starts from getParams,
 * which seeds the package, region and user ids, then adds its own fields and passes the map to
 * onEvent, or to onOpenPage for screen views. The static m_currentPage links the calls: onOpenPage
 * records the page that was current as the new event's origin and then makes its own page current,
 * while onEvent tags every other event with the current page. onOpenSession sets the first current
 * page and onCloseSession clears it, while onStartActivity and onStopActivity open and close a
 * Flurry session for each activity.
 */
package com.solvarex.appyglam.stats;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.solvarex.appyglam.Config;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Link;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Provider;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.widget.Cloud3dView;

import java.util.HashMap;
import java.util.Map;

public final class Stats {

	static {
		// The static block runs once, on the first use of the class, so crash capture and the
		// location opt-out are set before any onStartSession call reaches Flurry.
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.setReportLocation(false);
	}

	private Stats() {
	}

	/*
	 * Application Lifecycle
	 */

	public static void onStartActivity(Context activity) {
		// The API key is read from the activity's Config on every start, so each session uses
		// whatever key that configuration holds.
		FlurryAgent.onStartSession(activity, Config.get(activity).FLURRY_API_KEY);
	}

	public static void onStopActivity(Context activity) {
		FlurryAgent.onEndSession(activity);
	}

	/*
	 * Common
	 */

	public static void onInstall(String referrer) {
		Map<String, Object> params = getParams();
		// A null referrer leaves the "referer" key out entirely instead of sending a null value.
		if (referrer != null) {
			params.put("referer", referrer);
		}
		onEvent("NEW_USER", params);
	}

	public static void onOpenSession(String origin, boolean premium) {
		Map<String, Object> params = getParams();
		// The "origin" key is set here, so onEvent adds no "page" key to OPEN_SESSION.
		params.put("origin", origin);
		params.put("premium", premium);
		// The origin becomes the current page, so the first page opened afterwards reports it as
		// its origin; for example, "notification" followed by onOpenHome sends VIEW_MY_FLOWS with
		// origin "notification".
		m_currentPage = origin;
		onEvent("OPEN_SESSION", params);
	}

	public static void onCloseSession() {
		Map<String, Object> params = getParams();
		// The page is cleared before the event is sent, so CLOSE_SESSION carries page = null.
		m_currentPage = null;
		onEvent("CLOSE_SESSION", params);
	}

	/**
	 * Holds the name of the last page opened; onOpenPage reads and replaces it, onEvent reads it,
	 * and the session methods set and clear it.
	 */
	private static String m_currentPage = null;

	private static Map<String, Object> getParams() {
		// A new map is built on each call, so each event's fields never leak into another event.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("package_id", API.getPackageId());
		params.put("region_id", API.getRegionId());
		params.put("user_id", API.getUserId());
		return params;
	}

	private static void onOpenPage(String id, Map<String, Object> params, String origin) {
		FlurryAgent.onPageView();
		// The previous page is stored even when it is null; because HashMap.containsKey reports
		// true for a key mapped to null, onEvent then adds no "page" key.
		params.put("origin", m_currentPage);
		// For example, after onOpenHome makes "my flows" current, onOpenAbout sends VIEW_ABOUT
		// with origin "my flows" and leaves "about" as the current page.
		m_currentPage = origin;
		onEvent(id, params);
	}

	private static void onEvent(String id, Map<String, Object> params) {
		// Page views always carry "origin", so only plain events get the "page" key with the
		// current page name.
		if (!params.containsKey("origin")) {
			params.put("page", m_currentPage);
		}
		// Each event is also written to the debug log under the tag "FlurryAgent" before it is
		// sent.
		Log.d("FlurryAgent", id + "=" + params.toString());
		FlurryAgent.onEvent(id, params);
	}

	/*
	 * Home
	 */

	public static void onOpenHome() {
		Map<String, Object> params = getParams();
		onOpenPage("VIEW_MY_FLOWS", params, "my flows");
	}

	public static void onSelectProvider(Provider p) {
		Map<String, Object> params = getParams();
		params.put("provider", p.name);
		onEvent("SELECT_SOURCE", params);
	}

	public static void onUnselectProvider(Provider p) {
		Map<String, Object> params = getParams();
		params.put("provider", p.name);
		onEvent("UNSELECT_SOURCE", params);
	}

	public static void onOpenFlow(Tag tag, int index, int viewType) {
		Map<String, Object> params = getParams();
		// viewType 0, 1 and 2 map to list, grid and gallery; any other value leaves "display_mode"
		// out.
		switch (viewType) {
		case 0:
			params.put("display_mode", "list");
			break;
		case 1:
			params.put("display_mode", "grid");
			break;
		case 2:
			params.put("display_mode", "gallery");
			break;
		}
		// -1000: headlines tag
		if (tag.id == Tag.LATEST_NEWS) {
			// The index selects the headlines filter: 0 all, 1 most rated, 2 most viewed; other
			// values add no "filter_mode".
			switch (index) {
			case 0:
				params.put("filter_mode", "all");
				break;
			case 1:
				params.put("filter_mode", "most rated");
				break;
			case 2:
				params.put("filter_mode", "most viewed");
				break;
			}
		}
		// The page event is picked by tag id. For SELECTED_NEWS, index 0 opens editorial and 1
		// opens videos, and any other index sends nothing and leaves the current page unchanged.
		// Unlisted tags send VIEW_FLOW with the tag name.
		switch (tag.id) {
		case Tag.LATEST_NEWS:
			onOpenPage("VIEW_HEADLINES", params, "headlines");
			break;
		case Tag.SELECTED_NEWS:
			switch (index) {
			case 0:
				onOpenPage("VIEW_EDITORIAL", params, "editorial");
				break;
			case 1:
				onOpenPage("VIEW_VIDEOS", params, "videos");
				break;
			}
			break;
		case Tag.VIDEOS:
			onOpenPage("VIEW_VIDEOS", params, "videos");
			break;
		case Tag.GALLERY:
			onOpenPage("VIEW_GALLERY", params, "gallery");
			break;
		case Tag.SAVED_NEWS:
			onOpenPage("VIEW_SAVED_ARTICLES", params, "saved articles");
			break;
		case Tag.SCAN:
			onOpenPage("VIEW_SCAN", params, "scan");
			break;
		default:
			params.put("tag", tag.name);
			onOpenPage("VIEW_FLOW", params, "flow view");
			break;
		}
	}

	public static void onAddFavorite(Tag tag) {
		Map<String, Object> params = getParams();
		params.put("tag", tag.name);
		onEvent("SAVE_FLOW", params);
	}

	public static void onRemoveFavorite(Tag tag) {
		Map<String, Object> params = getParams();
		params.put("tag", tag.name);
		onEvent("REMOVE_FLOW", params);
	}

	public static void onShowTutorial() {
		Map<String, Object> params = getParams();
		onEvent("VIEW_HELP", params);
	}

	/*
	 * Flows
	 */

	public static void onOpenNews(News news) {
		Map<String, Object> params = getParams();
		params.put("provider", news.provName);
		// The id is turned into a string by concatenation, so id 42 is sent as "42".
		params.put("article_id", "" + news.id);
		// The advert id joins region and provider ids with an underscore; region 3 and provider 12
		// give "3_12".
		params.put("advert_id", API.getRegionId() + "_" + news.provId);
		onOpenPage("VIEW_ARTICLE", params, "article view");
	}

	public static void onZoomNews(News news) {
		Map<String, Object> params = getParams();
		params.put("provider", news.provName);
		params.put("article_id", "" + news.id);
		onOpenPage("ZOOM_ARTICLE", params, "zoom");
	}

	/*
	 * Video
	 */

	public static void onOpenVideo(News news) {
		Map<String, Object> params = getParams();
		params.put("provider", news.provName);
		params.put("article_id", "" + news.id);
		params.put("advert_id", API.getRegionId() + "_" + news.provId);
		onOpenPage("VIEW_VIDEO", params, "video");
	}

	/*
	 * Favorite
	 */

	public static void onSaveNews(News news) {
		Map<String, Object> params = getParams();
		params.put("provider", news.provName);
		params.put("article_id", "" + news.id);
		onEvent("SAVE_ARTICLE", params);
	}

	public static void onDeleteNews(News news) {
		Map<String, Object> params = getParams();
		params.put("provider", news.provName);
		params.put("article_id", "" + news.id);
		onEvent("REMOVE_ARTICLE", params);
	}

	/*
	 * Article
	 */

	public static void onOpenCloud(int displayMode) {
		Map<String, Object> params = getParams();
		// An unlisted displayMode leaves "display_mode" out, but the page view is still sent.
		switch (displayMode) {
		case Cloud3dView.FLAT:
			params.put("display_mode", "flat");
			break;
		case Cloud3dView.SPHERE:
			params.put("display_mode", "sphere");
			break;
		case Cloud3dView.BARREL:
			params.put("display_mode", "barrel");
			break;
		}
		onOpenPage("VIEW_RELATED_TAGS", params, "related tags");

	}

	public static void onOpenLinks() {
		Map<String, Object> params = getParams();
		onEvent("VIEW_EXTEND", params);
	}

	/**
	 * The onOpenLink overloads send different events: a tag and link give EXTEND_FLOW, a news item
	 * gives EXTEND_ARTICLE, and a link alone gives EXTEND_LINK.
	 */
	public static void onOpenLink(Tag tag, Link link) {
		Map<String, Object> params = getParams();
		params.put("tag", tag.name);
		params.put("media", link.type);
		onEvent("EXTEND_FLOW", params);
	}

	public static void onOpenLink(News news) {
		Map<String, Object> params = getParams();
		params.put("provider", news.provName);
		params.put("article_id", "" + news.id);
		onEvent("EXTEND_ARTICLE", params);
	}

	public static void onOpenLink(Link link) {
		Map<String, Object> params = getParams();
		params.put("media", link.type);
		onEvent("EXTEND_LINK", params);
	}

	public static void onDisplayLink(Link link) {
		Map<String, Object> params = getParams();
		params.put("media", link.type);
		onEvent("DISPLAY_LINK", params);
	}

	public static void onRateNews(News news, int rating) {
		Map<String, Object> params = getParams();
		params.put("provider", news.provName);
		params.put("article_id", "" + news.id);
		// rating is 1-based: rating 1 reads the mood at index 0 of the moods list and sends that
		// mood's id.
		params.put("mood", API.getMoods(null).get(rating - 1).id);
		onEvent("MOOD_ARTICLE", params);
	}

	public static void onUnrateNews(News news, int rating) {
		Map<String, Object> params = getParams();
		params.put("provider", news.provName);
		params.put("article_id", "" + news.id);
		params.put("mood", API.getMoods(null).get(rating - 1).id);
		onEvent("UNMOOD_ARTICLE", params);
	}

	public static void onShareNews(News news, String app) {
		Map<String, Object> params = getParams();
		params.put("provider", news.provName);
		params.put("article_id", "" + news.id);
		// The sharing app name is lowercased, so "Twitter" and "twitter" report the same media.
		params.put("media", app.toLowerCase());
		onEvent("SHARE_ARTICLE", params);
	}

	public static void onShareApplication(String app) {
		Map<String, Object> params = getParams();
		params.put("media", app.toLowerCase());
		onEvent("SHARE_APPLICATION", params);
	}

	/*
	 * Search
	 */

	public static void onOpenSearch(int mode) {
		Map<String, Object> params = getParams();
		// Mode 0 and any value that matches no API constant fall to "search".
		switch (mode) {
		case 0:
		default:
			params.put("content_type", "search");
			break;
		case API.FEATURED_TAGS:
			params.put("content_type", "featured");
			break;
		case API.MOST_POPULAR_TAGS:
			params.put("content_type", "most popular");
			break;
		case API.LAST_ADDED_TAGS:
			params.put("content_type", "latest added");
			break;
		}
		// The content type label also names the page, so the next page opened reports, for
		// example, "featured" as its origin.
		String page = (String) params.get("content_type");
		onOpenPage("VIEW_TAGS", params, page);
	}

	public static void onSearch(String query) {
		Map<String, Object> params = getParams();
		params.put("text", query);
		onEvent("SEARCH", params);
	}

	/*
	 * Settings
	 */

	public static void onOpenSettings(String type) {
		Map<String, Object> params = getParams();
		params.put("settings_type", type);
		// The settings type serves as both a field and the page name.
		onOpenPage("VIEW_SETTINGS", params, type);
	}

	/*
	 * Subscription
	 */

	public static void onOpenSubscription() {
		Map<String, Object> params = getParams();
		onOpenPage("VIEW_SUBSCRIPTION", params, "subscription");
	}

	public static void onSubscribe(String product, boolean renew, String status) {
		Map<String, Object> params = getParams();
		params.put("product", product);
		// The renew flag is sent as the word "renew" or "new".
		params.put("type", renew ? "renew" : "new");
		params.put("result", status);
		onEvent("SUBSCRIBE", params);
	}

	/*
	 * About
	 */

	public static void onOpenAbout() {
		Map<String, Object> params = getParams();
		onOpenPage("VIEW_ABOUT", params, "about");
	}

	public static void onOpenDialog(String dialog) {
		Map<String, Object> params = getParams();
		// The event id is built from the dialog name, so "rate" sends VIEW_RATE and makes "rate"
		// the current page.
		onOpenPage("VIEW_" + dialog.toUpperCase(), params, dialog);
	}

}
