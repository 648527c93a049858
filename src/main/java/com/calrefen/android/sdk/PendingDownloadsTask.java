package com.calrefen.android.sdk;

/**
 * Detaches every handler and stops HEAD and ASSET downloads still running. They are marked stopped
 * for RequeueDownloadsTask. Registries are kept.
 */
final class PendingDownloadsTask implements Runnable {
  
  private DownloadManager manager;
  
  PendingDownloadsTask(DownloadManager manager) {
    this.manager = manager;
  }
  
  @Override
  public final void run() {
    
    try {
      
      for (int i = 0;
          manager.downloadOrder != null &&
          i < manager.downloadOrder.size(); i++) {
        String url = manager.downloadOrder.get(i);
        if (url == null)
          continue;
        DownloadTask h = manager.downloadsByUrl.get(url);
        if (h == null)
          continue;
        // Cleared for every download type, not only HEAD and ASSET.
        h.handler = null;
        // stop HEAD / ASSET downloads that are still running
        if ((h.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD ||
            h.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET) &&
            !h.stopped) {
          h.stopped = true;
          h.cancelRetryTimer();
          if (h.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD)
            h.abortHead();
          else if (h.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET)
            h.abortGet();
        }
      }
      
    } catch (Exception e) {}
    
  }
  
};
