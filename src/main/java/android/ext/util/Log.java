/*
 * Wraps android.util.Log under one fixed tag and also reports errors to Flurry. The Throwable
 * variants of e skip reporting for socket errors, socket timeouts and unknown hosts, so connection
 * failures only reach the local log.
 */
package android.ext.util;

import com.flurry.android.FlurryAgent;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class Log {

  private static final String TAG = "APPY";

  private Log()
  {
  }

  private static boolean isConnectionError(Throwable e) {
    return
      e instanceof SocketException ||
      e instanceof SocketTimeoutException ||
      e instanceof UnknownHostException;
  }

  public static String getStackTraceString(Throwable e) {
    return android.util.Log.getStackTraceString(e);
  }

  /**
   * Builds text for display. Connection errors get a fixed wording; otherwise the message is used,
   * or the class name when the message is null or empty.
   */
  public static String getThrowableString(Throwable e) {
    String s = e.getMessage();

    if (isConnectionError(e))
      s = "Network connection error";
    else if (s == null || s.length() == 0)
      s = e.getClass().getName();

    return s;
  }

  public static void d(String s) {
    android.util.Log.d(TAG, s);
  }

  public static void i(String s) {
    android.util.Log.i(TAG, s);
  }

  public static void w(String s) {
    android.util.Log.w(TAG, s);
  }

  public static void w(String s, Throwable e) {
    android.util.Log.w(TAG, s, e);
  }

  public static void w(Throwable e) {
    android.util.Log.w(TAG, getStackTraceString(e));
  }

  public static void e(String s) {
    android.util.Log.e(TAG, s);

    // The string-only variant always reports, with no connection filtering.
    FlurryAgent.onError("ERROR", s, "");
  }

  public static void e(String s, Throwable e) {
    android.util.Log.e(TAG, s, e);

    if (!isConnectionError(e))
      FlurryAgent.onError("ERROR", "" + e.getMessage(), e.getClass().getName());
  }

  public static void e(Throwable e) {
    android.util.Log.e(TAG, getStackTraceString(e));

    if (!isConnectionError(e))
      FlurryAgent.onError("ERROR", "" + e.getMessage(), e.getClass().getName());
  }

}
