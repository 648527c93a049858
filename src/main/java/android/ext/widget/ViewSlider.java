/*
 * Pages horizontally between children, showing one at a time, moved by dragging, flinging, D-pad
 * left and right or setCurrentView, with moves animated by a Scroller. Without an adapter it pages
 * over its own children and m_index is the shown child. With an adapter it keeps at most three
 * children, the items around m_selected, and m_index is the selected item's slot: 0 at the first
 * item, else 1. A snap only changes m_index and shifts m_x0; after the scroll ends dispatchDraw
 * commits it through updateViews and posts the listener call.
 */
package android.ext.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.solvarex.appyglam.R;

import java.util.ArrayList;

public class ViewSlider extends FrameLayout {
    private static final int    ANIM_DURATION = 400; // 0.4 seconds

    /**
     * Both values are replaced in the constructor by the platform's scaled minimum fling velocity
     * (pixels per second) and touch slop (pixels).
     */
    private float               SNAP_VELOCITY = 50; // 50 dips per second
    private float               SLOP          = 16; // 16 dips

    private OnViewChangeListener m_listener;

    private Scroller            m_scroller;
    private VelocityTracker     m_tracker;

    /**
     * Anchor of the current drag. A snap shifts m_x0 by one width, so the offset m_x - m_x0
     * already includes the page change.
     */
    private float               m_x0;
    private float               m_y0;

    /**
     * Latest pointer position, or the Scroller's current x while a snap animates m_x toward m_x0.
     */
    private float               m_x;
    private float               m_y;

    private boolean             m_drag;
    /**
     * Set when a snap moves m_index; dispatchDraw commits the move and clears the flag once the
     * scroll has finished.
     */
    private boolean             m_notify;

    private ArrayAdapter        m_adapter;
    private DataSetObserver     m_observer;

    /**
     * Adapter item count seen at the last observer call; checkDataSetChanged compares the adapter
     * against it.
     */
    private int                 m_count;
    /**
     * Adapter position of the selected item, -1 when there is no adapter.
     */
    private int                 m_selected;
    /**
     * Slot of the shown page among the children.
     */
    private int                 m_index;

    private boolean             m_interceptKeyEvent;
    private boolean             m_interceptTouchEvent;

    /**
     * Views detached from this slider, kept so obtainView can hand them back to the adapter.
     */
    private ArrayList<View>     m_recycler;

    /**
     * Constructor used when this widget is created from a layout file.
     */
    public ViewSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        m_scroller = null;
        m_tracker  = null;
        m_adapter  = null;
        m_count    = 0;

        m_selected = -1;
        m_index    = 0;
        m_interceptKeyEvent = true;
        m_interceptTouchEvent = true;

        m_recycler = new ArrayList<View>();

        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        ViewConfiguration config = ViewConfiguration.get(context);
        SNAP_VELOCITY = config.getScaledMinimumFlingVelocity();
        SLOP = config.getScaledTouchSlop();

