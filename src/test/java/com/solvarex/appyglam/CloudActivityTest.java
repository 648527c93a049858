/*
 * Exercises the tag cloud screen and its Cloud3dView: opening it from a flow, taps and long
 * presses on tags, the links drawer that drills into another tag with back history, layout of a
 * bare view, click timing, and the shape choice. Keys go straight to the view's onKeyDown and
 * onKeyUp, and time moves only when the main looper is idled, so each wait in a test is a chosen
 * span of simulated time.
 */
package com.solvarex.appyglam;

import static com.solvarex.appyglam.Screens.*;
import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import com.solvarex.appyglam.cms.Link;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.widget.Cloud3dView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {
  private CloudActivity cloudActivity;
  private Cloud3dView cloud;

  @Before
  public void setUp() throws Exception {
    freshApp();
  }

  @After
  public void tearDown() {
    closeAll();
  }

  /**
   * Reaches the cloud as a user would, through the flow's tags button, and returns once the view
   * has weights, which this helper takes as the cloud being loaded.
   */
  private void openCloud(Tag tag) throws Exception {
    FlowActivity flow = open(FlowActivity.class, tag);
    flow.findViewById(R.id.tags).performClick();
    cloudActivity = next(flow, CloudActivity.class);
    cloud = cloudActivity.findViewById(R.id.cloud);
    waitFor(() -> cloud.getWeights() != null);
  }

  private String title() {
    return ((TextView) cloudActivity.findViewById(R.id.title)).getText().toString();
  }

  private static void idle(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Presses the centre key on the named tag, for a tap or (held) a long press. */
  private void press(String name, boolean hold) {
    // The name must be among the shown tags; otherwise indexOf gives -1, which is passed on as it
    // is.
    cloud.setCurrentTagIndex(Arrays.asList(cloud.getTags()).indexOf(name));
    cloud.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    // Holding means idling the looper 100 ms past the long-press timeout with no key up, so the
    // long press fires while the key is still down; a tap releases at once.
    if (hold)
      idle(ViewConfiguration.getLongPressTimeout() + 100);
    else
      cloud.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
  }

  @Test
  public void aTagsCloudOpensFlowsAndDrillsDownWithBackHistory() throws Exception {
    openCloud(tag("Football"));
    assertEquals("Football", title());
    assertTrue(Arrays.asList(cloud.getTags()).contains("Olympic Games"));

    press("Olympic Games", false);
    idle(600);
    // The tap starts a flow whose arg0 extra is the pressed tag.
    assertEquals(19, ((Tag) started(cloudActivity, FlowActivity.class).getParcelableExtra("arg0")).id);

    press("Olympic Games", true);
    idle(1000);
    SlidingDrawer slider = cloudActivity.findViewById(R.id.slider);
    assertTrue(slider.isOpened());
    ListView links = cloudActivity.findViewById(R.id.extend_list);
    // Positions 2 and 3 hold Links with negative ids; clicking position 2 redraws this same cloud
    // around the pressed tag and then closes the drawer.
    assertEquals(-1001, ((Link) links.getItemAtPosition(2)).id);
    assertEquals(-1000, ((Link) links.getItemAtPosition(3)).id);
    links.performItemClick(links.getAdapter().getView(2, null, links), 2, 0);
    waitFor(() -> title().equals("Olympic Games") && Arrays.asList(cloud.getTags()).contains("Football"));
    idle(1000);
    assertFalse(slider.isOpened());

    // The first back returns to the previous cloud within this activity; only the second, with no
    // history left, finishes it.
    cloudActivity.onBackPressed();
    waitFor(() -> title().equals("Football") && Arrays.asList(cloud.getTags()).contains("Olympic Games"));
    cloudActivity.onBackPressed();
    idle(400);
    assertTrue(cloudActivity.isFinishing());
  }

  /**
   * Only the current index is read back, which tells which tag, if any, sits under the point.
   */
  private static int touch(Cloud3dView view, float x, float y) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
    return view.getCurrentTagIndex();
  }

  @Test
  public void aFlatCloudIsLaidOutForItsSizeAndMorphsFromNewTags() throws Exception {
    Cloud3dView view = new Cloud3dView(ctx());
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10, 20);
    view.setTags(new CharSequence[] { "Football" });
    view.layout(0, 0, 300, 100);
    // One tag in a 300 by 100 view sits at the centre; after the switch to 100 by 300, the new
    // centre hits it only if the view lays itself out again for the new size.
    assertEquals(0, touch(view, 150, 50));
    view.layout(0, 0, 100, 300);
    assertEquals("laid out again when rotated", 0, touch(view, 50, 150));

    view.setTags(new CharSequence[] { "Football", "Elections", "Space" });
    view.layout(0, 0, 60, 30);
    // In a 60 by 30 view, y = 1 still hits the first of three tags, whose line the layout lets run
    // above the top edge.
    assertEquals("the top line, partly above the view", 0, touch(view, 30, 1));
    view.setTags(new CharSequence[] { "Tennis" });
    view.setShape(Cloud3dView.SPHERE, 500);
    assertEquals(0, touch(view, 30, 15));
  }

  @Test
  public void eachPressGivesOneClickOrOneLongClick() throws Exception {
    openCloud(tag("Football"));
    List<String> events = new ArrayList<>();
    cloud.setOnTagClickListener((v, t, i) -> events.add("click"));
    // add returns true, so the && false makes the listener return false: the long press is
    // recorded but not consumed.
    cloud.setOnTagLongClickListener((v, t, i) -> events.add("long") && false);
    int timeout = ViewConfiguration.getLongPressTimeout();
    KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);

    press("Olympic Games", false);
    // The second down comes half a timeout after the tap and is held timeout/2 + 50 ms. That is
    // more than a timeout from the first down but less than one from its own, so it must give a
    // click and not a long click.
    idle(timeout / 2);
    cloud.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    idle(timeout / 2 + 50);
    cloud.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, up);
    assertEquals("a second press soon after a tap is no long click", Arrays.asList("click", "click"), events);
    events.clear();

    press("Olympic Games", true);
    // A down with repeat count 1 is the key's auto-repeat; it does not start a second long press,
    // so the whole hold gives one long and one click.
    cloud.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1));
    idle(timeout + 100);
    cloud.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, up);
    assertEquals("a held key is one long click", Arrays.asList("long", "click"), events);
  }

  @Test
  public void backBeforeADrillDownArrivesKeepsTheNewsTagsCloud() throws Exception {
    NewsActivity news = openNews(tag("Football"), 0);
    news.findViewById(R.id.tags).performClick();
    cloudActivity = next(news, CloudActivity.class);
    cloud = cloudActivity.findViewById(R.id.cloud);
    CharSequence[] shown = cloud.getTags();
    press(shown[0].toString(), true);
    idle(1000);
    ListView links = cloudActivity.findViewById(R.id.extend_list);
    links.performItemClick(links.getAdapter().getView(2, null, links), 2, 0);
    ((SlidingDrawer) cloudActivity.findViewById(R.id.slider)).close();
    // Back is pressed while the drilled cloud is still loading; the test waits for the progress
    // view to hide, and the tags must then still be the first ones shown.
    cloudActivity.onBackPressed(); // before the drilled cloud arrives
    waitFor(() -> cloudActivity.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
    assertArrayEquals(shown, cloud.getTags());
  }

  @Test
  public void theLatestNewsCloudComesFromTheFilteredProviders() throws Exception {
    openCloud(Tag.makeTag(ctx(), Tag.LATEST_NEWS, null, null));
    assertEquals(ctx().getString(R.string.tag_latest_news), title());
    assertFalse("Tech Times news are filtered out", Arrays.asList(cloud.getTags()).contains("Smartphones"));
    assertTrue(Arrays.asList(cloud.getTags()).contains("Football"));
  }

  @Test
  public void theShapeDialogMorphsTheCloudAndKeepsTheChoice() throws Exception {
    openCloud(tag("Football"));
    assertEquals(Cloud3dView.SPHERE, cloud.getShape());
    cloudActivity.findViewById(R.id.shape).performClick();
    AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(3, dlg.getListView().getCount());
    // BARREL is used as a list position, so the dialog's items follow the order of the shape
    // constants.
    shadowOf(dlg).clickOnItem(Cloud3dView.BARREL);
    idle(600);
    assertEquals(Cloud3dView.BARREL, cloud.getShape());
    // Closing every screen and opening a cloud on another tag shows that the chosen shape outlives
    // the activity.
    closeAll();

    openCloud(tag("Tennis"));
    assertEquals(Cloud3dView.BARREL, cloud.getShape());
  }
}
