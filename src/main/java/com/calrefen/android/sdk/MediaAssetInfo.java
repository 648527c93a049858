package com.calrefen.android.sdk;

/**
 * Media Asset information class.
 */

final class MediaAssetInfo extends BaseInfo {

    /**
     * The Id of this asset.
     */
    String id;

    /**
     * The mime type.
     */
    String mimeType;

    /**
     * The title.
     */
    String title;

    /**
     * The url.
     */
    String url;

}
