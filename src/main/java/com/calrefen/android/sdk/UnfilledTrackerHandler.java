/*
 * Logs the outcome of unfilled-tracker hits sent by DownloadManager.hitUnfilledTracker: what 1
 * means failure and 2 success, and no other state changes.
 */
package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Message;

final class UnfilledTrackerHandler extends Handler {
  
  private DownloadManager manager;
  
  UnfilledTrackerHandler(DownloadManager manager) {
    super();
    this.manager = manager;
  }
  
  @Override
  public final void handleMessage(Message msg) {
    
    switch (msg.what) {
    case 1: // download failed
      manager.logger.error("Error Hitting Unfilled Tracker.");
      break;
    case 2: // download succeeded
      manager.logger.info("Unfilled Tracker Hit Successfully.");
      break;
    }
    
  }
  
};
