/*
 * Checks SettingsActivity's rows, the subscription row that depends on billing, and region changes
 * against the stub CMS. Each test starts from TestSupport.freshStart. splash() then opens a
 * session and asks the billing service, idling the main looper so its answer arrives before any
 * screen is built. changeRegion takes the region preference through its warning dialog and
 * progress dialog and checks that MainActivity restarts. The region test uses it to check that
 * favourites and saved news are kept per region.
 */
package com.solvarex.appyglam;

import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.db.Database;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubs.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    TestSupport.freshStart();
  }

  /** What the splash leaves: a session, and the billing service asked (it has answered). */
  private void splash() throws Exception {
    API.getSession(app);
    BaseActivity.getBillingClient(app);
    // Idling runs the billing service's posted answer; a screen built without it has no
    // subscription row, as billingUnsupportedHidesTheSubscriptionRow shows.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<String> names(List<Tag> tags) {
    return tags.stream().map(t -> t.name).collect(Collectors.toList());
  }

  /**
   * Rows that open an activity are read by class name, and rows that open a URL have no component
   * and are read by data string.
   */
  private static String target(Preference p) {
    return p.getIntent().getComponent() != null ? p.getIntent().getComponent().getClassName() : p.getIntent().getDataString();
  }

  @Test
  public void rowsLeadToTheirScreens() throws Exception {
    splash();
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertEquals(SubscriptionActivity.class.getName(), target(settings.findPreference("subscription")));
    assertEquals(app.getString(R.string.settings_subscription_summary), settings.findPreference("subscription").getSummary());
    assertEquals(NotificationsActivity.class.getName(), target(settings.findPreference("notifs")));
    assertEquals(ShareActivity.class.getName(), target(settings.findPreference("share")));
    // With no app handling market: links, there is no rate row.
    assertNull("no market: no rate row", settings.findPreference("rate"));
    assertEquals("http://www.service.example/pages/feedback.html", target(settings.findPreference("feedback")));
    Intent faq = settings.findPreference("faq").getIntent();
    assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());
    assertEquals("http://www.service.example/pages/faq.html", faq.getDataString());
    assertEquals("faq", faq.getStringExtra(WebViewActivity.EXTRA_NAME));
    assertEquals(AboutActivity.class.getName(), target(settings.findPreference("about")));

    // a market app is installed: the session's download URL is the market's, and rating is offered
    ComponentName market = new ComponentName("com.example.market", "com.example.market.Details");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addDataScheme("market");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, filter);
    // The session is opened again after the market app is registered so that it takes up the
    // market's URL, and a new SettingsActivity is built to read it.
    API.getSession(app);
    settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertEquals("market://details?id=com.solvarex.appyglam", target(settings.findPreference("rate")));
  }

  @Test
  public void billingUnsupportedHidesTheSubscriptionRow() throws Exception {
    API.getSession(app);
    // a process where the billing service has not said it is supported
    ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    assertNull(controller.get().findPreference("subscription"));
    // Even after the answer arrives and the screen resumes, the row stays absent.
    shadowOf(Looper.getMainLooper()).idle(); // the service answers later
    controller.pause().resume();
    assertNull(controller.get().findPreference("subscription"));
  }

  private void changeRegion(String regionId) throws Exception {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    ListPreference region = (ListPreference) settings.findPreference("region");
    // Only these two regions are offered, in this order.
    assertEquals(List.of("United Kingdom", "France"), List.of(region.getEntries()).stream().map(Object::toString).collect(Collectors.toList()));
    // The listener returns false, so the value is not stored directly and the change goes through
    // the warning dialog.
    assertFalse(region.getOnPreferenceChangeListener().onPreferenceChange(region, regionId));
    AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.ask_change_region), shadowOf(warning).getMessage().toString());
    warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Waits for the latest dialog to be a progress dialog that is no longer showing, the end of
    // the reload.
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
    Intent main = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // MainActivity is restarted with FLAG_ACTIVITY_CLEAR_TOP set, and API then reports the new
    // region.
    assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertEquals(regionId, API.getRegionId());
  }

  @Test
  public void regionChangeReloadsAndKeepsEachRegionsFavouritesAndSavedNews() throws Exception {
    splash();
    String userId = API.getUserId();
    // A fresh user in region 1 has three favourites; dropping Football and saving one news item
    // from the rest gives region 1 its own data to look for later.
    ArrayList<Tag> favorites = Database.loadFavorites(app);
    assertEquals(List.of("Football", "Elections", "Space"), names(favorites));
    favorites.remove(0);
    Database.saveFavorites(app, favorites);
    ArrayList<News> saved = API.getFlow(app, favorites, null, 0, 1);
    Database.saveNews(app, saved);

    // Region 2 has its own favourites and no saved news, yet the user id is the same, the server
    // records region 2, and the breaking news tag id there is 102.
    changeRegion("2");
    assertEquals(List.of("Rugby", "Cinéma"), names(Database.loadFavorites(app)));
    assertTrue(Database.loadNews(app).isEmpty());
    assertEquals("the same user moved", userId, API.getUserId());
    assertEquals(2, CmsServer.USERS.get(userId).regionId);
    assertEquals(102, API.getTagId(Tag.BREAKING_NEWS));

    // Back in region 1, the edited favourites without Football and the saved news item return.
    changeRegion("1");
    assertEquals(List.of("Elections", "Space"), names(Database.loadFavorites(app)));
    assertEquals(saved.get(0).id, Database.loadNews(app).get(0).id);
  }
}
