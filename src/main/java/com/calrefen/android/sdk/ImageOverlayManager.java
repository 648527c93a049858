/*
 * Shows an item's overlays. show first clears earlier ones, then adds one ImageView per position
 * and url pair, places it with layout and asks the manager for its image. layout turns the
 * position text into FrameLayout gravity, pushing top-anchored views down by the offset given to
 * show. remove detaches every view and forgets the list.
 */
package com.calrefen.android.sdk;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows an item's image overlays in the parent layout. Each view is tagged with its image url,
 * which ImageOverlayHandler matches when the image arrives.
 */
final class ImageOverlayManager {

  private DownloadManager manager;
  /**
   * Kept as a field because layout reads it, not a parameter.
   */
  private int topOffset;

  Logger logger = Logger.getInstance();
  ArrayList<ImageOverlay> overlays;

  ImageOverlayManager(DownloadManager manager) {
    this.manager = manager;
  }

  final void show(PlaylistItem item, FrameLayout parent, int topOffset) {
    // Without this, overlays of the previous item would stay in the parent.
    remove();
    this.topOffset = topOffset;
    overlays = new ArrayList<ImageOverlay>();
    for (String[] spec : item.overlays) {
      ImageOverlay overlay = new ImageOverlay();
      overlay.position = spec[0];
      overlay.view = new ImageView(parent.getContext());
      overlay.view.setTag(spec[1]);
      layout(overlay.position, overlay.view, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      parent.addView(overlay.view);
      overlays.add(overlay);
      manager.requestImage(spec[1]);
    }
  }

  final void layout(String position, ImageView view, int width, int height) {
    String p = position != null ? position : "";
    // "top_right" gives TOP|RIGHT, "bottom_left" BOTTOM|LEFT, and null or ""
    // TOP|CENTER_HORIZONTAL; "bottom" is checked first.
    int gravity = (p.contains("bottom") ? Gravity.BOTTOM : Gravity.TOP) |
      (p.contains("left") ? Gravity.LEFT : p.contains("right") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
    // Only top-anchored views get the margin, such as the status and title bar height passed in.
    if ((gravity & Gravity.TOP) == Gravity.TOP)
      params.topMargin = topOffset;
    view.setLayoutParams(params);
  }

  final void remove() {
    if (overlays == null)
      return;
    for (ImageOverlay overlay : overlays) {
      // Views already detached are skipped.
      if (overlay.view.getParent() != null)
        ((ViewGroup)overlay.view.getParent()).removeView(overlay.view);
    }
    overlays = null;
  }

}
