/*
 * Stand-in for the Flurry analytics SDK, which cannot be had here: it keeps the members the app
 * calls and writes each session, page view, event and error to the Android log instead of
 * sending it to Flurry's servers.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

  private static final String TAG = "FlurryAgent";

  private static boolean s_captureUncaughtExceptions;
  private static boolean s_reportLocation;

  private FlurryAgent() {
  }

  public static void setCaptureUncaughtExceptions(boolean capture) {
    s_captureUncaughtExceptions = capture;
  }

  public static void setReportLocation(boolean report) {
    s_reportLocation = report;
  }

  public static void onStartSession(Context context, String apiKey) {
    Log.i(TAG, "start session " + apiKey + " (location " + s_reportLocation
        + ", uncaught exceptions " + s_captureUncaughtExceptions + ")");
  }

  public static void onEndSession(Context context) {
    Log.i(TAG, "end session");
  }

  public static void onPageView() {
    Log.i(TAG, "page view");
  }

  public static void onEvent(String eventId, Map<String, ?> parameters) {
    Log.i(TAG, "event " + eventId + " " + parameters);
  }

  public static void onError(String errorId, String message, String errorClass) {
    Log.i(TAG, "error " + errorId + " " + message + " " + errorClass);
  }
}
