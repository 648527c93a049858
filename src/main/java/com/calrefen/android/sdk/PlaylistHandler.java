/*
 * Handles the result of a playlist request for immediate play, and either way removes the task
 * from the common registry. A failure clears the current item and notifies the listener. A success
 * parses the body and validates the item. A prefetched item then goes to a new slate overlay;
 * otherwise the player is pointed at the selected video url and started, and any customizations
 * are loaded.
 */
package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Message;

import java.util.Date;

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
      
      // A status above 0 means the server answered: a 404 is logged as a 404 response, while 0 or
      // less is logged as a timeout.
      if (responseCode > 0) {
        manager.logger.error("Received a \"" + responseCode + " " +
            failed.reasonPhrase + "\" Response.");
      } else {
        manager.logger.error("Playlist Request Timed out.");
      }
      
      PlaylistManager playlistManager = manager.playlistManager;
      
      playlistManager.currentItem = null;
      
      playlistManager.listener.onFailed();
      
      break;
      
    case 2: // download succeeded
      
      manager.logger.info("Playlist Fetched.");
      
      DownloadTask fetched = (DownloadTask)msg.obj;
      
      manager.removeCommonDownload(fetched);
      
      // Drop expired cache entries
      manager.responseCache.clearExpired(new Date());
      
      // The response body is carried in responseText.
      String playlistData = fetched.responseText;
      
      playlistManager = manager.playlistManager;
      
      playlistManager.currentItem = playlistManager.playlistParser.parse(playlistData);
      
      if (playlistManager.currentItem == null) {
        playlistManager.listener.onFailed();
        break;
      }
      
      // A validation failure leaves the rejected item in currentItem, while a null parse leaves it
      // null.
      if (!playlistManager.urlSelector.validate(playlistManager.currentItem, false)) {
        playlistManager.listener.onFailed();
        break;
      }

      // select Video Url for Non-Prefetched Ad
      if (!playlistManager.currentItem.mPrefetched) {
        String sourceUrl = playlistManager.currentItem.sourceUrl;
        playlistManager.currentItem.selectedUrl = playlistManager.urlSelector.selectVideoUrl(sourceUrl);
        playlistManager.logger.info("Selected Video Url(Non-Prefetched): " + playlistManager.currentItem.selectedUrl);
      }
      
      // needsDownload is cleared here, so the onReady check below is always taken on this path.
      playlistManager.currentItem.needsDownload = false;
      
      PlaylistItem item = playlistManager.currentItem;
      
      if (item.mPrefetched) {
        
        // Create a new Slate Overlay
        playlistManager.slateOverlay = new SlateOverlay(item, false);
        
        // The overlay gets the player, customizer, listener, callbacks and url selector before
        // start is called.
        playlistManager.slateOverlay.setPlayer(playlistManager.player);
        playlistManager.slateOverlay.customizer = playlistManager.customizer;
        playlistManager.slateOverlay.listener = playlistManager.listener;
        playlistManager.slateOverlay.callbacks = playlistManager.adCallbacks;
        playlistManager.slateOverlay.urlSelector = playlistManager.urlSelector;
      
        playlistManager.slateOverlay.start();
        
      } else {
        
        String url = item.selectedUrl;
        
        if (!item.needsDownload) {
          playlistManager.listener.onReady();
        }
        
        // Both urls are set before play starts the player.
        playlistManager.player.contentUrl = item.contentUrl;

        playlistManager.player.videoUrl = url;
        playlistManager.player.play();
        
        if (item.customizations != null) {
          // Apply loaded customizations
          playlistManager.customizer.customizations = item.customizations;
          // applied is reset so the new customizations are applied afresh; assets are fetched only
          // when the customizations carry a url.
          playlistManager.customizer.applied = false;
          // Fetch custom assets
          if (item.customizations.url != null) {
            playlistManager.customizer.fetch("customizations");
          }
        }
        
      }
      
      break;
      
    }
    
  }
  
};
