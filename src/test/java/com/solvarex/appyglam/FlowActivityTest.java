/*
 * Exercises the news flow screen against the CMS server from stubs: latest news in list and grid,
 * the sort tabs, refresh, paging through the more row, the favourite star, the providers filter,
 * the extend drawer and saved news, plus one check of DateUtils relative dates. Each test opens a
 * FlowActivity through openFlow, which waits until the list has rows or the empty view shows, so
 * counts are read only after loading.
 */
package com.solvarex.appyglam;

import static com.solvarex.appyglam.Screens.*;
import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.ext.text.format.DateUtils;
import android.ext.widget.TabWidget;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Link;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Tag;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class FlowActivityTest {
  private FlowActivity flow;
  private ListView list;

  @Before
  public void setUp() throws Exception {
    freshApp();
  }

  @After
  public void tearDown() {
    closeAll();
  }

  private void openFlow(Tag tag) throws Exception {
    flow = open(FlowActivity.class, tag);
    list = flow.findViewById(R.id.list);
    waitFor(() -> list.getCount() > 0 || flow.findViewById(R.id.no_news).getVisibility() == View.VISIBLE);
  }

  /**
   * The more row's item is null, so this throws on that row; call it only for news positions.
   */
  private int id(int position) {
    return ((News) list.getItemAtPosition(position)).id;
  }

  private static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void latestNewsInListAndGridWithSegmentTabsAndRefresh() throws Exception {
    openFlow(Tag.makeTag(ctx(), Tag.LATEST_NEWS, null, null));
    // Tech Times is filtered out by default; one page holds them all, so no "more" row
    assertEquals(11, list.getCount());
    assertEquals(1013, id(0));
    assertEquals(11, ((GridView) flow.findViewById(R.id.grid)).getCount());

    Menu menu = new RoboMenu(ctx());
    // The menu is built and prepared by hand on a RoboMenu; while the list shows, only the grid
    // item is visible, and visibility is read again only after another prepare call.
    flow.onCreateOptionsMenu(menu);
    flow.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.grid).isVisible());
    assertFalse(menu.findItem(R.id.list).isVisible());
    shadowOf(flow).clickMenuItem(R.id.grid);
    // Child 1 of the flipper is the grid.
    assertEquals(1, ((ViewFlipper) flow.findViewById(R.id.flipper)).getDisplayedChild());
    flow.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.list).isVisible());

    TabWidget tabs = flow.findViewById(android.R.id.tabs);
    assertEquals(3, tabs.getTabCount());
    tabs.getChildAt(1).performClick(); // most rated
    // Each tab loads anew; the most-viewed wait also checks the first id, since the count alone
    // could still belong to the previous tab's list.
    waitFor(() -> list.getCount() > 0);
    assertEquals(1005, id(0));
    tabs.getChildAt(2).performClick(); // most viewed
    waitFor(() -> list.getCount() > 0 && id(0) == 1007);

    flow.findViewById(R.id.refresh).performClick();
    // Refresh finds nothing new, says so in a toast and leaves the 11 rows as they were.
    waitFor(() -> ctx().getString(R.string.no_more_news).equals(toast()));
    assertEquals(11, list.getCount());
  }

  @Test
  public void theMoreRowLoadsTheNextPageUntilTheLast() throws Exception {
    openFlow(tag("Smartphones"));
    assertEquals("19 news and the more row", 20, list.getCount());
    assertNull(list.getItemAtPosition(19));
    // Asking the adapter for the more row's view is what starts the next page, as scrolling to it
    // would.
    list.getAdapter().getView(19, null, list); // the more row comes into view
    // The next page fills position 19 and, being the last, takes the more row away, so the count
    // stays 20 and no row is null.
    waitFor(() -> list.getCount() == 20 && list.getItemAtPosition(19) != null);
    assertEquals(901, id(19));
    // Asking again for row 19, now a news row, loads nothing more.
    list.getAdapter().getView(19, null, list);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals("the last page leaves no more row", 20, list.getCount());
  }

  @Test
  public void theStarAddsAndRemovesTheFavourite() throws Exception {
    Tag tennis = tag("Tennis");
    openFlow(tennis);
    ImageButton star = flow.findViewById(R.id.star);
    assertEquals(View.VISIBLE, star.getVisibility());
    // Level 1 marks a tag that is not a favourite and level 0 one that is; each click flips both
    // the stored state and the level and shows a toast.
    assertEquals(1, star.getDrawable().getLevel());
    star.performClick();
    assertTrue(flow.isFavorite(tennis));
    assertEquals(0, star.getDrawable().getLevel());
    assertEquals(ctx().getString(R.string.favorite_added), toast());
    star.performClick();
    assertFalse(flow.isFavorite(tennis));
    assertEquals(1, star.getDrawable().getLevel());
    assertEquals(ctx().getString(R.string.favorite_removed), toast());
  }

  @Test
  public void theProvidersDialogFiltersTheLatestNews() throws Exception {
    openFlow(Tag.makeTag(ctx(), Tag.LATEST_NEWS, null, null));
    flow.findViewById(R.id.select).performClick();
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
    ListView providers = dlg.getListView();
    assertEquals(4, providers.getCount());
    // by name: City Wire, Daily Courier, Morning Post, Tech Times; take out Daily Courier, add Tech Times
    for (int position : new int[] { 1, 3 })
      providers.getOnItemClickListener().onItemClick(providers, providers.getAdapter().getView(position, null, providers), position, position);
    // Positive applies the toggled choice; the test waits until the server has stored the new
    // filter for this user and the reloaded list is a full page.
    dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    CmsServer.User user = CmsServer.USERS.get(API.getUserId());
    waitFor(() -> user.filter.equals(java.util.List.of(1)) && list.getCount() == 20);
    assertEquals("a full page now, with the more row", null, list.getItemAtPosition(19));
    for (int i = 0; i < 19; i++)
      assertNotEquals(1, ((News) list.getItemAtPosition(i)).provId);
  }

  @Test
  public void theExtendDrawerListsTheTagsLinksAndAffiliation() throws Exception {
    openFlow(tag("Football"));
    assertEquals(View.VISIBLE, flow.findViewById(R.id.extend).getVisibility());
    SlidingDrawer slider = flow.findViewById(R.id.slider);
    flow.onScrollStarted();
    slider.open();
    assertTrue(slider.isOpened());
    ListView links = flow.findViewById(R.id.extend_list);
    // two header rows, then "related tags", Wikipedia, web search
    assertEquals(-1001, ((Link) links.getItemAtPosition(2)).id);
    // Leaving out header and footer rows gives the count of links alone.
    assertEquals(3, links.getAdapter().getCount() - links.getHeaderViewsCount() - links.getFooterViewsCount());
    TextView affiliation = ((android.view.ViewGroup) flow.findViewById(R.id.extend_footer)).findViewById(R.id.title);
    assertTrue(affiliation.getText().toString().contains("Tickets for Football"));

    View row = links.getAdapter().getView(2, null, links);
    links.performItemClick(row, 2, 0);
    // The related-tags row opens a CloudActivity, not a flow.
    assertEquals(10, ((Tag) started(flow, CloudActivity.class).getParcelableExtra("arg0")).id);
    row = links.getAdapter().getView(3, null, links);
    links.performItemClick(row, 3, 0);
    Intent browser = shadowOf(flow).getNextStartedActivity();
    // The Wikipedia row starts a view intent whose query is the tag's name.
    assertEquals("http://www.service.example/pages/wiki.html?q=Football", browser.getDataString());

    // Back with the drawer open closes the drawer instead of finishing; a second of looper time
    // lets the close run.
    flow.onBackPressed();
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    assertFalse(slider.isOpened());
    assertFalse(flow.isFinishing());
  }

  @Test
  public void savedNewsAreDeletedByLongPressAndLeaveAnEmptyFlow() throws Exception {
    ArrayList<Tag> tags = new ArrayList<>();
    tags.add(tag("Football"));
    // One news taken straight from the Football flow through API, to be saved by hand.
    News saved = API.getFlow(ctx(), tags, null, 0, 1).get(0);
    Tag savedNews = Tag.makeTag(ctx(), Tag.SAVED_NEWS, null, null);
    openFlow(savedNews);
    TextView empty = flow.findViewById(R.id.no_news);
    assertEquals(View.VISIBLE, empty.getVisibility());
    assertEquals(ctx().getString(R.string.no_saved_news), empty.getText().toString());
    // The flow is closed and opened again so that it reads the saved list anew.
    flow.saveNews(saved);
    closeAll();

    openFlow(savedNews);
    assertEquals(1, list.getCount());
    // A long press asks for confirmation; only the positive button deletes, and idling the looper
    // lets the list and the empty view update.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
    AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
    dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(0, list.getCount());
    assertTrue(flow.getSavedNews().isEmpty());
    assertEquals(ctx().getString(R.string.news_deleted), toast());
    assertEquals(View.VISIBLE, empty.getVisibility());
  }

  @Test
  public void datesAYearAwayOrAcrossNewYearCountTheirDays() {
    Calendar cal = Calendar.getInstance();
    cal.set(2026, Calendar.JANUARY, 2, 1, 0, 0);
    Date now = cal.getTime();
    // Two hours before the clock time, across the new year, is under a day back and shows weekday
    // and time.
    cal.set(2025, Calendar.DECEMBER, 31, 23, 0, 0);
    Date eve = cal.getTime();
    assertEquals(DateFormat.format("EEEE kk:mm", eve).toString(), DateUtils.getRelativeDateTimeString(ctx(), eve, now));
    // A point just over a year before the clock time shows the full date with its year.
    cal.set(2025, Calendar.JANUARY, 1, 20, 0, 0);
    Date yearAgo = cal.getTime();
    assertEquals(DateFormat.format("d MMM yyyy", yearAgo).toString(), DateUtils.getRelativeDateTimeString(ctx(), yearAgo, now));
  }
}
