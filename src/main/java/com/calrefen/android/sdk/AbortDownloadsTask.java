/*
 * Runs on a worker thread started by DownloadManager.abortDownloads. It detaches and cancels each
 * tracked download, then drops both tracking collections so new downloads start a fresh registry.
 */
package com.calrefen.android.sdk;

final class AbortDownloadsTask implements Runnable {
  
  private DownloadManager manager;
  
  AbortDownloadsTask(DownloadManager manager) {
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
        // The handler is cleared before cancel so a cancelled download reports to no one; null
        // slots left by removeDownload are skipped above.
        download.handler = null;
        download.cancel();
      }
      
      manager.downloadsByUrl = null;
      manager.downloadOrder = null;
      
    } catch (Exception e) {}
    
  }
  
};
