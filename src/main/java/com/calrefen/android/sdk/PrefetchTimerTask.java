package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * Requests the prefetch playlist again. It runs on the Timer's thread and hands the request to
 * the UI thread, which owns the controller's state.
 */
final class PrefetchTimerTask extends TimerTask {

  private PrefetchController controller;
  private Handler uiHandler = new Handler(Looper.getMainLooper());

  PrefetchTimerTask(PrefetchController controller) {
    this.controller = controller;
  }

  @Override
  public final void run() {
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        // A cancelled timer no longer refreshes.
        if (controller.callbackTimer != null)
          controller.requestPlaylist(controller.currentBlockType);
      }
    });
  }

}
