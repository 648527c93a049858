/*
 * Creates and tracks HTTP downloads for the ad engine. createRequest builds a DownloadTask bound
 * to one shared thread-safe HttpClient, the asset cache and a result Handler, and the caller then
 * enqueues it. There are two registries, one for regular downloads and one for common downloads
 * such as playlist requests. Each keeps a url-to-task map plus a url list in insertion order;
 * removal blanks the list slot instead of shrinking it, and the walking tasks skip null slots.
 * Aborting, pausing and re-queuing run as Runnables that walk these registries, and each Handler
 * receives a task's result as a message.
 */
package com.calrefen.android.sdk;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

final class DownloadManager {
  
  // Image overlay download timeout (in seconds)
  private int imageTimeout = 4;
  
  // Timeout (in seconds) for tracker requests
  int requestTimeout;
  
  // Members
  
  Logger logger = Logger.getInstance();
  HttpClient httpClient;
  /**
   * Created lazily by addDownload and reset to null by the abort task. Volatile makes the abort
   * thread's reset visible to other threads.
   */
  volatile HashMap<String,DownloadTask> downloadsByUrl = null;
  volatile ArrayList<String> downloadOrder = null;
  volatile HashMap<String,DownloadTask> commonDownloadsByUrl = null;
  volatile ArrayList<String> commonDownloadOrder = null;
  String currentUrl = null;
  SlateOverlay currentSlate;
  String adCatalogUrl = null;
  DownloadCache assetCache;
  HttpContext httpContext = null;
  ResponseCache responseCache = null;
  
  // Submanagers
  
  PlaylistManager playlistManager;
  PrefetchController prefetchController;
  ImageOverlayManager imageOverlayManager;
  SlateManager slateManager;

  // Download handlers
  
  Handler playlistHandler = new PlaylistHandler(this);
  
  Handler prefetchPlaylistHandler = new PrefetchPlaylistHandler(this);
  
  private Handler trackerErrorHandler = new TrackerErrorHandler(this);
  
  private Handler filledTrackerHandler = new FilledTrackerHandler(this);
  
  private Handler unfilledTrackerHandler = new UnfilledTrackerHandler(this);
  
  private Handler imageHandler = new ImageOverlayHandler(this);
  
  Handler assetHandler = new AssetHandler(this);

  // Handler for HEAD requests
  
  Handler headHandler = new HeadHandler(this);

  // abort common in progress downloads
  
  private Runnable abortCommonDownloadsTask =
    new AbortCommonDownloadsTask(this);
    
  // abort in progress downloads
  
  private Runnable abortDownloadsTask =
    new AbortDownloadsTask(this);
    
  // Stop running HEAD / ASSET downloads
  
  Runnable pendingDownloadsTask =
    new PendingDownloadsTask(this);
    
  // Re-queue stopped HEAD / ASSET downloads
  
  Runnable requeueDownloadsTask =
    new RequeueDownloadsTask(this);
  
  // Constructor
  
  public DownloadManager() {

    // HTTP/1.1 with ISO-8859-1 as the default content charset and Expect: 100-continue enabled for
    // requests that send a body.
    BasicHttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
    HttpProtocolParams.setUseExpectContinue(params, true);

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    // Plain sockets on port 80 and TLS on 443, with strict hostname verification of the server
    // certificate.
    schemeRegistry.register(new Scheme("http", 
        PlainSocketFactory.getSocketFactory(), 80));

    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
    sslSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
    
    // A thread-safe connection manager lets the single client serve downloads running on several
    // threads at once.
    ThreadSafeClientConnManager cm =
      new ThreadSafeClientConnManager(params, schemeRegistry);

    httpClient = new DefaultHttpClient(cm, params);
    
  }
   
  // Get a HttpClient download request object with important attributes set.
  
  final DownloadTask createRequest(String url, Handler handler, int timeout,
      YuMeAdBlockType adBlockType, DownloadType downloadType) {
    
    DownloadTask download = new DownloadTask(url);
    download.handler = handler;
    download.httpClient = this.httpClient;
    download.cache = assetCache;
    // Timeout is in seconds and is stored on the task unchanged.
    download.timeoutSeconds = timeout;
    
    DownloadRequest request = new DownloadRequest();
    
    // A NONE block type leaves the request's block type at its default, which is how trackers and
    // images are sent.
    if (adBlockType != YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE)
      request.adBlockType = adBlockType;
      
    request.downloadType = downloadType;
    
    download.request = request;
        
    return download;
    
  }
  
  // Abort Common In Progress Downloads
  
  public final synchronized void abortCommonDownloads() {
    
    // Nothing to abort until addCommonDownload has created both collections.
    if (commonDownloadsByUrl == null ||
        commonDownloadOrder == null)
      return;
    
    logger.info("Aborting Common Downloads...");
    
    Thread t = new Thread(abortCommonDownloadsTask);
    t.start();
        
  }
  
  // Static utility functions
  
