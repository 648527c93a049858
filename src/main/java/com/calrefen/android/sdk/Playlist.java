package com.calrefen.android.sdk;

/**
 * A parsed playlist. A null item means no fill.
 */
final class Playlist {

  PlaylistItem item;
  // Seconds until the next prefetch request; always > 0.
  int refreshInterval;
  String adCatalog;
  String unfilledTrackerUrl;
  PrefetchState prefetchState = PrefetchState.YUME_PFPLAYLISTSTATE_NONE;

  final void setPrefetchState(PrefetchState state) {
    prefetchState = state;
  }

}
