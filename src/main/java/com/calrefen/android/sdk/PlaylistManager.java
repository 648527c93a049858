package com.calrefen.android.sdk;

/**
 * Fetches a playlist when an ad is to be shown and nothing was prefetched for its block.
 */
final class PlaylistManager {

  private DownloadManager manager;

  Logger logger = Logger.getInstance();
  PlaylistItem currentItem;
  PlaylistListener listener;
  ResponseCache playlistParser;
  UrlSelector urlSelector;
  SlateOverlay slateOverlay;
  AdPlayer player;
  Customizer customizer = new Customizer();
  AdEventNotifier adCallbacks;

  PlaylistManager(DownloadManager manager) {
    this.manager = manager;
  }

  final void requestPlaylist(String url, int timeout, YuMeAdBlockType block) {
    DownloadTask download = manager.createRequest(url, manager.playlistHandler, timeout,
      block, DownloadType.YUME_DOWNLOADTYPE_PLAYLIST);
    logger.info("Requesting Playlist: " + url);
    manager.addCommonDownload(download);
    download.enqueue();
  }

}
