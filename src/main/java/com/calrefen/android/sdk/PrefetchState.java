package com.calrefen.android.sdk;

/**
 * State of a prefetched playlist.
 */
enum PrefetchState {

  YUME_PFPLAYLISTSTATE_NONE,

  YUME_PFPLAYLISTSTATE_PLAYLISTREADY

}
