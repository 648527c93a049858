/*
 * Resumes work paused by PendingDownloadsTask on a worker thread. HEAD and ASSET tasks get their
 * handlers back from the manager, and those that are ready and stopped are unmarked and added to
 * the shared download queue again.
 */
package com.calrefen.android.sdk;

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
        DownloadTask download = manager.downloadsByUrl.get(url);
        if (download == null)
          continue;
        // reattach the download handler
        if (download.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD)
          download.handler = manager.headHandler;
        else if (download.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET)
          download.handler = manager.assetHandler;
        // re-queue ready downloads that were stopped
        if (download.ready &&
            (download.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET ||
            download.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD)) {
          if (download.stopped) {
            download.stopped = false;
            DownloadQueue.getInstance().add(download);
          }
        }
      }
      
    } catch (Exception e) {}
    
  }
  
};
