/*
 * Checks AdvertView for several networks against the stub servers: an AdMob interstitial opening
 * its own screen, Torroza banner and interstitial pages, and the waterfall on the main screen
 * skipping networks that fail. The advert helper builds each view with a listener that records ok
 * or failed in calls, attaches it hidden to a container in a plain activity, and refreshes it.
 * Tests then wait until calls is non-empty. find walks a view tree depth first and collects the
 * views of one type.
 */
package com.solvarex.appyglam.advert;

import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.solvarex.appyglam.MainActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.TestSupport;
import com.solvarex.appyglam.cms.API;
import com.torroza.android.AdPages;
import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.PlaceholderAdActivity;

@RunWith(RobolectricTestRunner.class)
public class AdvertViewTest {
  private Activity activity;
  private FrameLayout container;
  /**
   * Listener results in order of arrival; advert clears the list so that each advert's answers are
   * counted alone.
   */
  private final List<String> calls = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    TestSupport.freshStart();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    container = new FrameLayout(activity);
    activity.setContentView(container);
  }

  /** A network's advert, attached hidden and refreshed as BaseActivity does it. */
  private AdvertView advert(int id, boolean fullScreen, String info1, String info2) {
    calls.clear();
    AdvertView advert = AdvertView.createAdvertView(activity, id, fullScreen);
    advert.setListener(new AdvertListener() {
      public void onSuccess(AdvertView view) { calls.add("ok"); }
      public void onFailure(AdvertView view) { calls.add("failed"); }
    });
    advert.setVisibility(View.GONE);
    advert.attach(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    advert.refresh(info1, info2);
    return advert;
  }

  private static <T extends View> List<T> find(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    // The root itself is checked too, so a view of the given type is in the list.
    if (type.isInstance(view))
      found.add(type.cast(view));
    // For a view that is not a ViewGroup the loop condition fails at once, which ends the
    // recursion.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
      found.addAll(find(((ViewGroup) view).getChildAt(i), type));
    return found;
  }

  @Test
  public void interstitialsOpenTheirOwnScreen() throws Exception {
    AdvertView full = advert(AdvertView.ADMOB, true, "unit-9", "");
    assertTrue(full.isOverlay());
    waitFor(() -> !calls.isEmpty());
    assertEquals(Arrays.asList("ok"), calls);
    // This interstitial's start is read from the application's shadow, not the activity's.
    Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(PlaceholderAdActivity.class.getName(), shown.getComponent().getClassName());
  }

  @Test
  public void torrozaBannerAndInterstitialFromTheAdServer() throws Exception {
    AdvertView banner = advert(AdvertView.TORROZA, false, "appyglam-dcn", "");
    // The banner's view and its web page appear asynchronously, so the wait covers both.
    waitFor(() -> !find(container, TorrozaAdView.class).isEmpty() && AdPages.page(find(container, TorrozaAdView.class).get(0)) != null);
    TorrozaAdView view = find(container, TorrozaAdView.class).get(0);
    assertTrue(shadowOf(AdPages.page(view)).getLastLoadDataWithBaseURL().data.contains("Ad for appyglam-dcn at header"));
    // Loading data into the page alone gives no callback; onSuccess comes only after AdPages.load
    // reports the page loaded.
    assertEquals("told once the page shows", Arrays.asList(), calls);
    AdPages.load(view);
    waitFor(() -> !calls.isEmpty());
    assertEquals(Arrays.asList("ok"), calls);
    // The banner is detached before the interstitial is requested in the same container.
    banner.detach();

    advert(AdvertView.TORROZA, true, "appyglam-dcn", "interstitial");
    // Unlike the AdMob interstitial, the Torroza one is started from the activity, so the
    // activity's shadow is checked.
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent shown = shadowOf(activity).getNextStartedActivity();
    assertEquals(TorrozaActivity.class.getName(), shown.getComponent().getClassName());
    // The success callback comes only once the started TorrozaActivity is built and set up.
    Robolectric.buildActivity(TorrozaActivity.class, shown).setup();
    waitFor(() -> !calls.isEmpty());
    assertEquals(Arrays.asList("ok"), calls);
  }

  @Test
  public void theWaterfallMovesPastAFailureToTheNextNetwork() throws Exception {
    // MainActivity's tabs are started inside an ActivityGroup, which needs the sandbox flag turned
    // off first.
    TestSupport.hostActivityGroups();
    API.getSession(activity);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    View box = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.home);
    // Torroza with no account, then MoPub with no unit id, fail; Google Ads answers
    waitFor(() -> find(box, TextView.class).stream().anyMatch(t -> t.isShown() && t.getText().toString().equals("Google Ads ad appyglam-banner")));
    // No MoPub text may be left anywhere in the box, shown or hidden.
    assertTrue(find(box, TextView.class).stream().noneMatch(t -> t.getText().toString().startsWith("MoPub")));
  }
}
