package com.calrefen.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.net.URLEncoder;

/**
 * The SDK: prefetches each block's ad into a cache and shows it in the app's VideoView, telling
 * the app through its YuMeAppInterface. Init, InitAd, ShowAd and the events run on the UI thread.
 */
public final class YuMeAPIInterfaceImpl implements YuMeAPIInterface, PlaylistListener {

  // The initialized instance, for the parts that get no manager
  static YuMeAPIInterfaceImpl instance;

  private YuMeAdParams adParams = new YuMeAdParams();
  private YuMeAppInterface app;
  private FrameLayout parentView;
  private AdPlayer player;
  private BroadcastReceiver networkReceiver;
  private Context receiverContext;
  // The prefetched playlist of the ad being shown, or null for one fetched on demand
  private Playlist adPlaylist;
  // The event sink of the last ad shown; its queue may still hold the ad's last events
  private AdActivity lastSink;

  DownloadManager manager;
  AdEventNotifier notifier;
  AdSession adSession = new AdSession();
  PrefetchController blockController;
  boolean adPlaying;

  public YuMeAPIInterfaceImpl() {
  }

  @Override
  public YuMeAdParams YuMeSDK_GetAdParams() {
    return adParams;
  }

  @Override
  public void YuMeSDK_Init(YuMeAdParams params, YuMeAppInterface appInterface) {
    String host = params.adServerUrl != null ? Uri.parse(params.adServerUrl).getHost() : null;
    if (!UrlSelector.isHttp(params.adServerUrl) || TextUtils.isEmpty(host))
      throw new IllegalArgumentException("Invalid Ad Server Url: " + params.adServerUrl);
    if (TextUtils.isEmpty(params.domainId))
      throw new IllegalArgumentException("Invalid Domain Id.");
    adParams = params;
    app = appInterface;
    Context context = app.getApplicationContext();
    
    // The handlers need the UI thread's Looper.
    manager = new DownloadManager();
    manager.requestTimeout = params.adTimeout;
    manager.assetCache = new DownloadCache(new File(context.getCacheDir(), "yume"), params.storageSize);
    manager.responseCache = new ResponseCache(manager);
    notifier = new AdEventNotifier(this);
    player = new AdPlayer(this, params.videoTimeout);
    
    PlaylistManager playlistManager = manager.playlistManager = new PlaylistManager(manager);
    playlistManager.listener = this;
    playlistManager.playlistParser = manager.responseCache;
    playlistManager.urlSelector = new UrlSelector();
    playlistManager.player = player;
    playlistManager.adCallbacks = notifier;
    
    blockController = manager.prefetchController = new PrefetchController(manager, params);
    blockController.playlistCache = manager.responseCache;
    blockController.urlSelector = playlistManager.urlSelector;
    
    manager.imageOverlayManager = new ImageOverlayManager(manager);
    manager.slateManager = new SlateManager(manager);
    
    // Asset downloads stop when the network goes and are queued again when it returns.
    if (params.bSupportAutoNetworkDetect) {
      networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
          boolean lost = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
          new Thread(lost ? manager.pendingDownloadsTask : manager.requeueDownloadsTask).start();
        }
      };
      IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      context.registerReceiver(networkReceiver, filter);
      receiverContext = context;
    }
    
    instance = this;
  }

  @Override
  public void YuMeSDK_InitAd(YuMeAdBlockType adBlock) {
    if (adParams.bEnableAutoPrefetch)
      blockController.requestPlaylist(adBlock);
  }

  @Override
  public void YuMeSDK_DeInit() {
    if (instance == this)
      instance = null;
    if (networkReceiver != null) {
      receiverContext.unregisterReceiver(networkReceiver);
      networkReceiver = null;
    }
    if (manager == null)
      return;
    if (player != null)
      player.stop();
    if (blockController != null)
      blockController.cancelTimers();
    // Results already on their way are dropped.
    manager.playlistHandler.removeCallbacksAndMessages(null);
    manager.prefetchPlaylistHandler.removeCallbacksAndMessages(null);
    manager.headHandler.removeCallbacksAndMessages(null);
    manager.assetHandler.removeCallbacksAndMessages(null);
    manager.abortDownloads(false);
    manager.abortCommonDownloads();
    if (notifier != null)
      notifier.activity = null;
    adPlaying = false;
  }

  @Override
  public void YuMeSDK_SetParentView(FrameLayout layout, VideoView video, MediaController controller) {
    parentView = layout;
    player.view = video;
  }

  @Override
  public void YuMeSDK_ShowAd(YuMeAdBlockType adBlock) {
    if (manager == null)
      throw new IllegalStateException("SDK not initialized.");
    if (adPlaying)
      throw new IllegalStateException("An ad is already playing.");
    // Events reach the app from here until this ad completes.
    notifier.activity = lastSink = new AdActivity(app);
    notifier.blockType = adBlock;
    adPlaying = true;
    
    PlaylistManager playlistManager = manager.playlistManager;
    adPlaylist = blockController.playlistFor(adBlock);
    if (adPlaylist == null) {
      playlistManager.requestPlaylist(blockController.playlistUrl("playlist", adBlock), adParams.adTimeout, adBlock);
      return;
    }
    notifier.blockReported = true;
    PlaylistItem item = adPlaylist.item;
    if (item == null) {
      onFailed();
      return;
    }
    playlistManager.currentItem = item;
    adSession.currentAd = item;
    SlateOverlay slate = playlistManager.slateOverlay = new SlateOverlay(item, !item.needsDownload);
    slate.setPlayer(player);
    slate.customizer = playlistManager.customizer;
    slate.listener = this;
    slate.callbacks = notifier;
    slate.urlSelector = playlistManager.urlSelector;
    slate.start();
  }

  @Override
  public void YuMeSDK_BackKeyPressed() {
    // Detached first, so no event reaches the app once it has stopped the ad, not even a
    // completion queued just before.
    if (lastSink != null)
      lastSink.drain();
    lastSink = null;
    if (manager == null || !adPlaying)
      return;
    notifier.activity = null;
    notifier.onAdCompleted();
  }

  // PlaylistListener: the ad to show is known and about to play.
  @Override
  public void onReady() {
    PlaylistItem item = manager.playlistManager.currentItem;
    if (adPlaying && item != null && item.filledTrackerUrl != null)
      manager.hitFilledTracker(item.filledTrackerUrl, catalog());
  }

  // PlaylistListener: no ad to show.
  @Override
  public void onFailed() {
    if (!adPlaying)
      return;
    Playlist playlist = adPlaylist != null ? adPlaylist : manager.responseCache.playlist;
    if (playlist != null && playlist.unfilledTrackerUrl != null)
      manager.hitUnfilledTracker(playlist.unfilledTrackerUrl, catalog());
    notifier.onAdAbsent();
  }

  private String catalog() {
    try {
      return manager.adCatalogUrl != null ? URLEncoder.encode(manager.adCatalogUrl, "UTF-8") : null;
    } catch (Exception e) {
      return null;
    }
  }

  final void onAdStarted() {
    PlaylistItem item = manager.playlistManager.currentItem;
    if (item != null) {
      if (item.startTrackerUrl != null)
        manager.hitTracker(item.startTrackerUrl, false);
      manager.imageOverlayManager.show(item, parentView, app.getStatusBarAndTitleBarHeight());
    }
    notifier.onAdPlaying();
  }

  final void onAdFinished() {
    PlaylistItem item = manager.playlistManager.currentItem;
    if (item != null && item.completeTrackerUrl != null)
      manager.hitTracker(item.completeTrackerUrl, false);
    notifier.onAdCompleted();
  }

  // Ends the ad with ADERROR alone (no ADCOMPLETED), then cleans up as a completion does.
  final void adError(String reason) {
    if (!adPlaying)
      return;
    manager.logger.error(reason);
    YuMeAdBlockType block = notifier.blockType;
    notifier.postEvent(block, YuMeAdEvent.YUME_ADEVENT_ADERROR, YuMeAdEvent.YUME_ADEVENT_NONE, reason);
    adPlaying = false;
    handleAdCompletion();
    if (notifier.blockReported)
      blockController.clearBlock(block);
    resetAdState();
    notifier.blockType = YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE;
    notifier.blockReported = false;
  }

  final void handleAdCompletion() {
    player.stop();
    manager.imageOverlayManager.remove();
    manager.slateManager.hideSlate();
    adSession.currentAd = null;
  }

  // After the block is cleared: the next ad is prefetched.
  final void resetAdState() {
    YuMeAdBlockType block = notifier.blockType;
    adPlaying = false;
    adPlaylist = null;
    notifier.activity = null;
    manager.currentSlate = null;
    manager.playlistManager.currentItem = null;
    if (adParams.bEnableAutoPrefetch && block != YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE)
      blockController.requestPlaylist(block);
  }

}
