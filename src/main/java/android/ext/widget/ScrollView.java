/*
 * A ScrollView that reports taps and key presses to an optional listener as clicks, and reports
 * each scroll with its position range. m_moved records whether any move came since the last down,
 * and a touch up counts as a click only when none did. Arrow keys never count as clicks, but every
 * other key down does, repeats included, before the base class handles the key.
 */
package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class ScrollView extends android.widget.ScrollView {

  private boolean m_moved = false;
  private OnScrollListener m_listener;

  public ScrollView(Context context) {
    super(context);
  }

  public ScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          // Do nothing
          break;

        default:
          performClick(this);
      }
    }

    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Each new touch starts out as a possible click.
        m_moved = false;
        break;

      case MotionEvent.ACTION_UP:
        if (!m_moved)
          performClick(this);
    }

    return super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
        if (!m_moved)
          performClick(this);
        break;

      case MotionEvent.ACTION_MOVE:
        // Any move, however small, rules out the click for this touch.
        m_moved = true;
        break;
    }

    return super.onTouchEvent(event);
  }

  public static interface OnScrollListener {
    public void onClick(View v);
    public void onScrollChanged(int t, int oldt, int min, int max);
  }

  public void setOnScrollListener(OnScrollListener listener) {
    m_listener = listener;
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);

    if (m_listener != null) {
      // The maximum scroll is the content height minus the view height, clamped at zero. Content
      // of 1500 in a view of 800 gives 700; shorter content gives 0.
      int range = computeVerticalScrollRange() - getHeight();

      if (range < 0) range = 0;
      // The minimum is always 0 and only the vertical offsets are passed on.
      m_listener.onScrollChanged(t, oldt, 0, range);
    }
  }

  private void performClick(View v) {
    if (m_listener != null)
      m_listener.onClick(v);
  }

}
