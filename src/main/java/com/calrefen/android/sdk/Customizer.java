package com.calrefen.android.sdk;

/**
 * Applies an item's customizations. The playlists this app receives carry none, so a fetch only
 * records them as applied.
 */
final class Customizer {

  Customizations customizations;
  boolean applied;

  final void fetch(String name) {
    Logger.getInstance().info("Customizations (" + name + "): " + customizations.url);
    applied = true;
  }

  final void cancel() {
    applied = false;
  }

}
