/*
 * Pauses running downloads on a worker thread. It walks the regular registry and detaches every
 * task's handler. HEAD and ASSET tasks not yet stopped are also marked stopped, their retry timer
 * is cancelled and their request is aborted. RequeueDownloadsTask reverses this.
 */
package com.calrefen.android.sdk;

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
        DownloadTask download = manager.downloadsByUrl.get(url);
        if (download == null)
          continue;
        // Every download type loses its handler here, while the requeue task gives one back only
        // to HEAD and ASSET tasks.
        download.handler = null;
        // stop HEAD / ASSET downloads that are still running
        if ((download.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD ||
            download.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET) &&
            !download.stopped) {
          download.stopped = true;
          download.cancelRetryTimer();
          if (download.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD)
            download.abortHead();
          else if (download.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET)
            download.abortGet();
        }
      }
      
    } catch (Exception e) {}
    
  }
  
};
