package com.calrefen.android.sdk;

/**
 * Reverses PendingDownloadsTask for HEAD and ASSET downloads. Other types keep whatever handler
 * they have.
 */
final class RequeueDownloadsTask implements Runnable {
  
  private DownloadManager manager;
  
  RequeueDownloadsTask(DownloadManager manager) {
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
        // reattach the download handler
        if (h.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD)
          h.handler = manager.headHandler;
        else if (h.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET)
          h.handler = manager.assetHandler;
        // re-queue ready downloads that were stopped
        if (h.ready &&
            (h.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET ||
            h.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD)) {
          // Clearing stopped first keeps a second pass from queuing the same task again.
          if (h.stopped) {
            h.stopped = false;
            DownloadQueue.getInstance().add(h);
          }
        }
      }
      
    } catch (Exception e) {}
    
  }
  
};
