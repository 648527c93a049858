/*
 * Logs the outcome of filled-tracker hits sent by DownloadManager.hitFilledTracker: what 1 means
 * failure and 2 success, and no other state changes.
 */
package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Message;

final class FilledTrackerHandler extends Handler {
  
  private DownloadManager manager;
  
  FilledTrackerHandler(DownloadManager manager) {
    super();
    this.manager = manager;
  }
  
  @Override
  public final void handleMessage(Message msg) {
    
    switch (msg.what) {
    case 1: // download failed
      manager.logger.error("Error Hitting Filled Tracker.");
      break;
    case 2: // download succeeded
      manager.logger.info("Filled Tracker Hit Successfully.");
      break;
    }
    
  }
  
};
