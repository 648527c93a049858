package com.calrefen.android.sdk;

/**
 * Shows a prefetched item: from the cache when it is there, else streamed. The overlay id
 * "slate_logo_image" would show a logo first; this app's playlists carry none, so it plays at
 * once.
 */
final class SlateOverlay {

  private PlaylistItem item;
  private boolean cached;
  private AdPlayer player;

  Customizer customizer;
  PlaylistListener listener;
  AdEventNotifier callbacks;
  UrlSelector urlSelector;
  String overlayId = "";
  boolean loaded;

  SlateOverlay(PlaylistItem item, boolean cached) {
    this.item = item;
    this.cached = cached;
  }

  final void setPlayer(AdPlayer player) {
    this.player = player;
  }

  final void start() {
    DownloadManager manager = YuMeAPIInterfaceImpl.instance.manager;
    manager.currentSlate = this;
    manager.slateManager.slateOverlay = this;
    String url = item.mediaAsset != null ? item.mediaAsset.url : urlSelector.selectVideoUrl(item.sourceUrl);
    if (url == null) {
      listener.onFailed();
      return;
    }
    listener.onReady();
    player.contentUrl = item.contentUrl;
    player.videoUrl = cached && manager.assetCache.isCached(url) ? manager.assetCache.fileFor(url).getPath() : url;
    loaded = true;
    player.play();
  }

}
