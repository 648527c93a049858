/*
 * Drives the news page under Robolectric. Each test opens a flow of news for a tag through
 * Screens, taps an item, and checks the NewsActivity that the tap starts. The page fields are read
 * from the slider's current view, and the counter view shows position/total. setUp starts each
 * test from a fresh app session. tearDown destroys every activity that Screens.open built, so each
 * test sets news and slider again itself.
 */
package com.solvarex.appyglam;

import static com.solvarex.appyglam.Screens.*;
import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.ext.graphics.BitmapCache;
import android.ext.os.ParcelableReference;
import android.ext.widget.ViewSlider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Tag;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
  /**
   * Set by openNews or by the test itself; text() and count() read these fields, so one of those
   * must run first.
   */
  private NewsActivity news;
  private ViewSlider slider;

  @Before
  public void setUp() throws Exception {
    freshApp();
  }

  @After
  public void tearDown() {
    closeAll();
  }

  private void openNews(Tag tag, int index) throws Exception {
    news = Screens.openNews(tag, index);
    slider = news.findViewById(R.id.slider);
  }

  /**
   * Looks the id up in the slider's current page, not in the activity, so after setCurrentView it
   * reads the page now shown.
   */
  private TextView text(int id) {
    return slider.getCurrentView().findViewById(id);
  }

  private String count() {
    return ((TextView) news.findViewById(R.id.count)).getText().toString();
  }

  @Test
  public void pagesShowTheNewsWithCounterToolsAndLinks() throws Exception {
    openNews(Tag.makeTag(ctx(), Tag.LATEST_NEWS, null, null), 1);
    // The item index is zero-based, so index 1 shows as 2; 11 is the number of latest news the
    // flow loaded.
    assertEquals("2/11", count());
    assertEquals("Coach leaves the club.", text(R.id.title).getText().toString());
    assertEquals("City Wire", text(R.id.provider).getText().toString());
    assertTrue(text(R.id.date).getText().length() > 0);
    assertTrue(text(R.id.ratings).getText().toString().startsWith("7 "));
    assertEquals(View.VISIBLE, slider.getCurrentView().findViewById(R.id.mood).getVisibility());
    assertTrue(text(R.id.desc).getText().toString().contains("six seasons"));
    assertEquals(View.GONE, text(R.id.more).getVisibility());
    String tags = text(R.id.tags).getText().toString();
    assertTrue(tags, tags.contains("Football") && tags.endsWith(ctx().getString(R.string.all_tags)));
    TextView affiliation = ((View) slider.getCurrentView().findViewById(R.id.announces)).findViewById(R.id.title);
    assertEquals("Tickets for Football", affiliation.getText().toString());

    // Clicks the first ClickableSpan in the save text; the news it saves is expected to be the one
    // with id 1012.
    tapLink(text(R.id.save), 0);
    assertEquals(ctx().getString(R.string.news_saved), ShadowToast.getTextOfLatestToast());
    assertEquals(1012, news.getSavedNews().get(0).id);
    // The first span in the tags text is the Football link, and tapping it starts FlowActivity
    // with that tag as arg0.
    tapLink(text(R.id.tags), 0);
    assertEquals("Football", ((Tag) started(news, FlowActivity.class).getParcelableExtra("arg0")).name);

    // Moving back to view 0 updates both the counter and the page fields.
    slider.setCurrentView(0);
    assertEquals("1/11", count());
    assertEquals("AppyGlam 4.0 is out.", text(R.id.title).getText().toString());
    // The activity's own tags button, not the page's text, starts CloudActivity; the test then
    // opens it to check that it builds.
    news.findViewById(R.id.tags).performClick();
    open(CloudActivity.class, started(news, CloudActivity.class));
  }

  @Test
  public void anImageInTheDescriptionIsFetchedInTheBackground() throws Exception {
    String url = "http://media.service.example/img/market.png";
    FlowActivity flow = open(FlowActivity.class, tag("Tennis"));
    ListView list = flow.findViewById(R.id.list);
    waitFor(() -> list.getCount() > 0);
    // Replacing AsyncTask's executor with a PausedExecutorService holds the background fetch until
    // runAll, so the cache can be checked while it is still empty.
    PausedExecutorService background = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(background);
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    news = next(flow, NewsActivity.class);
    slider = news.findViewById(R.id.slider);
    assertNull("not fetched while the page is built", BitmapCache.get(url));
    background.runAll();
    // Once the fetch has run, the image span's drawable is expected to take the cached bitmap's
    // width; waitFor polls until the page shows it.
    waitFor(() -> imageWidth() == BitmapCache.get(url).getWidth());
  }

  private int imageWidth() {
    Spanned desc = (Spanned) text(R.id.desc).getText();
    // Takes the first ImageSpan and throws if the description holds none.
    return desc.getSpans(0, desc.length(), ImageSpan.class)[0].getDrawable().getBounds().width();
  }

  @Test
  public void theLastPageLoadsTheNextNews() throws Exception {
    // Index 18 is the last of the 19 items loaded, so the counter reads 19/19.
    openNews(tag("Smartphones"), 18);
    assertEquals("19/19", count());
    // Asking for view 19, one past the loaded items, should load more; the wait holds until the
    // adapter has 20 items and the 20th is not null, and the view is then set again so the counter
    // reads 20/20.
    slider.setCurrentView(19);
    waitFor(() -> slider.getAdapter().getCount() == 20 && slider.getAdapter().getItem(19) != null);
    slider.setCurrentView(19);
    assertEquals("20/20", count());
    assertEquals(901, ((News) slider.getAdapter().getItem(19)).id);
  }

  /** Runs a slide to its end and draws the slider, as the frames after it would. */
  private void slide() {
    // A 1x1 bitmap is enough as a draw target, since drawing is what moves the slide on.
    Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    // Two 500 ms steps of the shadow clock, each with a draw, take the slide to its end; idling
    // the main looper then runs posted callbacks such as the view change listener.
    for (int i = 0; i < 2; i++) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(500));
      slider.draw(canvas);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aSlideUndoneOrOverriddenEndsOnThePageChosen() throws Exception {
    openNews(Tag.makeTag(ctx(), Tag.LATEST_NEWS, null, null), 5);
    List<Integer> shown = new ArrayList<>();
    slider.setOnViewChangeListener(shown::add);
    // Left and then right before any frame undoes the slide, so it ends on page 5; the later right
    // followed by setCurrentView(2) ends on 2, and the listener records only these two end pages.
    slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    slide();
    assertEquals(5, slider.getCurrentViewIndex());
    slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    slider.setCurrentView(2);
    slide();
    assertEquals(Arrays.asList(5, 2), shown);
  }

  @Test
  public void aNewsPageWhoseFlowIsGoneFinishes() throws Exception {
    // A Football news page is opened first and left open; the page checked below comes from a
    // second flow.
    Screens.openNews(tag("Football"), 0);
    FlowActivity flow = open(FlowActivity.class, Tag.makeTag(ctx(), Tag.LATEST_NEWS, null, null));
    ListView list = flow.findViewById(R.id.list);
    waitFor(() -> list.getCount() > 0);
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    // The started intent is written to a parcel and read back, as a delivered intent would be,
    // with the flow's reference context cleared in between to stand for the flow being gone.
    Parcel parcel = Parcel.obtain();
    started(flow, NewsActivity.class).writeToParcel(parcel, 0);
    ParcelableReference.clearContext(flow);
    parcel.setDataPosition(0);
    Intent delivered = Intent.CREATOR.createFromParcel(parcel);
    // The app's class loader is needed to read its Parcelable extras back out of the unparcelled
    // intent.
    delivered.setExtrasClassLoader(ctx().getClassLoader());
    // The activity is only created and destroyed; it is expected to have finished itself during
    // create.
    NewsActivity gone = Robolectric.buildActivity(NewsActivity.class, delivered).create().destroy().get();
    assertTrue(gone.isFinishing());
  }

  @Test
  public void theFontSizeMenuResizesThePages() throws Exception {
    openNews(Tag.makeTag(ctx(), Tag.LATEST_NEWS, null, null), 0);
    shadowOf(news).clickMenuItem(R.id.font_size);
    AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
    ListView sizes = dlg.getListView();
    // Five sizes are offered, and clicking item 4, the last, is expected to set 20 sp, converted
    // here to pixels for the comparison.
    assertEquals(5, sizes.getCount());
    shadowOf(dlg).clickOnItem(4);
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, ctx().getResources().getDisplayMetrics());
    assertEquals(px, text(R.id.desc).getTextSize(), 0.01);
    // The activity is paused, stopped and destroyed before the stored fontSize preference is read.
    closeAll();
    assertEquals(20, news.getPreferences().getInt("fontSize", 0));
  }
}
