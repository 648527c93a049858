/*
 * Drives the SDK through Robolectric the way an app's video screen would, against local servers
 * whose hit counters, media gate and last Range header show what the SDK asked for. Each test
 * starts the servers and a fresh activity holding a VideoView in a FrameLayout, then calls init,
 * showAd, stopAd or release and checks the listener's event list, the cache directories, the
 * player's shadow and the server hits. Background work is waited out by polling: await idles the
 * main looper until a condition holds, settle only lets time pass. tearDown opens any stalled
 * download and releases the SDK so one test leaves no state for the next.
 */
package com.calrefen.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import stubs.StubServers;
import stubs.YuMeAdServer;

/** The SDK as the app drives it (VideoActivity), against the stand-in video ad server. */
@RunWith(RobolectricTestRunner.class)
public class YuMeSDKTest {

  // The YuMeServerUrl the CMS hands out, and the advert's Info1/Info2
  private static final String SERVER = "http://video.adserver.example";
  /**
   * Shared with the server, so hit keys such as pf_playlist:DOMAIN match the domain init sends.
   */
  private static final String DOMAIN = YuMeAdServer.DOMAIN;
  private static final String QS = "app=news";

  private Activity activity;
  private Context context;
  private FrameLayout layout;
  private VideoView video;
  /**
   * Filled in call order by the listener; tests compare whole lists, so order and any extra event
   * both matter.
   */
  private final List<String> events = new ArrayList<>();

  private final YuMeSDK.AdListener listener = new YuMeSDK.AdListener() {
    @Override public void onPrefetchAd() { events.add("prefetch"); }
    @Override public void onFailedToPrefetchAd() { events.add("absent"); }
    @Override public void onStartAd() { events.add("start"); }
    @Override public void onCompleteAd() { events.add("complete"); }
    @Override public void onError() { events.add("error"); }
  };

  @Before
  public void setUp() throws Exception {
    StubServers.start();
    YuMeAdServer.reset();
    // setup() takes the activity through create, start and resume, so it can take a content view
    // and orientation requests.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // As VideoActivity does
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    context = activity.getApplicationContext();
    layout = new FrameLayout(activity);
    activity.setContentView(layout);
    video = new VideoView(activity);
    layout.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
  }

