package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * Handles an asset download: once the file is cached, the block's item plays from the cache.
 */
final class AssetHandler extends Handler {
  
  private DownloadManager manager;
  
  AssetHandler(DownloadManager manager) {
    super();
    this.manager = manager;
  }
  
  @Override
  public final void handleMessage(Message msg) {
    
    // The started status carries no task.
    if (msg.obj == null || msg.what == 0)
      return;
    
    DownloadTask download = (DownloadTask)msg.obj;
    
    manager.removeDownload(download);
    
    PrefetchController prefetchController = manager.prefetchController;
    YuMeAdBlockType adBlockType = download.request.adBlockType;
    Playlist playlist = prefetchController.playlistFor(adBlockType);
    
    if (msg.what == 2) {
      
      manager.logger.info("Asset Downloaded: " + download.url);
      
      if (playlist != null && playlist.item != null && playlist.item.mediaAsset != null &&
          download.url.equals(playlist.item.mediaAsset.url)) {
        playlist.item.needsDownload = false;
        playlist.item.mPrefetched = true;
        prefetchController.updateBlock(adBlockType, true);
        // Only an ad being shown has an event sink to tell.
        YuMeAPIInterfaceImpl api = YuMeAPIInterfaceImpl.instance;
        if (api != null && api.notifier.activity != null)
          api.notifier.onAdPresent();
      }
      
    } else {
      
      manager.logger.error("Asset Download Failed: " + download.url);
      
      manager.abortDownloads(true);
      
    }
    
    prefetchController.markReady(adBlockType);
    prefetchController.finishRequest();
    
  }
  
};
