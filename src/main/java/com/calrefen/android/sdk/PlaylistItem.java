package com.calrefen.android.sdk;

import java.util.ArrayList;

/**
 * One ad of a playlist.
 */
final class PlaylistItem {

  String id;
  boolean mPrefetched;
  String sourceUrl;
  String selectedUrl;
  boolean needsDownload;
  // The click-through url.
  String contentUrl;
  Customizations customizations;
  MediaAssetInfo mediaAsset;
  String filledTrackerUrl;
  String startTrackerUrl;
  String completeTrackerUrl;
  // Image overlays: position and url pairs.
  final ArrayList<String[]> overlays = new ArrayList<String[]>();

}
