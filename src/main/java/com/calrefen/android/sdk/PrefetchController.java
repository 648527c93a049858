package com.calrefen.android.sdk;

import android.os.Handler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Timer;

/**
 * Prefetches each block's playlist and caches its asset. Its state is touched on the UI thread
 * only.
 */
final class PrefetchController {

  // Asset (HEAD and GET) retries
  private static final int MAX_RETRIES = 3;
  private static final int RETRY_INTERVAL_SECONDS = 2;

  private DownloadManager manager;

  YuMeAdParams adParams;
  Logger logger = Logger.getInstance();
  ResponseCache playlistCache;
  UrlSelector urlSelector;

  YuMeAdBlockType currentBlockType = YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE;
  Playlist currentPlaylist;
  boolean fetchingPlaylists;
  ArrayList<Playlist> prerollPlaylists;
  ArrayList<Playlist> midrollPlaylists;
  ArrayList<Playlist> postrollPlaylists;
  Timer callbackTimer;

  // Blocks whose prefetch attempt has concluded
  private EnumSet<YuMeAdBlockType> readyBlocks = EnumSet.noneOf(YuMeAdBlockType.class);

  PrefetchController(DownloadManager manager, YuMeAdParams adParams) {
    this.manager = manager;
    this.adParams = adParams;
  }

  // {adServerUrl}/{path}?domain={domainId}&block={block}&{qsParams}
  final String playlistUrl(String path, YuMeAdBlockType block) {
    String url = adParams.adServerUrl.replaceFirst("/+$", "") + "/" + path;
    try {
      url += "?domain=" + URLEncoder.encode(adParams.domainId, "UTF-8");
    } catch (Exception e) {
    }
    url += "&block=" + block.name().substring("YUME_ADBLOCKTYPE_".length()).toLowerCase(Locale.US);
    if (adParams.qsParams != null && adParams.qsParams.length() > 0)
      url += "&" + adParams.qsParams.replaceFirst("^[?&]+", "");
    return url;
  }

  // Requests the prefetch playlist of a block, unless one is on its way.
  final void requestPlaylist(YuMeAdBlockType block) {
    if (fetchingPlaylists || block == YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE)
      return;
    DownloadTask download = manager.createRequest(playlistUrl("pf_playlist", block),
      manager.prefetchPlaylistHandler, adParams.adTimeout, block, DownloadType.YUME_DOWNLOADTYPE_PLAYLIST);
    currentBlockType = block;
    fetchingPlaylists = true;
    logger.info("Requesting PF Playlist: " + download.url);
    manager.addCommonDownload(download);
    download.enqueue();
  }

  final Playlist playlistFor(YuMeAdBlockType block) {
    ArrayList<Playlist> list = block == YuMeAdBlockType.YUME_ADBLOCKTYPE_PREROLL ? prerollPlaylists :
      block == YuMeAdBlockType.YUME_ADBLOCKTYPE_MIDROLL ? midrollPlaylists :
      block == YuMeAdBlockType.YUME_ADBLOCKTYPE_POSTROLL ? postrollPlaylists : null;
    return list != null && list.size() > 0 ? list.get(0) : null;
  }

  final void markReady(YuMeAdBlockType block) {
    readyBlocks.add(block);
  }

  final void updateBlock(YuMeAdBlockType block, boolean ready) {
    if (ready)
      readyBlocks.add(block);
    else
      readyBlocks.remove(block);
  }

  // A shown block's playlist is used up.
  final void clearBlock(YuMeAdBlockType block) {
    switch (block) {
      case YUME_ADBLOCKTYPE_PREROLL: prerollPlaylists = null; break;
      case YUME_ADBLOCKTYPE_MIDROLL: midrollPlaylists = null; break;
      case YUME_ADBLOCKTYPE_POSTROLL: postrollPlaylists = null; break;
      default: break;
    }
    readyBlocks.remove(block);
  }

  // Ends a request; a block left unready is tried again after the default interval.
  final void finishRequest() {
    fetchingPlaylists = false;
    if (adParams.bEnableAutoPrefetch && !readyBlocks.contains(currentBlockType) && callbackTimer == null) {
      int delay = ResponseCache.DEFAULT_REFRESH_INTERVAL * 1000;
      callbackTimer = new Timer();
      callbackTimer.schedule(new PrefetchTimerTask(this), delay, delay);
    }
  }

  final void cancelTimers() {
    if (callbackTimer != null) {
      callbackTimer.cancel();
      callbackTimer = null;
    }
  }

  final void resetPlaylist() {
    readyBlocks.remove(currentBlockType);
  }

  // Caching: the item's asset is fetched into the cache, HEAD first.
  final void prefetchPlaylist(Playlist playlist, YuMeAdBlockType block) {
    DownloadTask download = manager.createRequest(playlist.item.mediaAsset.url, manager.headHandler,
      adParams.videoTimeout, block, DownloadType.YUME_DOWNLOADTYPE_HEAD);
    download.maxRetries = MAX_RETRIES;
    download.retryIntervalSeconds = RETRY_INTERVAL_SECONDS;
    download.ready = true;
    manager.addDownload(download);
    download.enqueue();
  }

  // No caching: the item streams from the given url.
  final void prefetchPlaylist(Playlist playlist, String url, Handler handler) {
    playlist.item.selectedUrl = url;
  }

  // No caching: the asset plays from its url, so the block is ready.
  final void fetchUrl(String url) {
    logger.info("Streaming Asset: " + url);
    markReady(currentBlockType);
    finishRequest();
  }

}
