/*
 * Abstract view that turns raw touches into pointer callbacks for subclasses: down, drag with
 * deltas, up, click and long click. A down records the start point and schedules LONG_CLICK.
 * Moving beyond the touch slop marks the gesture a drag. An up cancels the timer and clicks only
 * if neither a drag nor a handled long click happened. D-pad keys feed the same callbacks: the
 * centre key as synthetic touches, and the arrows as one fixed-size drag per press.
 */
package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class CustomView extends View {

  /**
   * The three defaults are replaced in initView by the system long-press timeout, 12 dp converted
   * to pixels, and the scaled touch slop.
   */
  private int LONG_CLICK_DELAY = 500;
  private float FAKE_MOTION = 12f;
  private float SLOP = 16f;

  private float m_x0 = 0f;
  private float m_y0 = 0f;
  private float m_x = 0f;
  private float m_y = 0f;
  private boolean m_drag = false;
  private boolean m_pressed = false;
  private boolean m_long = false;

  public CustomView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setFocusableInTouchMode(true);
    initView(context);
  }

  public CustomView(Context context) {
    this(context, null);
  }

  private void initView(Context context) {
    ViewConfiguration cfg = ViewConfiguration.get(context);

    LONG_CLICK_DELAY = ViewConfiguration.getLongPressTimeout();
    FAKE_MOTION *= context.getResources().getDisplayMetrics().density;
    SLOP = cfg.getScaledTouchSlop();
  }

  @Override
  public void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);

    if (visibility == VISIBLE)
      invalidate();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = true;
    float step;

    // The sign of the arrow step depends on whether the key event carries a scan code.
    if (event.getScanCode() != 0)
      step = +FAKE_MOTION;
    else
      step = -FAKE_MOTION;

    switch (keyCode) {
      // A touch synthesized at (-1,-1), so pressing and releasing the centre key also drives the
      // long-click timer and the click. Repeats of a held key are part of the same press.
      case KeyEvent.KEYCODE_DPAD_CENTER:
        if (event.getRepeatCount() == 0)
          onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1f, -1f, 0));
        break;

      case KeyEvent.KEYCODE_DPAD_UP:
        // Each arrow press is a down followed by one drag of FAKE_MOTION pixels at (-1, -1); at
        // density 2 that is 24 pixels.
        onPointerDown(-1f, -1f);
        onPointerDrag(-1f, -1f, 0f, +step);
        break;

      case KeyEvent.KEYCODE_DPAD_DOWN:
        onPointerDown(-1f, -1f);
        onPointerDrag(-1f, -1f, 0f, -step);
        break;

      case KeyEvent.KEYCODE_DPAD_LEFT:
        onPointerDown(-1f, -1f);
        onPointerDrag(-1f, -1f, +step, 0f);
        break;

      case KeyEvent.KEYCODE_DPAD_RIGHT:
        onPointerDown(-1f, -1f);
        onPointerDrag(-1f, -1f, -step, 0f);
        break;

      default:
        handled = false;
    }

    return handled;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean handled = true;

    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_CENTER:
        onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1f, -1f, 0));
        break;

      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        onPointerUp(-1f, -1f);
        break;

      default:
        handled = false;
    }

    return handled;
  }

  public float getPointerX() {
    return m_x;
  }

  public float getPointerY() {
    return m_y;
  }

  public boolean isPointerPressed() {
    return m_pressed;
  }

  protected void onPointerDown(float x, float y) {
  }

  protected void onPointerDrag(float x, float y, float dx, float dy) {
  }

  protected void onPointerUp(float x, float y) {
  }

  protected void onPointerClick(float x, float y) {
  }

  /**
   * Returning true suppresses the click that would otherwise follow on release.
   */
  protected boolean onPointerLongClick(float x, float y) {
    return false;
  }

  private Runnable LONG_CLICK = new Runnable() {
    public void run() {
      if (!m_drag && m_pressed) {
        // After the long click the press is ended through a synthetic centre-key up, which sends
        // ACTION_UP; the real up later finds m_pressed false and does nothing.
        m_long = onPointerLongClick(m_x0, m_y0);
        onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, null);
      }
    }
  };

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        m_x = x;
        m_x0 = x;
        m_y = y;
        m_y0 = y;
        m_drag = false;
        m_pressed = true;
        m_long = false;

        onPointerDown(x, y);

        // The timer acts only if the pointer is still pressed and has not become a drag.
        postDelayed(LONG_CLICK, LONG_CLICK_DELAY);

        break;

      case MotionEvent.ACTION_CANCEL:
        // A cancel is treated as a drag, so the fall-through into the up handling never clicks.
        m_drag = true;

      // An up that finds the press already ended, e.g. by the long click, does nothing more.
      case MotionEvent.ACTION_UP:
        if (!m_pressed)
          break;

        m_pressed = false;
        removeCallbacks(LONG_CLICK);
        m_x = x;
        m_y = y;

        onPointerUp(x, y);

        if (!m_drag && !m_long)
          onPointerClick(x, y);

        break;

      case MotionEvent.ACTION_MOVE:
        if (!m_drag) {
          float dx = x - m_x0;
          float dy = y - m_y0;
          
          // Distance is measured from the start point, and once set the drag flag holds for the
          // rest of the gesture. With SLOP 16, a move of (10, 13) is about 16.4 pixels and starts
          // a drag. Its first delta still runs from the down point, so it includes the whole slop
          // distance.
          if (Math.sqrt(dx * dx + dy * dy) > SLOP) {
            m_drag = true;
          }
        }
        
        if (m_drag) {
          float dx = x - m_x;
          float dy = y - m_y;
          
          m_x = x;
          m_y = y;
          
          onPointerDrag(x, y, dx, dy);
        }
        
        break;

      default:
    }

    // Consuming every event keeps the following moves and the up coming to this view.
    return true;
  }

}
