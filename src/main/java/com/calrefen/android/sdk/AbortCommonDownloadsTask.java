package com.calrefen.android.sdk;

/**
 * AbortDownloadsTask for the common (playlist) downloads: detaches each handler before cancelling,
 * so a cancelled download posts no result, then drops both common registries.
 */
final class AbortCommonDownloadsTask implements Runnable {
  
  private DownloadManager manager;
  
  AbortCommonDownloadsTask(DownloadManager manager) {
    this.manager = manager;
  }
  
  @Override
  public final void run() {
    
    try {
      
      for (int i = 0;
          manager.commonDownloadOrder != null &&
          i < manager.commonDownloadOrder.size(); i++) {
        String url = manager.commonDownloadOrder.get(i);
        if (url == null)
          continue;
        DownloadTask download = manager.commonDownloadsByUrl.get(url);
        if (download == null)
          continue;
        download.handler = null;
        download.cancel();
      }
      
      manager.commonDownloadsByUrl = null;
      manager.commonDownloadOrder = null;
      
    } catch (Exception e) {}
    
  }
  
};
