package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Message;

import java.util.Date;

/**
 * Handles the result of a playlist fetch: what 1 is failure, what 2 is success, and msg.obj is the
 * DownloadTask.
 */
final class PlaylistHandler extends Handler {
  
  private DownloadManager manager;
  
  PlaylistHandler(DownloadManager manager) {
    super();
    this.manager = manager;
  }
  
  @Override
  public final void handleMessage(Message msg) {
    
    switch (msg.what) {
    case 1: // download failed
      
      DownloadTask failed = (DownloadTask)msg.obj;
      
      manager.removeCommonDownload(failed);
      
      int responseCode = failed.statusCode;
      
      // A positive status means the server answered. Zero or less is logged as a timeout.
      if (responseCode > 0) {
        manager.logger.error("Received a \"" + responseCode + " " +
            failed.reasonPhrase + "\" Response.");
      } else {
        manager.logger.error("Playlist Request Timed out.");
      }
      
      PlaylistManager playlist = manager.playlistManager;
      
      // The item is cleared before onFailed, so the listener never sees a stale item.
      playlist.currentItem = null;
      
      playlist.listener.onFailed();
      
      break;
      
    case 2: // download succeeded
      
      manager.logger.info("Playlist Fetched.");
      
      DownloadTask fetched = (DownloadTask)msg.obj;
      
      manager.removeCommonDownload(fetched);
      
      // Drop expired cache entries
      manager.responseCache.clearExpired(new Date());
      
      // The response body is carried in responseText.
      String playlistData = fetched.responseText;
      
      playlist = manager.playlistManager;
      
      playlist.currentItem = playlist.playlistParser.parse(playlistData);
      
      // A parse failure or a failed validation both end with onFailed and no playback.
      if (playlist.currentItem == null) {
        playlist.listener.onFailed();
        break;
      }
      
      if (!playlist.urlSelector.validate(playlist.currentItem, false)) {
        playlist.listener.onFailed();
        break;
      }

      // select Video Url for Non-Prefetched Ad
      if (!playlist.currentItem.mPrefetched) {
        String sourceUrl = playlist.currentItem.sourceUrl;
        playlist.currentItem.selectedUrl = playlist.urlSelector.selectVideoUrl(sourceUrl);
        playlist.logger.info("Selected Video Url(Non-Prefetched): " + playlist.currentItem.selectedUrl);
      }
      
      playlist.currentItem.needsDownload = false;
      
      PlaylistItem item = playlist.currentItem;
      
      // A prefetched item plays through a new SlateOverlay. Otherwise the player plays selectedUrl
      // directly.
      if (item.mPrefetched) {
        
        // Create a new Slate Overlay
        playlist.slateOverlay = new SlateOverlay(item, false);
        
        // The overlay is fully wired before start(), which may use these fields at once.
        playlist.slateOverlay.setPlayer(playlist.player);
        playlist.slateOverlay.customizer = playlist.customizer;
        playlist.slateOverlay.listener = playlist.listener;
        playlist.slateOverlay.callbacks = playlist.adCallbacks;
        playlist.slateOverlay.urlSelector = playlist.urlSelector;
      
        playlist.slateOverlay.start();
        
      } else {
        
        String url = item.selectedUrl;
        
        // needsDownload was cleared above, so onReady always fires before play().
        if (!item.needsDownload) {
          playlist.listener.onReady();
        }
        
        playlist.player.contentUrl = item.contentUrl;

        playlist.player.videoUrl = url;
        playlist.player.play();
        
        if (item.customizations != null) {
          // Apply loaded customizations
          playlist.customizer.customizations = item.customizations;
          // Resetting applied makes the newly loaded customizations get applied.
          playlist.customizer.applied = false;
          // Fetch custom assets
          if (item.customizations.url != null) {
            playlist.customizer.fetch("customizations");
          }
        }
        
      }
      
      break;
      
    }
    
  }
  
};
