/*
 * getPlaylist walks the XML's start tags once, building a Playlist and its first item. On success
 * it stores the playlist with an expiry of now plus its refresh interval and passes its ad catalog
 * to the manager. parse returns only that item, and clearExpired drops the stored playlist once
 * its expiry has passed.
 */
package com.calrefen.android.sdk;

import android.util.Xml;

import java.io.StringReader;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses playlist responses and keeps the last one until its refresh interval runs out.
 *
 * <pre>
 * &lt;playlist refresh_interval="s" ad_catalog="id"&gt;
 *   &lt;tracker type="unfilled" url=""/&gt;
 *   &lt;item id="" prefetched="false" source_url="" content_url=""&gt;
 *     &lt;media_asset id="" mime_type="" title="" url=""/&gt;
 *     &lt;tracker type="filled|start|complete" url=""/&gt;
 *     &lt;image_overlay position="top_right" url=""/&gt;
 *   &lt;/item&gt;
 * &lt;/playlist&gt;
 * </pre>
 */
final class ResponseCache {

  /**
   * Seconds; used when the refresh interval is missing, not a number or not positive, and by
   * PrefetchController as its retry period (60 s, 60000 ms).
   */
  static final int DEFAULT_REFRESH_INTERVAL = 60;

  private DownloadManager manager;
  Playlist playlist;
  /**
   * Epoch milliseconds; only meaningful while playlist is set.
   */
  private long expires;

  ResponseCache(DownloadManager manager) {
    this.manager = manager;
  }

  final void clearExpired(Date now) {
    // A time equal to the expiry already counts as expired.
    if (playlist != null && now.getTime() >= expires)
      playlist = null;
  }

  // The item of a playlist response, or null for no fill or a bad response.
  final PlaylistItem parse(String xml) {
    Playlist p = getPlaylist(xml);
    return p != null ? p.item : null;
  }

  // Null for an empty or unparsable body; never throws.
  final Playlist getPlaylist(String xml) {
    // Blank input returns before any parsing and leaves the stored playlist as it was.
    if (xml == null || xml.trim().length() == 0)
      return null;
    try {
      XmlPullParser xp = Xml.newPullParser();
      xp.setInput(new StringReader(xml));
      Playlist p = null;
      PlaylistItem item = null;
      for (int ev = xp.next(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
        if (ev != XmlPullParser.START_TAG)
          continue;
        String tag = xp.getName();
        if (tag.equals("playlist")) {
          p = new Playlist();
          // toInt yields 0 for a missing or non-numeric value, so "abc" becomes 0 and then 60.
          p.refreshInterval = toInt(xp.getAttributeValue(null, "refresh_interval"));
          // A zero interval would fail the refresh timer.
          if (p.refreshInterval <= 0)
            p.refreshInterval = DEFAULT_REFRESH_INTERVAL;
          p.adCatalog = xp.getAttributeValue(null, "ad_catalog");
        } else if (p == null) {
          // Any start tag before a playlist tag rejects the response without touching the stored
          // playlist.
          return null;
        } else if (tag.equals("item") && p.item == null) {
          item = p.item = new PlaylistItem();
          item.id = xp.getAttributeValue(null, "id");
          // Any value but exactly "true", including a missing one, gives false.
          item.mPrefetched = "true".equals(xp.getAttributeValue(null, "prefetched"));
          item.sourceUrl = xp.getAttributeValue(null, "source_url");
          item.contentUrl = xp.getAttributeValue(null, "content_url");
        } else if (tag.equals("media_asset") && item != null) {
          item.mediaAsset = new MediaAssetInfo();
          item.mediaAsset.id = xp.getAttributeValue(null, "id");
          item.mediaAsset.mimeType = xp.getAttributeValue(null, "mime_type");
          item.mediaAsset.title = xp.getAttributeValue(null, "title");
          item.mediaAsset.url = xp.getAttributeValue(null, "url");
        } else if (tag.equals("image_overlay") && item != null) {
          item.overlays.add(new String[] { xp.getAttributeValue(null, "position"), xp.getAttributeValue(null, "url") });
        } else if (tag.equals("tracker")) {
          String type = xp.getAttributeValue(null, "type");
          String url = xp.getAttributeValue(null, "url");
          // The unfilled tracker belongs to the playlist and is kept even before an item; other
          // tracker types seen before an item are skipped.
          if ("unfilled".equals(type))
            p.unfilledTrackerUrl = url;
          else if (item == null)
            continue;
          else if ("filled".equals(type))
            item.filledTrackerUrl = url;
          else if ("start".equals(type))
            item.startTrackerUrl = url;
          else if ("complete".equals(type))
            item.completeTrackerUrl = url;
        }
      }
      if (p != null) {
        // Only a parsed playlist replaces the stored one, e.g. an interval of 30 sets the expiry
        // to now plus 30000 ms; adCatalogUrl is overwritten even with null when ad_catalog is
        // absent.
        playlist = p;
        expires = System.currentTimeMillis() + p.refreshInterval * 1000L;
        manager.adCatalogUrl = p.adCatalog;
      }
      return p;
    } catch (Exception e) {
      // Parser and reader errors are logged and give null, keeping the previous playlist.
      manager.logger.error("Bad Playlist: " + e);
      return null;
    }
  }

  private static int toInt(String s) {
    try {
      // trim on null throws, which the catch also turns into 0.
      return Integer.parseInt(s.trim());
    } catch (Exception e) {
      return 0;
    }
  }

}
