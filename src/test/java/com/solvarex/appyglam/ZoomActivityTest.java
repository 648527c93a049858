/*
 * Opens the zoom screen from a tap on a news image and checks its zoom controls, the caption
 * toggle, zoom kept across recreation, and a ViewSlider with an empty adapter. setUp builds the
 * activity through an ActivityController so that tearDown can take it through pause, stop and
 * destroy. findImage fetches the img field again after each recreation. Each zoom step is followed
 * by settle, which lets the animation end before the scale is read.
 */
package com.solvarex.appyglam;

import static com.solvarex.appyglam.Screens.*;
import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.ext.widget.ArrayAdapter;
import android.ext.widget.ViewSlider;
import android.ext.widget.ZoomImageView;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ZoomControls;
import com.solvarex.appyglam.cms.Tag;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ZoomActivityTest {
  /**
   * Kept so that recreate and the teardown lifecycle can be driven on the same activity.
   */
  private ActivityController<ZoomActivity> controller;
  private ZoomImageView img;

  @Before
  public void setUp() throws Exception {
    freshApp();
    NewsActivity news = openNews(Tag.makeTag(ctx(), Tag.LATEST_NEWS, null, null), 10); // 1001, "The stadium"
    View image = ((ViewSlider) news.findViewById(R.id.slider)).getCurrentView().findViewById(R.id.image);
    waitFor(image::hasOnClickListeners);
    image.performClick();
    // The intent the news screen started is given to a controller-built activity, so the test owns
    // its lifecycle.
    controller = Robolectric.buildActivity(ZoomActivity.class, started(news, ZoomActivity.class)).setup();
    findImage();
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    closeAll();
  }

  private void findImage() throws Exception {
    img = ((ViewSlider) controller.get().findViewById(R.id.slider)).getCurrentView().findViewById(R.id.img);
    // Waits for the decoded drawable and for a layout pass that gives the view its width.
    waitFor(() -> img.getDrawable() != null && img.getWidth() > 0);
  }

  private View view(int id) {
    return controller.get().findViewById(id);
  }

  /** Lets a zoom animation run to its end. */
  private float settle() throws Exception {
    // 250 ms of looper time covers the animation; computeScroll is then called directly so the
    // scale takes its end state before it is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    img.computeScroll();
    return img.getScale();
  }

  @Test
  public void theZoomControlsScaleTheImage() throws Exception {
    assertEquals(View.GONE, view(R.id.count).getVisibility());
    assertEquals(1f, img.getMinScale(), 0.001);
    ZoomControls zoom = (ZoomControls) view(R.id.zoom);
    // In ZoomControls, zoom-out is child 0 and zoom-in is child 1.
    View zoomIn = ((ViewGroup) zoom).getChildAt(1), zoomOut = ((ViewGroup) zoom).getChildAt(0);
    zoomIn.performClick();
    // Each zoom-in multiplies by 1.25, so two steps give 1.25 × 1.25 = 1.5625, and one zoom-out
    // divides back to 1.25.
    assertEquals(1.25f, settle(), 0.001);
    float[] drawn = new float[9];
    img.getImageMatrix().getValues(drawn);
    assertEquals("the image is drawn at the new scale", 1.25f, drawn[Matrix.MSCALE_Y], 0.001);
    zoomIn.performClick();
    assertEquals(1.5625f, settle(), 0.001);
    zoomOut.performClick();
    assertEquals(1.25f, settle(), 0.001);
    view(R.id.zoom_x1).performClick();
    assertEquals(1f, settle(), 0.001);
    zoomIn.performClick();
    settle();
    // Fit brings the scale back to the minimum of 1, and at the minimum zoom-out is disabled.
    view(R.id.zoom_fit).performClick();
    assertEquals(1f, settle(), 0.001);
    assertFalse(zoomOut.isEnabled());
  }

  @Test
  public void aTapTogglesTheCaption() throws Exception {
    View overlay = ((View) img.getParent()).findViewById(R.id.overlay);
    TextView title = overlay.findViewById(R.id.title);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals("The stadium.", title.getText().toString());
    // A tap on the image hides the caption overlay, a second tap shows it again, and a tap on the
    // title hides it too.
    img.performClick();
    assertEquals(View.GONE, overlay.getVisibility());
    img.performClick();
    assertEquals(View.VISIBLE, overlay.getVisibility());
    title.performClick();
    assertEquals(View.GONE, overlay.getVisibility());
  }

  @Test
  public void theZoomIsKeptAcrossRotationAndThenFollowsTheUser() throws Exception {
    ((ViewGroup) view(R.id.zoom)).getChildAt(1).performClick();
    assertEquals(1.25f, settle(), 0.001);
    // recreate destroys and rebuilds the activity, so findImage must fetch the new image view
    // before its scale is read.
    controller.recreate();
    findImage();
    assertEquals(1.25f, img.getScale(), 0.001);
    ((ViewGroup) view(R.id.zoom)).getChildAt(1).performClick();
    assertEquals(1.5625f, settle(), 0.001);
    // A later layout pass must not reset the scale; the user's 1.5625 stays.
    img.requestLayout();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals("a later layout keeps the user's zoom", 1.5625f, img.getScale(), 0.001);
  }

  @Test
  public void aSliderWithNoPagesTakesMovesAndKeys() {
    // With an empty adapter and interception off, the slider must still report a move event and a
    // left key as handled.
    ViewSlider slider = new ViewSlider(controller.get());
    slider.setInterceptTouchEvent(false);
    slider.setAdapter(new ArrayAdapter<Object>(ctx(), R.layout.zoom_item), 0);
    long now = SystemClock.uptimeMillis();
    assertTrue(slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10f, 10f, 0)));
    assertTrue(slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
  }
}