  @After
  public void tearDown() throws Exception {
    // A test that stalled a download leaves its gate closed; opening it frees the blocked server
    // thread before the SDK is released.
    openGate();
    YuMeSDK.release();
    // Starts the servers again for a test that stopped them.
    StubServers.start();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Polls up to 400 times, 20 ms apart, about 8 s, idling the main looper each round so posted
   * callbacks run; the last assertTrue fails the test if the condition never held.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      idle();
      Thread.sleep(20);
    }
    assertTrue(done.getAsBoolean());
  }

  // Lets queued results arrive when there is nothing to wait for.
  private static void settle() throws InterruptedException {
    // 25 rounds of 20 ms, about half a second, with no condition to end early.
    for (int i = 0; i < 25; i++) {
      idle();
      Thread.sleep(20);
    }
  }

  private static boolean logged(String prefix) {
    // Matches lines logged under the SDK's tag by prefix; tests use these messages as markers for
    // background steps.
    return ShadowLog.getLogsForTag("YuMeAndroidSDK").stream().anyMatch(l -> l.msg.startsWith(prefix));
  }

  private File dir(String name) {
    return new File(context.getCacheDir(), "yume/" + name);
  }

  private boolean cached() {
    File[] files = dir("assets").listFiles();
    // Exactly one file in assets means the asset is complete; no directory or no file counts as
    // not cached.
    return files != null && files.length == 1;
  }

  private long partial() {
    File[] files = dir("tmp").listFiles();
    // Size of the single partial download in tmp, or -1 when there is none or more than one.
    return files != null && files.length == 1 ? files[0].length() : -1;
  }

  private void openGate() {
    // Read once into a local so the null check and countDown act on the same latch.
    CountDownLatch gate = YuMeAdServer.mediaGate;
    if (gate != null)
      gate.countDown();
  }

  private void initAndCache() throws Exception {
    // The log line marks the asset as fully written to the cache.
    assertTrue(YuMeSDK.init(context, SERVER, DOMAIN, QS));
    await(() -> logged("Asset Downloaded"));
  }

  private boolean showAd() {
    return YuMeSDK.showAd(activity, layout, video, listener);
  }

  private ImageView overlay() {
    // The first ImageView child is taken as the ad's overlay; null once the SDK has removed it.
    for (int i = 0; i < layout.getChildCount(); i++)
      if (layout.getChildAt(i) instanceof ImageView)
        return (ImageView) layout.getChildAt(i);
    return null;
  }

  @Test
  public void initPrefetchesThePlaylistAndCachesTheAsset() throws Exception {
    // Sent chunked, with no Content-Length
    YuMeAdServer.chunkedMedia = true;
    initAndCache();
    // The length comes from the HEAD answer, so the chunked GET still caches the whole file, byte
    // for byte.
    assertEquals(1, YuMeAdServer.hits("pf_playlist:" + DOMAIN));
    assertEquals(1, YuMeAdServer.hits("HEAD media"));
    assertArrayEquals(YuMeAdServer.media(), Files.readAllBytes(dir("assets").listFiles()[0].toPath()));
  }

  @Test
  public void showAdPlaysTheCachedAssetWithItsOverlayThenTheListenerSeesStartAndComplete() throws Exception {
    initAndCache();
    // Kept to check that the SDK gives the VideoView back its own layout params after the ad.
    ViewGroup.LayoutParams original = video.getLayoutParams();
    assertTrue(showAd());
    idle();
    ShadowVideoView player = shadowOf(video);
    // With a cached asset the player gets the file path, not a URL.
    assertEquals(dir("assets").listFiles()[0].getPath(), player.getVideoPath());
    // Robolectric does not play media, so the test fires the prepared and completion callbacks
    // itself.
    player.getOnPreparedListener().onPrepared(null);
    idle();
    assertEquals(List.of("start"), events);
    // The overlay image arrives in the background; its tag holds the URL it came from.
    await(() -> overlay() != null && overlay().getDrawable() != null);
    assertEquals(SERVER + "/img/logo.png", overlay().getTag());

    player.getOnCompletionListener().onCompletion(null);
    idle();
    assertEquals(List.of("start", "complete"), events);
    // Completion removes the overlay and restores the original layout params.
    assertNull(overlay());
    assertEquals(original, video.getLayoutParams());
    // The used ad is replaced by the next prefetch.
    await(() -> YuMeAdServer.hits("pf_playlist:" + DOMAIN) == 2);
  }

  @Test
  public void trackersAreHitForAnAdFetchedWhenShown() throws Exception {
    assertTrue(YuMeSDK.init(context, SERVER, DOMAIN, QS));
    // Shown before the prefetch result is handled: the playlist is fetched now and the ad streams.
    assertTrue(showAd());
    // No asset is cached yet, so the video is set by URI and streams from the server.
    await(() -> shadowOf(video).getVideoURIString() != null);
    assertEquals(SERVER + "/media/ad1.mp4", shadowOf(video).getVideoURIString());
    // Fetched on demand under the playlist key, apart from the pf_playlist prefetch key.
    assertEquals(1, YuMeAdServer.hits("playlist:" + DOMAIN));
    shadowOf(video).getOnPreparedListener().onPrepared(null);
    shadowOf(video).getOnCompletionListener().onCompletion(null);
    // Trackers are hit from background requests; after waiting for complete, each other tracker is
    // checked as hit once and unfilled never.
    await(() -> YuMeAdServer.hits("track:complete") == 1);
    assertEquals(1, YuMeAdServer.hits("track:filled"));
    assertEquals(1, YuMeAdServer.hits("catalog:cat-1"));
    assertEquals(1, YuMeAdServer.hits("track:start"));
    assertEquals(0, YuMeAdServer.hits("track:unfilled"));
    idle();
    assertEquals(List.of("start", "complete"), events);
  }

  @Test
  public void noFillEndsInTheAppsCompletionSoTheContentPlays() throws Exception {
    // The server has no ad for this domain.
    assertTrue(YuMeSDK.init(context, SERVER, "unknown-domain", QS));
    // Waits for this log line so the prefetch has run before showAd.
    await(() -> logged("Starting Prefetch Request Callback Timer"));
    ViewGroup.LayoutParams original = video.getLayoutParams();
    assertTrue(showAd());
    idle();
    // With no ad, showAd reports absent then complete, so an app that starts its content on
    // completion still plays it; the video never gets a path.
    assertEquals(List.of("absent", "complete"), events);
    assertEquals(original, video.getLayoutParams());
    assertNull(shadowOf(video).getVideoPath());
    await(() -> YuMeAdServer.hits("track:unfilled") == 1);
    // The failed prefetch is not followed by an on-demand playlist request, only by the unfilled
    // tracker.
    assertEquals(0, YuMeAdServer.hits("playlist:unknown-domain"));
  }

  @Test
  public void stopAdEndsTheAdAndNoLaterEventReachesTheApp() throws Exception {
    initAndCache();
    ViewGroup.LayoutParams original = video.getLayoutParams();
    assertTrue(showAd());
    idle();
    shadowOf(video).getOnPreparedListener().onPrepared(null);
    // ADPLAYING is queued, not yet delivered, when the app leaves.
    YuMeSDK.stopAd();
    idle();
    // Nothing reaches the listener after stopAd, not even the start already queued.
    assertEquals(List.of(), events);
    // The SDK detaches its completion listener and leaves the player stopped.
    assertNull(shadowOf(video).getOnCompletionListener());
    assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    assertEquals(original, video.getLayoutParams());
  }

  @Test
  public void stopAdRightAfterTheAdCompletedDropsTheQueuedCompletion() throws Exception {
    initAndCache();
    assertTrue(showAd());
    idle();
    shadowOf(video).getOnPreparedListener().onPrepared(null);
    idle();
    shadowOf(video).getOnCompletionListener().onCompletion(null);
    // Called while the completion is still queued; only start, delivered by the earlier idle,
    // reaches the listener.
    YuMeSDK.stopAd();
    idle();
    assertEquals(List.of("start"), events);
  }

  @Test
  public void aPlaybackErrorEndsInOnErrorAlone() throws Exception {
    initAndCache();
    // The app's own orientation before the ad, which must come back after the error.
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    assertTrue(showAd());
    idle();
    // An ad that turns the screen
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // onError returns true, meaning the SDK handled the error; the listener then sees error with
    // no complete.
    assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, 0));
    idle();
    assertEquals(List.of("error"), events);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
  }

  @Test
  public void anAssetWithoutContentLengthEndsItsPrefetch() throws Exception {
    // HEAD answers with no length, and the SDK then never sends a media GET.
    YuMeAdServer.headWithoutLength = true;
    assertTrue(YuMeSDK.init(context, SERVER, DOMAIN, QS));
    await(() -> logged("Content Length Download Failed"));
    assertEquals(0, YuMeAdServer.hits("GET media"));
  }

  // A media download stalled half-way, then the SDK released.
  private void stallAndRelease() throws Exception {
    // The closed gate holds the media answer after half the bytes, leaving a partial file in tmp.
    YuMeAdServer.mediaGate = new CountDownLatch(1);
    assertTrue(YuMeSDK.init(context, SERVER, DOMAIN, QS));
    await(() -> partial() == YuMeAdServer.media().length / 2);
    YuMeSDK.release();
    settle();
  }

  @Test
  public void anInterruptedDownloadResumesWithRange() throws Exception {
    stallAndRelease();
    // The server thread is freed only after release; the partial file must stay at half and no
    // asset appear.
    openGate();
    settle();
    assertFalse("release aborts the download", cached());
    assertEquals(YuMeAdServer.media().length / 2, partial());
    // No gate this time, so the resumed download completes.
    YuMeAdServer.mediaGate = null;
    initAndCache();
    // The Range starts at the bytes already on disk: 1000 bytes of media with 500 saved gives
    // bytes=500-.
    assertEquals("bytes=" + YuMeAdServer.media().length / 2 + "-", YuMeAdServer.lastRange);
    assertArrayEquals(YuMeAdServer.media(), Files.readAllBytes(dir("assets").listFiles()[0].toPath()));
  }

  @Test
  public void aNetworkLossStopsTheDownloadAndItsReturnResumesIt() throws Exception {
    YuMeAdServer.mediaGate = new CountDownLatch(1);
    assertTrue(YuMeSDK.init(context, SERVER, DOMAIN, QS));
    await(() -> partial() == YuMeAdServer.media().length / 2);
    Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    // A copy of the intent with EXTRA_NO_CONNECTIVITY true reports the network lost; the plain
    // intent sent later reports it back.
    context.sendBroadcast(new Intent(change).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    settle();
    openGate();
    settle();
    assertFalse(cached());

    context.sendBroadcast(change);
    await(() -> logged("Asset Downloaded"));
    assertEquals("bytes=" + YuMeAdServer.media().length / 2 + "-", YuMeAdServer.lastRange);
    assertArrayEquals(YuMeAdServer.media(), Files.readAllBytes(dir("assets").listFiles()[0].toPath()));
  }

  @Test
  public void aServerDownEndsInTheAppsCompletion() throws Exception {
    // With the servers stopped every request fails, yet showAd still ends in absent then complete
    // and nothing is cached.
    StubServers.stop();
    assertTrue(YuMeSDK.init(context, SERVER, DOMAIN, QS));
    settle();
    assertTrue(showAd());
    await(() -> events.size() == 2);
    assertEquals(List.of("absent", "complete"), events);
    assertFalse(cached());
  }

  @Test
  public void initRejectsAnUnsetServerAndKeepsOrRebuildsOnReinit() throws Exception {
    // The app's default YuMeServerUrl before the CMS has answered
    assertFalse(YuMeSDK.init(context, "http://", DOMAIN, QS));
    // After a rejected init, showAd returns false.
    assertFalse(showAd());

    initAndCache();
    // Init again with the same arguments keeps the prefetched ad: the prefetch count stays at one.
    assertTrue(YuMeSDK.init(context, SERVER, DOMAIN, QS));
    settle();
    assertEquals(1, YuMeAdServer.hits("pf_playlist:" + DOMAIN));

    // A new domain makes the SDK prefetch again, for that domain.
    assertTrue(YuMeSDK.init(context, SERVER, "unknown-domain", QS));
    await(() -> YuMeAdServer.hits("pf_playlist:unknown-domain") == 1);
  }
}
