/*
 * Receives results of generic tracker hits from DownloadManager.hitTracker and logs only failures
 * (what 1); success messages are ignored.
 */
package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Message;

final class TrackerErrorHandler extends Handler {
  
  private DownloadManager manager;
  
  TrackerErrorHandler(DownloadManager manager) {
    super();
    this.manager = manager;
  }
  
  @Override
  public final void handleMessage(Message msg) {
    
    switch (msg.what) {
    case 1: // download failed
      manager.logger.error("Error Hitting Tracker.");
      break;
    }
    
  }
  
};
