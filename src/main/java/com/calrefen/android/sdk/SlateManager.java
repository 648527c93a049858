package com.calrefen.android.sdk;

import android.widget.ImageView;

import java.util.TimerTask;

/**
 * Holds the slate being shown. No slate logo is shown by this app (see SlateOverlay), so
 * slateImageView and playlistCallback stay unset.
 */
final class SlateManager {

  private DownloadManager manager;

  Logger logger = Logger.getInstance();
  SlateOverlay slateOverlay;
  String slateImageUrl;
  ImageView slateImageView;
  TimerTask playlistCallback;

  SlateManager(DownloadManager manager) {
    this.manager = manager;
  }

  final void hideSlate() {
    slateOverlay = null;
    manager.currentSlate = null;
  }

}
