package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The event sink of one ad display: queued events are handed to the app on the UI thread. The ad
 * itself is drawn in the app's own layout, so this is no Activity of its own.
 */
final class AdActivity {

  private final YuMeAppInterface app;
  private final Handler uiHandler = new Handler(Looper.getMainLooper());

  List<AdEventRecord> pendingEvents = new ArrayList<>();

  // Takes all queued records, so the next postEvent schedules this again.
  final Runnable eventRunnable = new Runnable() {
    @Override
    public void run() {
      List<AdEventRecord> records = drain();
      for (AdEventRecord r : records) {
        app.YuMeSDK_EventListener(r.blockType, r.event, r.reason);
        if (r.alsoEvent != null && r.alsoEvent != YuMeAdEvent.YUME_ADEVENT_NONE)
          app.YuMeSDK_EventListener(r.blockType, r.alsoEvent, r.reason);
      }
    }
  };

  AdActivity(YuMeAppInterface app) {
    this.app = app;
  }

  final synchronized List<AdEventRecord> drain() {
    List<AdEventRecord> records = pendingEvents;
    pendingEvents = new ArrayList<>();
    return records != null ? records : new ArrayList<AdEventRecord>();
  }

  final void runOnUiThread(Runnable r) {
    uiHandler.post(r);
  }

}
