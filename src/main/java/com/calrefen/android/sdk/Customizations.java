package com.calrefen.android.sdk;

/**
 * An item's custom assets.
 */
final class Customizations {

  String url;

}
