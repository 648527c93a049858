/*
 * Checks SubscriptionActivity and whether adverts show, depending on billing state. billingAnswers
 * asks the billing client and idles the main looper so its answer arrives before a screen is
 * built. Without that step, the screen reports billing as unsupported and finishes. advertShown
 * searches a view tree for a visible PlaceholderAdView, and flowScreen builds a latest-news flow
 * to search.
 */
package com.solvarex.appyglam;

import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.google.billing.BillingService;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubs.PlaceholderAdView;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    TestSupport.freshStart();
    API.getSession(app);
  }

  /** The splash asks the billing service, which answers. */
  private void billingAnswers() {
    BaseActivity.getBillingClient(app);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(SubscriptionActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Depth-first: at the first PlaceholderAdView reached on a branch, it returns that view's
   * visibility without looking inside it, and it is true only if a VISIBLE placeholder is found.
   */
  private static boolean advertShown(View view) {
    if (view instanceof PlaceholderAdView)
      return view.getVisibility() == View.VISIBLE;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      if (advertShown(((ViewGroup) view).getChildAt(i)))
        return true;
    }
    return false;
  }

  private FlowActivity flowScreen() {
    Tag latest = Tag.makeTag(app, Tag.LATEST_NEWS, null, null);
    FlowActivity flow = Robolectric.buildActivity(FlowActivity.class, new android.content.Intent(app, FlowActivity.class).putExtra("arg0", latest))
        .setup().get();
    // Idling runs the work that setup posted before any adverts are looked for.
    shadowOf(Looper.getMainLooper()).idle();
    return flow;
  }

  @Test
  public void subscribeIsDeclinedByTheStoreAndAdvertsStay() throws Exception {
    billingAnswers();
    SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
    assertEquals(app.getString(R.string.not_subscribed), text(screen, R.id.status));
    assertEquals(app.getString(R.string.subscribe), text(screen, R.id.subscribe));
    assertEquals(app.getString(R.string.subscription_faq).replace("%s", app.getString(R.string.app_name)), text(screen, R.id.faq));
    screen.findViewById(R.id.subscribe).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The store declines, so no dialog shows, the status stays not subscribed, and the user is not
    // premium.
    assertEquals("no success", null, ShadowDialog.getLatestDialog());
    assertEquals(app.getString(R.string.not_subscribed), text(screen, R.id.status));
    assertFalse(BaseActivity.isPremium(app));
    FlowActivity flow = flowScreen();
    // The advert may be added after setup, so the check is polled.
    waitFor(() -> advertShown(flow.getWindow().getDecorView()));
  }

  @Test
  public void aPurchaseMakesPremiumAndRemovesAdverts() throws Exception {
    // 30 days in milliseconds is 30 × 24 × 3600 × 1000 = 2,592,000,000, more than int's
    // 2,147,483,647, so the 30L keeps the product in long.
    long end = API.getCurrentTimeMillis() + 30L * 24 * 3600 * 1000;
    // The purchase is recorded before billingAnswers, so the service's answer includes it.
    BillingService.setPurchased(app, "premium90", "" + end);
    billingAnswers();
    assertTrue(BaseActivity.isPremium(app));
    SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
    assertEquals(BaseActivity.getSubscriptionStatus(app), text(screen, R.id.status));
    assertTrue(text(screen, R.id.status).startsWith("Subscribed until"));
    Button renew = screen.findViewById(R.id.subscribe);
    assertEquals(app.getString(R.string.resubscribe), renew.getText().toString());
    assertTrue(renew.isEnabled());
    // Once the user is premium, the flow shows no visible advert.
    assertFalse(advertShown(flowScreen().getWindow().getDecorView()));
  }

  @Test
  public void billingUnsupported() throws Exception {
    // a process where the billing service has not said it is supported
    SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
    // Without billingAnswers, setup shows the subscription_not_supported alert; pressing OK and
    // idling finishes the screen.
    AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.subscription_not_supported), shadowOf(error).getMessage().toString());
    error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.isFinishing());
  }
}
