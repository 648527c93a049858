package com.calrefen.android.sdk;

/**
 * Selects the branch DownloadTask.run() takes. NONE returns right after the started status.
 */
enum DownloadType {

    /** Download type none. */
    YUME_DOWNLOADTYPE_NONE,

    /** Download type Ad Playlist (XML). */
    YUME_DOWNLOADTYPE_PLAYLIST,

    /** Download type Bitmap (Image). */
    YUME_DOWNLOADTYPE_BITMAP,

    /** Download type Asset. */
    YUME_DOWNLOADTYPE_ASSET,

    /** Download type Ping. */
    YUME_DOWNLOADTYPE_PFTRACKER,

    /** Download type Head. */
    YUME_DOWNLOADTYPE_HEAD

}
