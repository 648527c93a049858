/*
 * Robolectric tests of the interstitial. show requests the ad, waits for the first callback, then
 * opens the TorrozaActivity it asked for and returns that activity's page, with the activity kept
 * in the page's tag. close presses back and waits until no interstitial is active, so the next
 * test can show one. The two tests differ in whether a media player can take the video.
 */
package com.torroza.android;

import static com.torroza.android.rules.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torroza.android.rules.TestSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TorrozaInterstitialTest {

	private Activity m_Activity;
	private final List<String> m_Calls = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		m_Activity = TestSdk.start();
	}

	/**
	 * Requests the position's interstitial and opens the TorrozaActivity it asks for; returns its
	 * page.
	 */
	private ViewGroup show() throws Exception {
		// Building the interstitial is what sends the request.
		new TorrozaInterstitial("interstitial", m_Activity, new TorrozaInterstitialListener() {
			public void onInterstitialReceived(TorrozaInterstitial i) { m_Calls.add("received"); }
			public void onInterstitialFailedToReceive(TorrozaInterstitial i) { m_Calls.add("failed"); }
			public void onInterstitialDisplay(TorrozaInterstitial i) { m_Calls.add(i == null ? "none" : "display"); }
		});
		waitFor(() -> !m_Calls.isEmpty());
		Intent intent = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(TorrozaActivity.class.getName(), intent.getComponent().getClassName());
		TorrozaActivity activity = Robolectric.buildActivity(TorrozaActivity.class, intent).setup().get();
		// Both "received" and "display" must have been heard once the activity is set up.
		assertEquals(Arrays.asList("received", "display"), m_Calls);
		ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The activity is stored in the tag so close can reach it from the page alone.
		page.setTag(activity);
		return page;
	}

	private static void close(ViewGroup page) throws Exception {
		TorrozaActivity activity = (TorrozaActivity) page.getTag();
		long start = System.currentTimeMillis();
		activity.onBackPressed();
		// the UI thread does not wait out the 2.5 s before the next interstitial may show
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertTrue(activity.isFinishing());
		// Waits until the activity no longer counts as active, so the next interstitial is not
		// refused.
		waitFor(() -> !TorrozaActivity.interstitialActive());
	}

	@Test
	public void interstitialIsFetchedAndShownInTorrozaActivity() throws Exception {
		// no player takes the video of the first tag: the RTB tag after it fills
		ViewGroup page = show();
		WebView web = (WebView) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Ad for " + TestSdk.DCN + " at interstitial"));
		close(page);
	}

	@Test
	public void vastInterstitialIsPreparedAndPlayedInLandscape() throws Exception {
		// Registering the media gives the player a 2000 ms video with no preparation delay, so the
		// video tag fills instead of the next one.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://adserver.example/media/ad.mp4"),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		ViewGroup page = show();
		ViewGroup video = (ViewGroup) page.getChildAt(0);
		// A video ad shows on a SurfaceView inside the page.
		assertTrue(video.getChildAt(0) instanceof SurfaceView);
		TorrozaActivity activity = (TorrozaActivity) page.getTag();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		close(page);
	}
}
