package com.calrefen.android.sdk;

/**
 * The Class DownloadRequest.
 */
final class DownloadRequest {

    /** The download type. */
    DownloadType downloadType;

    /** The ad block type. */
    YuMeAdBlockType adBlockType;

    /**
     * Instantiates a new download request.
     */
    DownloadRequest() {
        // NONE by default, on which DownloadTask.run() returns without any request.
        downloadType = DownloadType.YUME_DOWNLOADTYPE_NONE;
        adBlockType = YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE;
    }
}
