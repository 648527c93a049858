/*
 * Handles the result of a prefetch playlist request for one ad block. Every path removes the task
 * from the common registry and records the block type. A failure marks the block ready only when
 * the server answered or auto prefetch is off, then finishes the request. A success parses the
 * body through the playlist cache and stores the result as the only playlist of its block. If the
 * playlist has no item, the block is marked ready and a repeating callback timer starts; otherwise
 * the first item is validated and its media is fetched, directly or through the cached prefetch
 * path.
 */
package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

final class PrefetchPlaylistHandler extends Handler {
  
  private DownloadManager manager;
  
  PrefetchPlaylistHandler(DownloadManager manager) {
    super();
    this.manager = manager;
  }
  
  @Override
  public final void handleMessage(Message msg) {
    
    switch (msg.what) {
    case 1: // download failed
      DownloadTask failed = (DownloadTask)msg.obj;
      
      manager.removeCommonDownload(failed);
      
      DownloadRequest failedRequest = failed.request;
      
      int responseCode = failed.statusCode;
      
      if (responseCode > 0) {
        manager.logger.error("Received a \"" + responseCode + " " +
            failed.reasonPhrase + "\" Response for a PF Playlist Request.");
      } else {
        manager.logger.error("PF Playlist Request Timed out.");
      }
      
      PrefetchController prefetchController = manager.prefetchController;
      
      YuMeAdBlockType failedBlockType = failedRequest.adBlockType;
      
      // A server response marks the block ready; a timeout only does
      // when auto prefetch is disabled
      if (responseCode > 0) {
        // A 503 marks the block ready; a timeout with auto prefetch on leaves it unmarked.
        prefetchController.markReady(failedBlockType);
      } else {
        if (!prefetchController.adParams.bEnableAutoPrefetch)
          prefetchController.markReady(failedBlockType);
      }
      
      prefetchController.currentBlockType = failedBlockType;
      
      prefetchController.finishRequest();
      break;
      
    case 2: // download succeeded
      manager.logger.info("PF Playlist Fetched.");
      DownloadTask fetched = (DownloadTask)msg.obj;
      
      manager.removeCommonDownload(fetched);
      
      // Drop expired cache entries
      manager.responseCache.clearExpired(new Date());
      
      // The response body is carried in responseText.
      String playlistData = fetched.responseText;
      
      DownloadRequest request = fetched.request;
      
      prefetchController = manager.prefetchController;
      
      YuMeAdBlockType adBlockType = request.adBlockType;
      
      Playlist fetchedContentPlaylist =
        prefetchController.playlistCache.getPlaylist(playlistData);
      
      prefetchController.currentPlaylist = fetchedContentPlaylist;
      prefetchController.currentBlockType = adBlockType;
      // Cleared before any early exit, so it is false on every success path.
      prefetchController.fetchingPlaylists = false;
      
      if (fetchedContentPlaylist == null) {
        // No playlist: mark the block ready
        prefetchController.markReady(adBlockType);
        prefetchController.finishRequest();
        break;
      }
      
      // Playlist received: cancel the timers
      prefetchController.cancelTimers();
      prefetchController.resetPlaylist();
      
      fetchedContentPlaylist.setPrefetchState(PrefetchState.YUME_PFPLAYLISTSTATE_PLAYLISTREADY);
      
      // Each block gets a new single-element list that replaces any earlier playlists; a NONE
      // block returns without marking ready or finishing the request.
      switch(adBlockType) {
        case YUME_ADBLOCKTYPE_PREROLL:
          prefetchController.prerollPlaylists = new ArrayList<Playlist>();
          prefetchController.prerollPlaylists.add(fetchedContentPlaylist);
          break;
        case YUME_ADBLOCKTYPE_MIDROLL:
          prefetchController.midrollPlaylists = new ArrayList<Playlist>();
          prefetchController.midrollPlaylists.add(fetchedContentPlaylist);
          break;
        case YUME_ADBLOCKTYPE_POSTROLL:
          prefetchController.postrollPlaylists = new ArrayList<Playlist>();
          prefetchController.postrollPlaylists.add(fetchedContentPlaylist);
              break;
        case YUME_ADBLOCKTYPE_NONE:
        default:
          return;
      }
      
      PlaylistItem firstItem = fetchedContentPlaylist.item;
      
      if (firstItem == null) {
        // No item: mark the block ready and start the callback timer
        
        prefetchController.markReady(adBlockType);
        
        // refreshInterval is in seconds: 30 gives a 30000 ms first delay and a 30000 ms period. A
        // timer is created only if none exists yet, and finishRequest is not called on this path.
        int prefetchCallbackInterval =
          fetchedContentPlaylist.refreshInterval;
        
        if (prefetchController.adParams.bEnableAutoPrefetch) {
          
          if (prefetchController.callbackTimer == null) {
            
            prefetchController.logger.info("Starting Prefetch Request Callback Timer: Interval (secs): " + prefetchCallbackInterval);
            
            int delay = prefetchCallbackInterval * 1000;
            
            prefetchController.callbackTimer = new Timer();
            prefetchController.callbackTimer.schedule(new PrefetchTimerTask(prefetchController), delay, delay);
          }
          
        }
        
        break;
      }

      // An item that fails validation is treated like a missing playlist: the block is marked
      // ready and the request finished.
      if (!prefetchController.urlSelector.validate(firstItem, true)) {
        prefetchController.markReady(adBlockType);
        prefetchController.finishRequest();
        break;
      }
      
      firstItem.needsDownload = true;
      
      prefetchController.updateBlock(adBlockType, false);
      
      // With caching off, a non-prefetched item's playlist is requested through the built url, and
      // the media url is fetched in both cases; with caching on, the block-type overload of
      // prefetchPlaylist is used instead.
      if (!prefetchController.adParams.bEnableCaching) {
        // Caching disabled
        
        if (!firstItem.mPrefetched) {
          String fullPlaylistURL = firstItem.sourceUrl;
          String playlistURL =
            prefetchController.urlSelector.buildUrl(fullPlaylistURL);
          prefetchController.prefetchPlaylist(fetchedContentPlaylist,
            playlistURL, null);
        }
        
        // Fetch the content
        
        String videoURL = firstItem.mediaAsset.url;
        
        prefetchController.fetchUrl(videoURL);
      } else {
        prefetchController.prefetchPlaylist(fetchedContentPlaylist, adBlockType);
      }
      
      break;
      
    }
    
  }
  
};
