/*
 * Drives the video screen from a tap on a latest-news play image and checks what plays: a VAST
 * pre-roll, a YuMe pre-roll, or the video at once when the adverts preference is off. Each test
 * takes the screen's intent from play, opens it, moves the main looper's clock on and waits until
 * the VideoView's shadow holds the expected URI. The playing helper then also checks that only the
 * video is left in its parent layout.
 */
package com.solvarex.appyglam;

import static com.solvarex.appyglam.Screens.*;
import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.ext.widget.ViewSlider;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;
import com.solvarex.appyglam.cms.Advert;
import com.solvarex.appyglam.cms.Tag;
import com.vast.api.VastClient;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
  @Before
  public void setUp() throws Exception {
    freshApp();
    SplashActivity.startPrefetching(ctx()); // as the start does
  }

  @After
  public void tearDown() {
    closeAll();
  }

  /** Taps the play image of the latest news at index and returns the video screen's intent. */
  private Intent play(int index) throws Exception {
    NewsActivity news = openNews(Tag.makeTag(ctx(), Tag.LATEST_NEWS, null, null), index);
    View image = ((ViewSlider) news.findViewById(R.id.slider)).getCurrentView().findViewById(R.id.image);
    // The click listener is attached once the page is bound, which can happen later; a click
    // before that would start no activity.
    waitFor(image::hasOnClickListeners);
    image.performClick();
    return started(news, VideoActivity.class);
  }

  private static VideoView videoView(VideoActivity video) {
    // The video view is reached as the first child of the content frame's first child, so this
    // path breaks if the screen's layout nests it differently.
    return (VideoView) ((ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  private static ShadowVideoView playing(VideoActivity video, String url) throws Exception {
    VideoView view = videoView(video);
    ViewGroup layout = (ViewGroup) view.getParent();
    ShadowVideoView shadow = shadowOf(view);
    waitFor(() -> url.equals(shadow.getVideoURIString()));
    // A child count of 1 means only the video view is left in its parent.
    assertEquals("the pre-roll is gone", 1, layout.getChildCount());
    return shadow;
  }

  @Test
  public void theVastPrerollPlaysBeforeTheVideo() throws Exception {
    Intent intent = play(5); // 1007
    ArrayList<Advert> adverts = intent.getParcelableArrayListExtra(VideoActivity.EXTRA_ADVERT);
    assertEquals(15, adverts.get(0).id);
    VideoActivity video = open(VideoActivity.class, intent);
    // At half the VAST advert's length the pre-roll is still running, so the video view must have
    // no URI yet.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VastClient.DURATION_MS / 2));
    assertNull("no video during the pre-roll", shadowOf(videoView(video)).getVideoURIString());
    // A further full duration brings the clock to 1.5 times DURATION_MS, past the advert's end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VastClient.DURATION_MS));
    ShadowVideoView shadow = playing(video, "http://media.service.example/video/landing.mp4");
    // The test completes the main video by hand, and this completion finishes the activity.
    shadow.getOnCompletionListener().onCompletion(null);
    assertTrue(video.isFinishing());
  }

  @Test
  public void theYuMePrerollPlaysBeforeTheVideo() throws Exception {
    Intent intent = play(6); // 1005
    ArrayList<Advert> adverts = intent.getParcelableArrayListExtra(VideoActivity.EXTRA_ADVERT);
    assertEquals(13, adverts.get(0).id);
    VideoActivity video = open(VideoActivity.class, intent);
    ShadowVideoView shadow = shadowOf(videoView(video));
    // The YuMe pre-roll plays through the same VideoView, set by path or by URI; once it has a
    // source, prepared and completion are fired by hand to end it.
    waitFor(() -> shadow.getVideoPath() != null || shadow.getVideoURIString() != null);
    shadow.getOnPreparedListener().onPrepared(null);
    shadow.getOnCompletionListener().onCompletion(null);
    playing(video, "http://media.service.example/video/trailer.mp4");
  }

  @Test
  public void premiumUsersGetNoPreroll() throws Exception {
    // With adverts off in the default shared preferences file, the news screen puts no advert
    // extra in the intent.
    ctx().getSharedPreferences(ctx().getPackageName() + "_preferences", 0).edit().putBoolean("adverts", false).commit();
    Intent intent = play(5);
    assertNull(intent.getParcelableArrayListExtra(VideoActivity.EXTRA_ADVERT));
    playing(open(VideoActivity.class, intent), "http://media.service.example/video/landing.mp4");
  }
}
