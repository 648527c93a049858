package com.calrefen.android.sdk;

/**
 * Outcome of a playlist request for an ad being shown.
 */
interface PlaylistListener {

  void onReady();

  void onFailed();

}
