package com.calrefen.android.sdk;

/**
 * The ad being shown.
 */
final class AdSession {

  PlaylistItem currentAd;

}
