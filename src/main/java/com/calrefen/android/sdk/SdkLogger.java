package com.calrefen.android.sdk;

/**
 * The same log under the names the download classes use.
 */
final class SdkLogger extends Logger {

  private static SdkLogger instance;

  static synchronized SdkLogger getInstance() {
    if (instance == null)
      instance = new SdkLogger();
    return instance;
  }

  void logInfo(String msg) {
    info(msg);
  }

  void logError(String msg) {
    error(msg);
  }

}
