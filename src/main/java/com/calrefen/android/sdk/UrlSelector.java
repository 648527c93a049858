package com.calrefen.android.sdk;

/**
 * Checks a playlist item and picks the urls to fetch.
 */
final class UrlSelector {

  // A prefetched (cached) item needs its media asset; a streamed one may use its source url.
  final boolean validate(PlaylistItem item, boolean prefetch) {
    boolean hasAsset = item.mediaAsset != null && isHttp(item.mediaAsset.url);
    return prefetch ? hasAsset : hasAsset || isHttp(item.sourceUrl);
  }

  final String selectVideoUrl(String sourceUrl) {
    return isHttp(sourceUrl) ? sourceUrl : null;
  }

  final String buildUrl(String fullUrl) {
    return fullUrl != null ? fullUrl.trim() : null;
  }

  static boolean isHttp(String url) {
    return url != null && (url.startsWith("http://") || url.startsWith("https://"));
  }

}
