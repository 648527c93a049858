/*
 * Handles the result of an asset's HEAD request on the handler's thread. A status of 2 with room
 * made in the cache queues a GET for the same url, block and timeout, writing through the cache's
 * tmp directory into its asset directory. Any other status, or an asset too large, aborts
 * downloads and concludes the block's prefetch.
 */
package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * Handles the HEAD request of an asset: with its length known and room in the cache, the asset
 * download starts; otherwise the block's prefetch ends.
 */
final class HeadHandler extends Handler {
  
  private DownloadManager manager;
  
  HeadHandler(DownloadManager manager) {
    super();
    this.manager = manager;
  }
  
  @Override
  public final void handleMessage(Message msg) {
    
    // The started status carries no task.
    if (msg.obj == null || msg.what == 0)
      return;
    
    DownloadTask download = (DownloadTask)msg.obj;
    
    // Done before either branch, so the HEAD task leaves the manager's registry whatever its
    // outcome.
    manager.removeDownload(download);
    
    DownloadCache cache = manager.assetCache;
    
    // makeRoom runs only when the status is 2, so a failed HEAD deletes no cached files; it is
    // false when the length exceeds the whole cache, and otherwise deletes the oldest files until
    // the asset fits.
    if (msg.what == 2 && cache.makeRoom(download.contentLength)) {
      
      manager.logger.info("Content Length: " + download.contentLength + " for " + download.url);
      
      DownloadTask asset = manager.createRequest(download.url, manager.assetHandler,
        download.timeoutSeconds, download.request.adBlockType, DownloadType.YUME_DOWNLOADTYPE_ASSET);
      asset.cacheDir = cache.tmpDir.getPath();
      asset.destinationDir = cache.assetDir.getPath();
      // The GET retries as the HEAD did; PrefetchController sets 3 retries, 2 seconds apart.
      asset.maxRetries = download.maxRetries;
      asset.retryIntervalSeconds = download.retryIntervalSeconds;
      asset.ready = true;
      
      manager.addDownload(asset);
      asset.enqueue();
      
    } else {
      
      manager.logger.error("Content Length Download Failed (or) Asset too large: " + download.url);
      
      manager.abortDownloads(true);
      
      PrefetchController prefetchController = manager.prefetchController;
      // Marking the block ready before finishRequest means no refresh timer is scheduled for it
      // when it is the current block.
      prefetchController.markReady(download.request.adBlockType);
      prefetchController.finishRequest();
      
    }
    
  }
  
};
