package com.calrefen.android.sdk;

import android.widget.ImageView;

/**
 * An image shown over the ad; position is e.g. "top_right".
 */
final class ImageOverlay {

  ImageView view;
  boolean loaded;
  int width;
  int height;
  String position;

}
