/*
 * Rates a news page's mood through MoodsActivity and checks both what the CMS server stores and
 * what the page shows. setUp opens the news at index 1 of the latest news, whose five mood counts
 * sum to 7; rate drives the mood dialog, and serverHas polls the server until the counts match. A
 * further test draws the dialog to check that its row text contrasts with the list behind it.
 */
package com.solvarex.appyglam;

import static com.solvarex.appyglam.Screens.*;
import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.ext.widget.ViewSlider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Tag;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoodsActivityTest {
  private final Tag latest = Tag.makeTag(ctx(), Tag.LATEST_NEWS, null, null);
  private NewsActivity news;

  @Before
  public void setUp() throws Exception {
    freshApp();
    news = openNews(latest, 1); // 1012, moods 2,0,4,1,0
  }

  @After
  public void tearDown() {
    closeAll();
  }

  /**
   * Reads a view from the page the slider currently shows.
   */
  private TextView text(int id) {
    return ((ViewSlider) news.findViewById(R.id.slider)).getCurrentView().findViewById(id);
  }

  /** Opens the moods from the page's rate link, picks a mood (0 for none) and presses a button. */
  private MoodsActivity rate(int mood, int button) {
    tapLink(text(R.id.rate), 0);
    MoodsActivity moods = next(news, MoodsActivity.class);
    AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(5, dlg.getListView().getCount());
    // Mood n is list position n - 1; with 0, no item is clicked before the button.
    if (mood > 0)
      shadowOf(dlg).clickOnItem(mood - 1);
    dlg.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return moods;
  }

  /**
   * Only the first five counts are compared, since copyOf cuts longer arrays and pads shorter ones
   * with zeros; a failed fetch ends the wait as a test failure.
   */
  private void serverHas(int... moods) throws Exception {
    waitFor(() -> {
      try {
        return Arrays.equals(moods, Arrays.copyOf(API.getNews(ctx(), latest, 1012).rates, 5));
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
  }

  @Test
  public void aMoodIsRatedChangedAndDeleted() throws Exception {
    assertTrue(text(R.id.ratings).getText().toString().startsWith("7 "));
    MoodsActivity moods = rate(1, DialogInterface.BUTTON_POSITIVE);
    assertEquals(ctx().getString(R.string.rated), ShadowToast.getTextOfLatestToast());
    assertTrue(moods.isFinishing());
    // From 2,0,4,1,0, rating mood 1 makes the first count 3 and the total 8.
    serverHas(3, 0, 4, 1, 0);
    assertTrue("the page shows the new count", text(R.id.ratings).getText().toString().startsWith("8 "));

    rate(3, DialogInterface.BUTTON_POSITIVE);
    // Changing to mood 3 moves the vote: the first count drops back to 2, the third rises to 5,
    // and the total stays 8.
    serverHas(2, 0, 5, 1, 0);
    assertTrue(text(R.id.ratings).getText().toString().startsWith("8 "));

    rate(0, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(ctx().getString(R.string.unrated), ShadowToast.getTextOfLatestToast());
    // Negative with no pick removes the vote: the third count returns to 4 and the total to 7.
    serverHas(2, 0, 4, 1, 0);
    assertTrue(text(R.id.ratings).getText().toString().startsWith("7 "));
  }

  @Test
  public void theMoodRowsReadOnTheDialogsLightList() throws Exception {
    tapLink(text(R.id.rate), 0);
    next(news, MoodsActivity.class);
    AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
    View root = dlg.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(screen));
    View row = dlg.getListView().getChildAt(0);
    int[] at = new int[2];
    row.getLocationInWindow(at);
    // The background is sampled 2 px in from the row's left edge and halfway down, in the drawn
    // window; each text colour must differ from it by more than half the luminance range.
    float background = Color.luminance(screen.getPixel(at[0] + 2, at[1] + row.getHeight() / 2));
    for (int id : new int[] { R.id.text, R.id.desc }) {
      float label = Color.luminance(((TextView) row.findViewById(id)).getCurrentTextColor());
      assertTrue("row text stands out from the list", Math.abs(label - background) > 0.5f);
    }
  }
}