        m_scroller = new Scroller(context);
    }

    /**
     * Constructor used when this widget is created programmatically.
     */
    public ViewSlider(Context context) {
        this(context, null);
    }

    /**
     * Constructor used when this widget is defined in a layout file.
     */
    public ViewSlider(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.viewSliderStyle);
    }

    //--------------------------------------------------------------------------
    public void setAdapter(ArrayAdapter adapter, int index) {
        // The old observer is dropped so the previous adapter no longer drives this view.
        if (m_adapter != null) {
            m_adapter.unregisterDataSetObserver(m_observer);
            m_observer = null;
        }
        m_adapter  = adapter;
        m_count    = 0;

        // Views built by a previous adapter are cleared out rather than passed to the new one as
        // convert views.
        this.removeAllViews();
        m_recycler.clear();

        if (adapter != null) {
            // The index is only a request; the observer call below clamps it to the item range and
            // builds the children around it.
            m_selected = index;
            m_index    = index > 0 ? 1 : 0;

            m_observer = new ViewSliderObserver();
            m_adapter.registerDataSetObserver(m_observer);
            m_observer.onChanged();

            notifyViewChanged();
        }
        else {
            m_selected = -1;
            m_index    = 0;
        }
    }

    //--------------------------------------------------------------------------
    public ArrayAdapter getAdapter() {
        return m_adapter;
    }

    //--------------------------------------------------------------------------
    public void setCurrentView(int index) {
        // A snap still running is dropped with its pending commit, so it cannot move the page
        // chosen here.
        m_scroller.abortAnimation();
        // Dropping the drag offset makes the new page appear in place, without a leftover shift.
        m_x = m_x0;
        m_notify = false;

        if (m_adapter != null) {
            m_selected = index;
            m_index    = index > 0 ? 1 : 0;

            // Rebuilds the window of up to three items around the new selection; the observer also
            // clamps an out-of-range index.
            m_observer.onChanged();
            notifyViewChanged();
        }
        else {
            // Without an adapter the index is the child slot itself.
            m_index = index;
            notifyViewChanged();
        }
    }

    //--------------------------------------------------------------------------
    public void setCurrentView(int index, boolean animate) {
        if (animate) {
            int currentIndex = getCurrentViewIndex();

            // Only a direct neighbour is animated, for example going from 3 to 2 snaps back; any
            // other index, or animate false, jumps without animation.
            if (index == currentIndex -1) {
                animateSnap(true);
                return;
            }
            if (index == currentIndex +1) {
                animateSnap(false);
                return;
            }
        }
        setCurrentView(index);
    }

    //--------------------------------------------------------------------------
    public View getCurrentView() {
        if (m_adapter != null) {
            // Throws if the adapter's count changed without an observer notification.
            checkDataSetChanged();
        }
        return getChildAt(m_index);
    }

    //--------------------------------------------------------------------------
    public int getCurrentViewIndex() {
        if (m_adapter != null) {
            checkDataSetChanged();
        }
        return m_adapter != null ? m_selected : m_index;
    }

    //--------------------------------------------------------------------------
    @Override
    protected float getLeftFadingEdgeStrength() {
        // Full strength whenever fading edges are enabled, so both edges stay faded whatever the
        // position.
        return this.isHorizontalFadingEdgeEnabled() ? 1.0f : 0.0f;
    }

    //--------------------------------------------------------------------------
    @Override
    protected float getRightFadingEdgeStrength() {
        return this.isHorizontalFadingEdgeEnabled() ? 1.0f : 0.0f;
    }

    //--------------------------------------------------------------------------
    public void setInterceptKeyEvent(boolean allowIntercept) {
        m_interceptKeyEvent = allowIntercept;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean handled = false;

        // Three cases: with key interception off, keys are dispatched as usual; with touch
        // interception off, the current page gets each key-down first; otherwise D-pad left and
        // right page the slider.
        if (!m_interceptKeyEvent) {
            handled = super.dispatchKeyEvent(e);
        }
        else if (!m_interceptTouchEvent && e.getAction() == KeyEvent.ACTION_DOWN && getCurrentView() != null && getCurrentView().dispatchKeyEvent(e)) {
            handled = true;
        }
        else switch(e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = true;
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    // Both down and up of these keys are consumed, but only the down moves the
                    // slider; left goes to the previous page.
                    animateSnap(e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT);
                }
                break;

            default:
                handled = super.dispatchKeyEvent(e);
                break;
        }
        return handled;
    }

    //--------------------------------------------------------------------------
    public void setInterceptTouchEvent(boolean allowIntercept) {
        m_interceptTouchEvent = allowIntercept;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // With interception off, moves are offered to the current page first, if there is one, for
        // example for its own scrolling.
        if (!m_interceptTouchEvent && e.getAction() == MotionEvent.ACTION_MOVE && getCurrentView() != null) {
            if (getCurrentView().dispatchTouchEvent(e)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(e);
    }

    //--------------------------------------------------------------------------
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Every event passes through onTouchEvent for tracking, and children keep receiving events
        // until a horizontal drag starts; from then on the slider takes them.
        this.onTouchEvent(e);
        return m_drag;
    }

    //--------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        if (m_tracker == null) {
            // Obtained lazily and recycled on up or cancel, so one tracker spans a single gesture.
            m_tracker = VelocityTracker.obtain();
        }
        m_tracker.addMovement(e);

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running snap; m_notify stays set, so that snap's move is still
                // committed at the next draw.
                if (!m_scroller.isFinished()) {
                    m_scroller.abortAnimation();
                }
                m_x0 = m_x = x;
                m_y0 = m_y = y;
                m_drag = false;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                if (!m_drag) {
                    float dx = x - m_x0;
                    float dy = y - m_y0;
                    // A drag starts only when horizontal movement passes the slop while vertical
                    // movement stays under it. Resetting both anchors here avoids a jump by the
                    // slop distance. Example: slop 16, down at x 100, then a move to 120 with y
                    // changed by 5 starts the drag with its anchor at 120.
                    if (Math.abs(dx) > SLOP && Math.abs(dy) < SLOP) {
                        m_x0 = m_x = x;
                        m_y0 = m_y = y;
                        m_drag = true;
                        invalidate();
                    }
                }
                else {
                    m_x = x; m_y = y;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (m_drag) {
                    // Velocity is in pixels per second; a leftward fling, which is negative, moves
                    // to the next page.
                    m_tracker.computeCurrentVelocity(1000);

                    float vx = m_tracker.getXVelocity();
                    float dx = x - m_x0;

                    // A fling above the minimum velocity decides the direction. Otherwise the page
                    // moves only if dragged past half the width, and if not, it springs back.
                    if (Math.abs(vx) > SNAP_VELOCITY) {
                        if (vx < 0) snapToNext();
                        else snapToPrev();
                    }
                    else if (Math.abs(dx) > getWidth() / 2) {
                        if (dx < 0) snapToNext();
                        else snapToPrev();
                    }
                    // Animates m_x to m_x0 so the offset returns to 0. Example: width 480, drag
                    // from 100 to -150, then snapToNext makes m_index 1 and m_x0 -380. The drawn
                    // position stays -480 + 230 = -250, as before, and ends at -480 with page 1 in
                    // view.
                    m_scroller.startScroll((int)m_x, 0, (int)(m_x0 - m_x), 0);
                }
                else if (e.getAction() != MotionEvent.ACTION_CANCEL) {
                    // A touch that never became a drag counts as a click on the slider.
                    this.performClick();
                }
                m_drag = false;
                invalidate();

                m_tracker.recycle();
                m_tracker = null;
                break;
        }
        return true;
    }

    //--------------------------------------------------------------------------
    private void animateSnap(boolean prev) {
        if (!m_scroller.isFinished()) {
            m_scroller.abortAnimation();
        }
        // Starting from zero offset, the snap shifts m_x0 by one width and the scroll below
        // carries m_x there over ANIM_DURATION, so the page slides exactly one width from where it
        // stood.
        m_x0 = m_x = 0;
        m_y0 = m_y = 0;

        if (prev) snapToPrev();
        else snapToNext();

        m_scroller.startScroll((int)m_x, 0, (int)(m_x0 - m_x), 0, ANIM_DURATION);
        invalidate();
    }

    //--------------------------------------------------------------------------
    private void snapToNext() {
        // At the last child nothing changes, so m_notify stays false and the following scroll only
        // returns the offset to 0.
        if (m_index < getChildCount() -1) {
            m_index++;
            m_x0 -= getWidth();
            m_notify = true;
        }
    }

    //--------------------------------------------------------------------------
    private void snapToPrev() {
        // At the first child nothing changes, so the view springs back without a notification.
        if (m_index > 0) {
            m_index--;
            m_x0 += getWidth();
            m_notify = true;
        }
    }

    //--------------------------------------------------------------------------
    // recycle current view
    private void recycleViewAt(int index) {
        // The view is kept for reuse and detached; children after it shift down one slot.
        View view = getChildAt(index);
        m_recycler.add(view);
        removeViewAt(index);
    }

    //--------------------------------------------------------------------------
    private void recycleAllViews() {
        while (getChildCount() > 0) {
            recycleViewAt(0);
        }
    }

    //--------------------------------------------------------------------------
    private View obtainView(int index, View convertView) {
        // With no convert view given, the oldest recycled view is tried.
        if (convertView == null && m_recycler.size() > 0) {
            convertView = m_recycler.remove(0);
        }
        if (convertView != null) {
            // A candidate is reused only if its tag is an item the adapter still knows and that
            // item's view type matches the target's. Otherwise null is passed, so the adapter
            // builds a fresh view.
            int pos = m_adapter.getPosition(convertView.getTag());

            if (pos != -1) {
                int oldType = m_adapter.getItemViewType(pos);
                int newType = m_adapter.getItemViewType(index);
                if (oldType != newType) {
                    convertView = null;
                }
            }
            else convertView = null;
        }
        View view = m_adapter.getView(index, convertView, this);
        // A view returned unchanged is invalidated so its rebound content is redrawn.
        if (view == convertView) {
            view.invalidate();
        }
        return view;
    }

    //--------------------------------------------------------------------------
    private void updateViews() {
        // Runs after a snap: a slot below the selection's own slot means the move was back, above
        // it forward, and the same slot (a snap undone before it ended) no move. Example: selected
        // 5 with children [4,5,6]. Going forward recycles 4 and adds 7, giving [5,6,7] and slot 1.
        if (m_index == (m_selected > 0 ? 1 : 0)) return;
        // Moved back: the item beyond the new neighbourhood is dropped, and unless the first item
        // is now selected, the item before it is added at slot 0. Example: selected 1 with [0,1,2]
        // going to 0 recycles 2 and leaves [0,1].
        if (m_index == 0) {
            m_selected--;

            if (getChildCount() > 2) {
                recycleViewAt(2);
            }
            if (m_selected > 0) {
                View view = obtainView(m_selected -1, null);
                addView(view, 0);
            }
        }
        else {
            // Moved forward: slot 0 is dropped, and the following item is appended if one exists.
            m_selected++;

            if (getChildCount() > 2) {
                recycleViewAt(0);
            }
            if (m_selected < m_count -1) {
                View view = obtainView(m_selected + 1, null);
                addView(view);
            }
        }

        // The slot is recomputed from the new selection, so the already finished scroll keeps the
        // same page on screen.
        m_index = m_selected > 0 ? 1 : 0;
    }

    //--------------------------------------------------------------------------
    @Override
    public void dispatchDraw(Canvas c) {
        // While a snap animates, m_x follows the Scroller and another frame is requested.
        if (!m_scroller.isFinished()) {
            m_scroller.computeScrollOffset();
            m_x = m_scroller.getCurrX();

            postInvalidate();
        }
        else if (m_notify) {
            if (m_adapter != null) {
                checkDataSetChanged();
                updateViews();
            }
            postNotifyViewChanged();

            m_notify = false;
            postInvalidate();
        }

        // Each child is placed one width to the right of the previous, with slot m_index at the
        // drag offset. Example: width 480, m_index 1 and no offset put the children at -480, 0 and
        // 480.
        float x = -m_index * getWidth() + (m_x - m_x0);
        int   count = getChildCount();

        for (int i = 0; i < count; i++) {

            View child = getChildAt(i);

            // offsetLeftAndRight moves by a delta, so the difference from the child's current left
            // edge lands it exactly at x.
            child.offsetLeftAndRight((int)x - child.getLeft());
            x += getWidth();
        }

        super.dispatchDraw(c);
    }

    //--------------------------------------------------------------------------
    private void checkDataSetChanged() {
        if (m_count != m_adapter.getCount()) {
            throw new IllegalStateException(
                "The content of the adapter has changed but ViewSlider " +
                "did not receive a notification");
        }
    }

    //--------------------------------------------------------------------------
    public void setOnViewChangeListener(OnViewChangeListener listener) {
        m_listener = listener;
    }

    //--------------------------------------------------------------------------
    public interface OnViewChangeListener {
        public void onViewChanged(int view);
    }

    //--------------------------------------------------------------------------
    public void notifyViewChanged() {
        if (m_listener  != null) {
            m_listener.onViewChanged(getCurrentViewIndex());
        }
        // Focus is requested again when the slider or a descendant holds it, so it is resolved
        // anew after the page change.
        if (this.hasFocus()) {
            this.requestFocus();
        }
    }

    //--------------------------------------------------------------------------
    private void postNotifyViewChanged() {
        // Deferred to the message queue so the listener never runs inside dispatchDraw.
        this.post(new Runnable() {

            @Override
            public void run() {
                notifyViewChanged();
            }
        });
    }

    //--------------------------------------------------------------------------
    private class ViewSliderObserver extends DataSetObserver {

        //----------------------------------------------------------------------
        @Override
        public void onChanged() {
            m_count = m_adapter.getCount();

            // Clamps the selection into 0..count-1; an empty adapter gives -1.
            m_selected = Math.min(Math.max(m_selected, 0), m_count -1);
            m_index = m_selected > 0 ? 1 : 0;

            if (m_count == 0) {
                recycleAllViews();
            }
            else {
                // The window holds three items, one fewer at the first item and one fewer at the
                // last, so a single item gives 1.
                int i, l, n = 3;

                if (m_selected == 0) n--;
                if (m_selected == m_count -1) n--;

                for (i = 0; i < n; i++) {
                    // Each slot offers its current child, or null past the end, as the convert
                    // view; a different returned view replaces it in the same slot. Example:
                    // selected 5 puts items 4, 5 and 6 in slots 0, 1 and 2.
                    View convertView = getChildAt(i);
                    View view = obtainView(m_selected - m_index + i, convertView);

                    if (view != convertView) {
                        removeView(convertView);
                        addView(view, i);
                    }
                }
                // Leftover children are recycled from slot n each time, since every removal shifts
                // the next one down.
                for (i = n, l = getChildCount(); i < l; i++) {
                    recycleViewAt(n);
                }
            }
        }
    }
}
