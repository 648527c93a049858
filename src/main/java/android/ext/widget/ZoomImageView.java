package android.ext.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Scroller;

import com.solvarex.appyglam.R;

import java.lang.reflect.Method;

/**
 * <p>Draw a Drawable object that can be zoomed and scrolled.</p>
 */

public class ZoomImageView extends ImageView {

    /**
     * The listener interface for receiving onScrollChange events.
     */

    public interface OnScrollChangeListener {

        /**
         * Invoked when the scroll offset changed.
         *
         * @param newLeft The new left offset.
         * @param newTop The new top offset.
         * @param oldLeft The old left offset.
         * @param oldTop The old top offset.
         */

        public void onScrollChanged(int newLeft, int newTop, int oldLeft, int oldTop);
    }

    /**
     * The listener interface for receiving onScaleChange events.
     */

    public interface OnScaleChangeListener {

        /**
         * Invoked when the scale changed.
         *
         * @param oldScale The old scale.
         * @param newScale The new scale.
         */

        public void onScaleChanged(float oldScale, float newScale);
    }

    /** The Constant ACTION_MASK from MotionEvent. */
    private static final int ACTION_MASK = 0x000000ff;

    /** The Constant ACTION_POINTER_DOWN from MotionEvent. */
    private static final int ACTION_POINTER_DOWN = 5;

    /** The Constant ACTION_POINTER_MOVE from MotionEvent. */
    private static final int ACTION_POINTER_MOVE = 2;

    /** The Constant ACTION_POINTER_UP from MotionEvent. */
    private static final int ACTION_POINTER_UP = 6;

    /** The Constant ZOOM_DURATION. */
    private static final int ZOOM_DURATION = 200;

    /** The Constant ZOOM_FACTOR. */
    private static final float ZOOM_FACTOR = 1.25f;

    /** The Constant VELOCITY_FACTOR. */
    private static final float VELOCITY_FACTOR = 0.75f;

    /** The m_get pointer count. */
    private static Method m_getPointerCount = null;

    /** The m_get x. */
    private static Method m_getX = null;

    /** The m_get y. */
    private static Method m_getY = null;

    static {
        // If these lookups fail, the fields stay null. The helpers then report one pointer, so the
        // multi-touch path is never taken.
        try {
            m_getPointerCount = MotionEvent.class.getMethod("getPointerCount");
            m_getX = MotionEvent.class.getMethod("getX", Integer.TYPE);
            m_getY = MotionEvent.class.getMethod("getY", Integer.TYPE);
        }
        catch (Throwable t) {
        }
    }

    /** The scroll amount. */
    private float SCROLL_AMOUNT = 40.0f;

    /** The SLOP. */
    private float SLOP = 16.0f;

    /** The m_matrix. */
    private Matrix m_matrix;

    /** The m_scroller. */
    private Scroller m_scroller = null;

    /** The m_tracker. */
    private VelocityTracker m_tracker = null;

    /** The m_scale. */
    private float m_scale = 1.0f;

    /** The m_min scale. */
    private float m_minScale = 0.0f;

    /** The m_max scale. */
    private float m_maxScale = Float.MAX_VALUE;

    /** The m_src scale. */
    private float m_srcScale = 1.0f;

    /** The m_dst scale. */
    private float m_dstScale = 1.0f;

    /** The m_start. */
    private long m_start = -1;

    /** The m_ y0. */
    private float m_y0 = 0.0f;

    /** The m_ y. */
    private float m_y = 0.0f;

    /** The m_x0. */
    private float m_x0;

    /** The m_x. */
    private float m_x;

    /** The m_cx. */
    private float m_cx;

    /** The m_cy. */
    private float m_cy = 0.0f;

    /** The m_span. */
    private float m_span = 0.0f;

    /** The m_drag. */
    private boolean m_drag = false;

    /** The m_pressed. */
    private boolean m_pressed = false;

    /** The m_state. */
    private Bundle m_state = null;

    /** The m_scale listener. */
    private OnScaleChangeListener m_scaleListener;

    /** The m_scroll listener. */
    private OnScrollChangeListener m_scrollListener;

    /**
     * Instantiates a new zoom image view.
     *
     * @param context the context
     */