  static boolean hasEntry(HashMap<String,DownloadTask> downloads, String url) {
    
    // A null map reads as empty, and a url mapped to null reads as absent.
    if (downloads == null)
      return false;
    
    return downloads.get(url) != null;
    
  }
  
  // Methods to add and remove downloads

  final void addDownload(DownloadTask download) {
    
    String url = download.url;

    // Appending without a check keeps duplicates: adding A, B, A gives order [A, B, A] and one map
    // entry for A that holds the second task.
    if (downloadsByUrl == null)
      downloadsByUrl = new HashMap<String,DownloadTask>();

    downloadsByUrl.put(url, download);

    if (downloadOrder == null)
      downloadOrder = new ArrayList<String>();

    downloadOrder.add(url);

  }
  
  // Image Overlay Download Request
  
  public final void requestImage(String url) {
    
    // Fetches a bitmap through imageHandler. imageTimeout (4) is passed as the timeout.
    DownloadTask download =
      createRequest(url, imageHandler, imageTimeout,
        YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE, DownloadType.YUME_DOWNLOADTYPE_BITMAP);
    
    // No retries, so a failed image is reported at once.
    download.maxRetries = 0;
    download.enqueue();
    
  }
  
  // Tracker Hits
  
  public final void hitFilledTracker(String beaconUrl, String catalogUrl) {
        
    String url = beaconUrl;
    
    // The catalog is appended as it is, with no encoding, and expects the beacon to already carry
    // a query string: a beacon ending in ?x=1 with catalog c becomes ...?x=1&ad_catalog=c.
    if (catalogUrl != null)
      url += "&ad_catalog=" + catalogUrl;

    logger.info("Hitting Filled Tracker: " + url);
    
    DownloadTask download =
      createRequest(url, filledTrackerHandler, requestTimeout,
        YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE, DownloadType.YUME_DOWNLOADTYPE_PFTRACKER);
    
    download.enqueue();

  }
  
  /**
   * emptyTracker only changes the log wording; the URL is logged either way.
   */
  public final void hitTracker(String url, boolean emptyTracker) {
    
    if (!emptyTracker)
      logger.info("Hitting Tracker: " + url);
    else
      logger.info("Hitting Generic Empty Tracker: " + url);
    
    // Generic trackers go to trackerErrorHandler, which reports only failures, and are fetched as
    // bitmap type with no retries; filled and unfilled trackers keep the default retry count.
    DownloadTask download = 
      createRequest(url, trackerErrorHandler, requestTimeout,
        YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE, DownloadType.YUME_DOWNLOADTYPE_BITMAP);
  
    download.maxRetries = 0;
    download.enqueue();
    
  }
  
  public final void hitUnfilledTracker(String beaconUrl, String catalogUrl) {
        
    String url = beaconUrl;
    
    if (catalogUrl != null)
      url += "&ad_catalog=" + catalogUrl;

    logger.info("Hitting Unfilled Tracker: " + url);
    
    DownloadTask download =
      createRequest(url, unfilledTrackerHandler, requestTimeout,
        YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE, DownloadType.YUME_DOWNLOADTYPE_PFTRACKER);
    
    download.enqueue();
  }
  
  // Cancel all pending downloads
  
  public final synchronized void abortDownloads(boolean halt) {
    
    if (downloadsByUrl == null ||
        downloadOrder == null)
      return;
    
    // halt only selects the log message; the abort is the same either way.
    if (halt)
      logger.info("Aborting Downloads due to error in Content Length (or) Asset Download...");
    else
      logger.info("Aborting Downloads...");
    
    Thread t = new Thread(abortDownloadsTask);
    t.start();
        
  }

  final synchronized void removeDownload(DownloadTask download) {
    
    try {
      
      // Only the first matching list slot is blanked, while the map entry is removed regardless.
      // Keeping the list size fixed suits the walking tasks, which skip nulls. Any exception here
      // is swallowed.
      String url = download.url;
      
      if (downloadsByUrl != null)
        downloadsByUrl.remove(url);

      if (downloadOrder != null) {
        int index = downloadOrder.indexOf(url);
        if (index != -1)
          downloadOrder.set(index, null);
      }
      
    } catch (Exception e) {}
    
  }

  // Methods to add and remove common downloads

  final void addCommonDownload(DownloadTask download) {
    
    String url = download.url;

    if (commonDownloadsByUrl == null)
      commonDownloadsByUrl = new HashMap<String,DownloadTask>();

    commonDownloadsByUrl.put(url, download);

    if (commonDownloadOrder == null)
      commonDownloadOrder = new ArrayList<String>();

    commonDownloadOrder.add(url);

  }
  
  final synchronized void removeCommonDownload(DownloadTask download) {
    
    try {
      
      // Same blanking rule as removeDownload, applied to the common registry.
      String url = download.url;
      
      if (commonDownloadsByUrl != null)
        commonDownloadsByUrl.remove(url);
      
      if (commonDownloadOrder != null) {
        int index = commonDownloadOrder.indexOf(url);
        if (index != -1)
          commonDownloadOrder.set(index, null);
      }
      
    } catch (Exception e) {}
    
  }
  
}
