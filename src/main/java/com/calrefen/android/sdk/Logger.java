/*
 * Writes info and error messages to the Android log under one tag, through one lazily created
 * instance that SdkLogger extends.
 */
package com.calrefen.android.sdk;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log.
 */
class Logger {

  static final String TAG = "YuMeAndroidSDK";

  private static Logger instance;

  static synchronized Logger getInstance() {
    if (instance == null)
      instance = new Logger();
    return instance;
  }

  void info(String msg) {
    Log.i(TAG, msg);
  }

  void error(String msg) {
    Log.e(TAG, msg);
  }

}