    public ZoomImageView(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new zoom image view.
     *
     * @param context the context
     * @param attrs the attrs
     */

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.zoomImageViewStyle);
    }

    /**
     * Instantiates a new zoom image view.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setFocusableInTouchMode(true);
        // The MATRIX scale type makes the view draw with the image matrix instead of fitting the
        // drawable.
        setScaleType(ScaleType.MATRIX);
        m_matrix = getImageMatrix();
        m_matrix.setScale(m_scale, m_scale);

        ViewConfiguration config = ViewConfiguration.get(context);
        // The scroll step is in density-independent units. For example, 40 at density 1.5 is 60
        // pixels.
        SCROLL_AMOUNT *= context.getResources().getDisplayMetrics().density;
        SLOP = config.getScaledTouchSlop();
        m_scroller = new Scroller(context);
    }

    /* (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */

    protected @Override void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A deferred bundle is applied once the view has a width. Otherwise the scroll is
        // re-clamped from 0,0, which goes to the top-left, or centers content smaller than the
        // view.
        if (m_state != null && getWidth() > 0) {
            onRestoreInstanceState(m_state);
            m_state = null;
        }
        else {
            updateScroll(0, 0);
        }
    }

    /**
     * Sets the min scale.
     *
     * @param minScale the new min scale
     */

    public void setMinScale(float minScale) {
        // Re-applying the current scale pulls it into the new bounds.
        m_minScale = minScale;
        setScale(m_scale);
    }

    /**
     * Gets the min scale.
     *
     * @return the min scale
     */

    public float getMinScale() {
        return m_minScale;
    }

    /**
     * Sets the max scale.
     *
     * @param maxScale the new max scale
     */

    public void setMaxScale(float maxScale) {
        // Re-applying the current scale pulls it into the new bounds.
        m_maxScale = maxScale;
        setScale(m_scale);
    }

    /**
     * Gets the max scale.
     *
     * @return the max scale
     */

    public float getMaxScale() {
        return m_maxScale;
    }

    /**
     * Sets the scale.
     *
     * @param scale the new scale
     */

    public void setScale(float scale) {
        // The scale is clamped to the min and max, then zoomed about the view center. The center
        // uses integer division.
        updateScale(Math.min(Math.max(m_minScale, scale), m_maxScale), getWidth() / 2, getHeight() / 2);
        invalidate();
    }

    /**
     * Gets the scale.
     *
     * @return the scale
     */

    public float getScale() {
        return m_scale;
    }

    /**
     * Causes the ZoomImageView to animate to the specified scale.
     *
     * @param scale The ending scale.
     */

    public void animateScale(float scale) {
        m_srcScale = m_scale;
        m_dstScale = Math.min(Math.max(m_minScale, scale), m_maxScale);

        // When the clamped target equals the current scale, no animation starts.
        if (m_srcScale != m_dstScale) {
            m_start = System.currentTimeMillis();
            invalidate();
        }
    }

    /**
     * Zoom in.
     */

    public void zoomIn() {
        // Each step multiplies by 1.25. For example, 2.0 goes to 2.5, and zoomOut takes 2.0 to
        // 1.6.
        animateScale(m_scale * ZOOM_FACTOR);
    }

    /**
     * Zoom out.
     */

    public void zoomOut() {
        animateScale(m_scale / ZOOM_FACTOR);
    }

    /* (non-Javadoc)
     * @see android.view.View#computeHorizontalScrollRange()
     */

    protected @Override int computeHorizontalScrollRange() {
        Drawable d = getDrawable();
        // The range is the drawable's intrinsic size times the scale, and 0 without a drawable.
        return (d != null) ? (int)(d.getIntrinsicWidth() * m_scale) : 0;
    }

    /* (non-Javadoc)
     * @see android.view.View#computeVerticalScrollRange()
     */

    protected @Override int computeVerticalScrollRange() {
        Drawable d = getDrawable();
        return (d != null) ? (int)(d.getIntrinsicHeight() * m_scale) : 0;
    }

    /**
     * Compute max scroll x.
     *
     * @return the int
     */

    private int computeMaxScrollX() {
        // Never negative, so content that fits the view gets a fling range of 0..0.
        return Math.max(computeHorizontalScrollRange() - getWidth(), 0);
    }

    /**
     * Compute max scroll y.
     *
     * @return the int
     */

    private int computeMaxScrollY() {
        return Math.max(computeVerticalScrollRange() - getHeight(), 0);
    }

    /**
     * Update scale.
     *
     * @param scale the scale
     * @param cx the x coordinate of the center to scale
     * @param cy the y coordinate of the center to scale
     * @return true, if successful
     */

    private boolean updateScale(float scale, float cx, float cy) {
        boolean changed = false;

        // An unchanged scale returns false without scrolling or notifying the listener.
        if (!(changed = scale != m_scale)) {
            return changed;
        }

        float oldScale = m_scale;
        // m_scale must be updated before updateScroll, because the scroll ranges it clamps against
        // are computed from m_scale.
        m_matrix.setScale((m_scale = scale), scale);
        setImageMatrix(m_matrix);

        // This keeps the content point under cx,cy fixed on screen. For example, scroll 100, cx
        // 200 and scale 1 to 2 give (300 * 2) - 200 = 400.
        float sx = (getScrollX() + cx) * scale / oldScale - cx;
        float sy = (getScrollY() + cy) * scale / oldScale - cy;

        updateScroll(sx, sy);
        onScaleChanged(oldScale, scale);

        return changed = true;
    }

    /**
     * Update scroll.
     *
     * @param sx the scroll x
     * @param sy the scroll y
     * @return true, if successful
     */

    private boolean updateScroll(float sx, float sy) {
        boolean changed = false;
        int dw = computeHorizontalScrollRange() - getWidth();
        int dh = computeVerticalScrollRange() - getHeight();
        // When the content is narrower than the view, dw is negative and half of it is used as the
        // offset, which centers the content. For example, a range of 200 in a 400 wide view gives
        // dx -100. Wider content is clamped to 0..dw.
        int dx = (dw > 0) ? Math.min(Math.max(0, (int)sx), dw) : dw / 2;
        int dy = (dh > 0) ? Math.min(Math.max(0, (int)sy), dh) : dh / 2;

        if (getScrollX() != dx || getScrollY() != dy) {
            scrollTo(dx, dy);
            return changed = true;
        }

        return changed;
    }

    /* (non-Javadoc)
     * @see android.view.View#dispatchKeyEvent(android.view.KeyEvent)
     */

    public @Override boolean dispatchKeyEvent(KeyEvent e) {
        boolean consume = true;

        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    // A running fling is stopped so it does not override the key scroll.
                    if (!m_scroller.isFinished()) {
                        m_scroller.abortAnimation();
                    }

                    float dx = 0;
                    float dy = 0;

                    switch (e.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            dx = -SCROLL_AMOUNT;
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            dx = SCROLL_AMOUNT;
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            dy = -SCROLL_AMOUNT;
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            dy = SCROLL_AMOUNT;
                            break;
                    }

                    float sx = getScrollX() + dx;
                    float sy = getScrollY() + dy;
                    // A D-pad press is consumed only if the scroll actually moved. At an edge it
                    // is reported as unhandled. Key-up events for these keys are always consumed.
                    consume = updateScroll(sx, sy);
                }
                break;
            default:
                consume = super.dispatchKeyEvent(e);
                break;
        }

        return consume;
    }

    /* (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */

    public @Override boolean onTouchEvent(MotionEvent e) {
        boolean consume;

        // m_pressed is cleared so that when the remaining finger lifts after a pinch, there is no
        // drag, fling or click.
        if (getPointerCount(e) > 1) {
            m_pressed = false;
            consume = onMultiTouchEvent(e);
        }
        else {
            consume = true;
            float x = e.getX();
            float y = e.getY();

            if (m_tracker == null) {
                m_tracker = VelocityTracker.obtain();
            }

            m_tracker.addMovement(e);

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Touching down stops a fling in progress.
                    if (!m_scroller.isFinished()) {
                        m_scroller.abortAnimation();
                    }

                    m_x0 = m_x = x;
                    m_y0 = m_y = y;
                    m_drag = false;
                    m_pressed = true;
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (m_pressed) {
                        if (m_drag) {
                            // The difference is last minus current because content scrolls
                            // opposite to the finger.
                            float dx = m_x - x;
                            float dy = m_y - y;
                            float sx = getScrollX() + dx;
                            float sy = getScrollY() + dy;

                            // A move that cannot scroll any further, such as at an edge, returns
                            // false.
                            consume = updateScroll(sx, sy);
                            m_x = x;
                            m_y = y;
                            invalidate();
                        }
                        else {
                            float dx = x - m_x0;
                            float dy = y - m_y0;

                            // A drag starts only after the finger moves past the touch slop. The
                            // anchor is then reset so the content does not jump by the slop
                            // distance.
                            if (Math.sqrt(dx * dx + dy * dy) > SLOP) {
                                m_x0 = m_x = x;
                                m_y0 = m_y = y;
                                m_drag = true;
                                invalidate();
                            }
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    if (m_pressed) {
                        if (m_drag) {
                            // The velocity is in pixels per second, damped by VELOCITY_FACTOR. For
                            // example, 1000 becomes 750.
                            m_tracker.computeCurrentVelocity(1000);
                            int vx = (int)(m_tracker.getXVelocity() * VELOCITY_FACTOR);
                            int vy = (int)(m_tracker.getYVelocity() * VELOCITY_FACTOR);

                            // The int cast truncates, so a speed under about 1.33 pixels per
                            // second does not fling.
                            if (vx != 0 || vy != 0) {
                                int maxX = computeMaxScrollX();
                                int maxY = computeMaxScrollY();

                                // The velocity is negated because scrolling runs opposite to the
                                // finger. The bounds never go below 0.
                                m_scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, maxX, 0, maxY);
                            }
                        }
                        else {
                            // MotionEvent.ACTION_CANCEL does not fire onClick()
                            if (e.getAction() != MotionEvent.ACTION_CANCEL) {
                                performClick();
                            }
                        }
                    }

                    m_drag = false;
                    m_pressed = false;
                    invalidate();
                    // The tracker is obtained on the first event and released on every up or
                    // cancel.
                    m_tracker.recycle();
                    m_tracker = null;
                    break;
                }
            }
        }

        return consume;
    }

    /**
     * Dist.
     *
     * @param x1 the x1 coordinate
     * @param y1 the y1 coordinate
     * @param x2 the x2 coordinate
     * @param y2 the y2 coordinate
     * @return the float
     */

    private static float dist(float x1, float y1, float x2, float y2) {
        return (float)Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * On multi touch event.
     *
     * @param e the event
     * @return true, if successful
     */

    public boolean onMultiTouchEvent(MotionEvent e) {
        float x1 = getX(e, 0);
        float y1 = getY(e, 0);
        float x2 = getX(e, 1);
        float y2 = getY(e, 1);

        // The mask strips the pointer index bits. The move constant has the same value as
        // ACTION_MOVE.
        switch (e.getAction() & ACTION_MASK) {
            case ACTION_POINTER_DOWN: {
                m_cx = (x1 + x2) / 2.0f;
                m_cy = (y1 + y2) / 2.0f;
                m_span = dist(x1, y1, x2, y2);
                break;
            }

            case ACTION_POINTER_UP: {
                // Lifting a finger animates from the current scale to its clamped value. A pinch
                // past the bounds springs back.
                animateScale(m_scale);
                break;
            }

            case ACTION_POINTER_MOVE: {
                float span = dist(x1, y1, x2, y2);
                // A pinch is neither clamped to the min and max scale nor animated. Each move
                // scales by the span ratio about the midpoint taken at pointer down. For example,
                // a span of 100 going to 120 turns 1.0 into 1.2.
                updateScale(m_scale * span / m_span, m_cx, m_cy);
                invalidate();
                // The span is replaced after each move, so the ratios compound instead of being
                // measured from the first span.
                m_span = span;
                break;
            }
        }

        return true;
    }

    /* (non-Javadoc)
     * @see android.view.View#computeScroll()
     */

    public @Override void computeScroll() {
        // The fling position is re-clamped through updateScroll. Posting an invalidate keeps
        // computeScroll running each frame until the scroller finishes.
        if (!m_scroller.isFinished()) {
            m_scroller.computeScrollOffset();
            float sx = m_scroller.getCurrX();
            float sy = m_scroller.getCurrY();

            updateScroll(sx, sy);
            postInvalidate();
        }

        if (m_start != -1) {
            long now = System.currentTimeMillis();
            // The zoom is linear over ZOOM_DURATION milliseconds. For example, from 1.0 to 1.25,
            // 100 ms gives t = 0.5 and scale 1.125.
            float t = (float)(now - m_start) / ZOOM_DURATION;

            if (t > 1.0f) {
                t = 1.0f;
            }

            float scale = m_srcScale + (m_dstScale - m_srcScale) * t;
            // Animated zooms always center on the middle of the view.
            updateScale(scale, getWidth() / 2, getHeight() / 2);

            // t is clamped to exactly 1.0, so this equality reliably ends the animation.
            if (t == 1.0f) {
                m_start = -1;
            }
            else {
                postInvalidate();
            }
        }
    }

    /**
     * Saves the scale and the scroll center into the given bundle.
     *
     * @param state the bundle to write to
     */

    public void onSaveInstanceState(Bundle state) {
        // Min and max scale are stored as 0 and Float.MAX_VALUE so that setScale on restore clamps
        // them to whatever bounds are set then. A view kept fully zoomed out stays fully zoomed
        // out even if the bounds changed.
        float scale = (m_scale != m_maxScale) ? m_scale == m_minScale ? 0.0f : m_scale : Float.MAX_VALUE;
        // This stores the content point under the view center, not the raw scroll offset. The view
        // can then be restored at a different size with the same point centered.
        float sx = getScrollX() + getWidth() / 2;
        float sy = getScrollY() + getHeight() / 2;

        state.putFloat("scale", scale);
        state.putFloat("scrollX", sx);
        state.putFloat("scrollY", sy);
    }

    /**
     * Restores the scale and the scroll center from the given bundle,
     * deferring until the view has been laid out.
     *
     * @param state the bundle to read from
     */

    public void onRestoreInstanceState(Bundle state) {
        // A width of 0 means the view has not been laid out yet. The bundle is kept, and onLayout
        // replays it once the view has a width.
        if (getWidth() == 0) {
            m_state = state;
        }
        else {
            float scale = state.getFloat("scale");
            setScale(scale);

            float sx = state.getFloat("scrollX");
            float sy = state.getFloat("scrollY");
            updateScroll(sx - getWidth() / 2, sy - getHeight() / 2);
        }
    }

    /**
     * Sets the on scale change listener.
     *
     * @param listener the new on scale change listener
     */

    public void setOnScaleChangeListener(OnScaleChangeListener listener) {
        m_scaleListener = listener;
    }

    /**
     * Sets the on scroll change listener.
     *
     * @param listener the new on scroll change listener
     */

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        m_scrollListener = listener;
    }

    /**
     * On scale changed.
     *
     * @param oldScale the old scale
     * @param newScale the new scale
     */

    protected void onScaleChanged(float oldScale, float newScale) {
        if (m_scaleListener != null) {
            m_scaleListener.onScaleChanged(oldScale, newScale);
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onScrollChanged(int, int, int, int)
     */

    protected @Override void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (m_scrollListener != null) {
            m_scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Cross platform function to call the getPointerCount method of a MotionEvent object.
     *
     * @param e the MotionEvent object
     * @return the pointer count
     */

    private int getPointerCount(MotionEvent e) {
        if (m_getPointerCount != null) {
            try {
                return (Integer)m_getPointerCount.invoke(e);
            }
            catch (Throwable t) {
            }
        }

        // Returning 1 sends every event down the single-touch path.
        return 1;
    }

    /**
     * Cross platform function to call the getX method of a MotionEvent object.
     *
     * @param e the MotionEvent object
     * @param index the pointer index
     * @return the x coordinate
     */

    private float getX(MotionEvent e, int index) {
        if (m_getX != null) {
            try {
                return (Float)m_getX.invoke(e, index);
            }
            catch (Throwable t) {
            }
        }

        // The index is ignored here and the first pointer's coordinate is returned.
        return e.getX();
    }

    /**
     * Cross platform function to call the getY method of a MotionEvent object.
     *
     * @param e the MotionEvent object
     * @param index the pointer index
     * @return the y coordinate
     */

    private float getY(MotionEvent e, int index) {
        if (m_getY != null) {
            try {
                return (Float)m_getY.invoke(e, index);
            }
            catch (Throwable t) {
            }
        }

        return e.getY();
    }
}
