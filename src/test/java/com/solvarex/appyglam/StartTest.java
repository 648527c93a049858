/*
 * Tests how the app starts. The splash opens the session, offers an update, or stops at a
 * connection error. MainActivity then restores its tab and counts sessions, the home screen shows
 * a grid and a ticker, and tutorials show once each. setUp resets the stores and stub servers
 * before each test and calls TestSupport.hostActivityGroups. main() stands in for the splash by
 * opening the session before building MainActivity, whose tab screens are activities reached
 * through its LocalActivityManager.
 */
package com.solvarex.appyglam;

import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.ext.widget.TabWidget;
import android.ext.widget.ViewTicker;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.db.Database;
import com.solvarex.appyglam.widget.TooltipView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    TestSupport.freshStart();
    TestSupport.hostActivityGroups();
  }

  @Test
  public void theSplashOpensTheSessionThenMain() throws Exception {
    Robolectric.buildActivity(SplashActivity.class).setup();
    // peekNextStartedActivity leaves the intent queued; the wait ends once the splash has started
    // MainActivity.
    waitFor(() -> {
      Intent next = shadowOf(app).peekNextStartedActivity();
      return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
    });
    // The splash registers exactly one user with the stub CMS.
    assertEquals(1, stubs.CmsServer.USERS.size());
  }

  @Test
  public void theSplashOffersANewerVersion() throws Exception {
    API.getConfig(app, 2); // France, whose current version is 10.0; the installed one is 4.0
    Robolectric.buildActivity(SplashActivity.class).setup();
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    assertEquals(app.getString(R.string.update_app), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
  }

  @Test
  public void theSplashStopsAtAConnectionErrorWhenTheServerIsAway() throws Exception {
    // The servers are stopped so the splash cannot connect; finally starts them again for later
    // tests in the same process.
    StubServers.stop();
    try {
      SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
      waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
      AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(app.getString(R.string.connection_error), shadowOf(error).getMessage().toString());
      // Confirming the error finishes the splash without starting any other activity.
      error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      waitFor(splash::isFinishing);
      assertNull(shadowOf(app).peekNextStartedActivity());
    } finally {
      StubServers.start();
    }
  }

  /** Main as the splash leaves it: the session open. */
  private ActivityController<MainActivity> main() throws Exception {
    API.getSession(app);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  @Test
  public void mainRestoresTheSavedTabAndCountsSessions() throws Exception {
    ActivityController<MainActivity> first = main();
    assertTrue(first.get().getLocalActivityManager().getCurrentActivity() instanceof HomeActivity);
    ((TabWidget) first.get().findViewById(android.R.id.tabs)).setCurrentTab(1);
    first.pause().stop().destroy();

    MainActivity second = main().get();
    assertTrue(second.getLocalActivityManager().getCurrentActivity() instanceof FlowActivity);
    // After the second start, the sessions count in the preferences reads 1.
    assertEquals(1, second.getPreferences().getInt("sessions", 0));
  }

  @Test
  public void homeShowsTheFavouritesGridAndTheScanTicker() throws Exception {
    MainActivity main = main().get();
    HomeActivity home = (HomeActivity) main.getLocalActivityManager().getCurrentActivity();
    GridView grid = (GridView) home.findViewById(R.id.grid);
    // Six tiles are expected; only the first five are read as tags because item 5 is null, and
    // reading .name on it would throw.
    waitFor(() -> grid.getAdapter().getCount() == 6);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < 5; i++)
      names.add(((Tag) grid.getAdapter().getItem(i)).name);
    assertEquals("[Scan, Elections, Football, Space, Saved news]", names.toString());
    assertNull("the last tile adds a favourite", grid.getAdapter().getItem(5));
    // The Scan tile reports 6 new items.
    assertEquals(6, ((Tag) grid.getAdapter().getItem(0)).newCount);

    ViewTicker scan = (ViewTicker) home.findViewById(R.id.scan);
    // The ticker fills after setup, so this waits for its first child before reading its title.
    waitFor(() -> scan.getChildCount() > 0);
    assertEquals("Coach leaves the club.", ((TextView) scan.getChildAt(0).findViewById(R.id.title)).getText().toString());
  }

  @Test
  public void aOnceOnlyTutorialShowsOnce() throws Exception {
    ActivityController<MainActivity> first = main();
    Dialog tutorial = ShadowDialog.getLatestDialog();
    assertTrue(tutorial.isShowing());
    // The first tutorial's flag is stored as soon as it shows.
    assertTrue(Database.loadTutorialFlags(app).contains(R.string.tutorial_home_video));
    // its OK button, a quarter across and 15 dp up from the bottom, opens the video
    TooltipView tooltip = (TooltipView) ((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildAt(0);
    DisplayMetrics dm = app.getResources().getDisplayMetrics();
    // The touch point lies a quarter of the way across and 15 dp above the bottom, less the status
    // bar; with a height of 800 px, a 25 px status bar and density 1.5, y is 800 - 25 - 22.5 =
    // 752.5.
    float y = dm.heightPixels - app.getResources().getDimensionPixelSize(R.dimen.status_bar_height) - 15 * dm.density;
    tooltip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dm.widthPixels / 4f, y, 0));
    assertEquals("http://media.service.example/video/tour.mp4", shadowOf(app).getNextStartedActivity().getDataString());
    assertTrue(!tutorial.isShowing());
    first.pause().stop().destroy();

    // Resetting ShadowDialog drops the first dialog, so getLatestDialog can only return one that
    // the second MainActivity shows.
    ShadowDialog.reset();
    main();
    // The second start records the welcome tutorial's flag and shows it.
    assertTrue(Database.loadTutorialFlags(app).contains(R.string.tutorial_home_welcome));
    assertTrue("the next one shows instead", ShadowDialog.getLatestDialog().isShowing());
  }
}
