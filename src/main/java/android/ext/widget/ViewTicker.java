/*
 * Holds one child per adapter item stacked in a FrameLayout and shows one at a time, hiding the
 * others as INVISIBLE, with optional in and out animations. startFlipping posts a runnable that
 * advances to the next child each interval and wraps to the first, until stopFlipping removes it.
 * Each adapter change rebuilds every child, reusing detached views. Children are made focusable
 * and clickable: focus sets their selected state, and clicks reach an OnItemClickListener with the
 * child index as the position.
 */
package android.ext.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class ViewTicker extends FrameLayout implements View.OnFocusChangeListener, View.OnClickListener {
    private static final int     DEFAULT_DURATION = 3000;
    /**
     * Shared by all tickers in the process and held while childDrawableStateChanged calls
     * setPressed, so any nested call made meanwhile skips.
     */
    private static View          m_lock = null;

    private ArrayAdapter         m_adapter = null;
    private DataSetObserver      m_observer;
    private AdapterView.OnItemClickListener m_listener;

    private int                  m_selector = 0;
    private Animation            m_in = null;
    private Animation            m_out = null;

    private int                  m_current = 0;
    private int                  m_duration = DEFAULT_DURATION;
    private boolean              m_running = false;

    /**
     * Reads the child count on every run, so wrapping follows the current children; with 3
     * children, child 2 goes to 0. It reposts itself only while m_running is true.
     */
    private Runnable             FLIP = new Runnable() {

        @Override
        public void run() {
            if (m_running) {
                if (++m_current >= getChildCount()) {
                    m_current  = 0;
                }
                setDisplayedChild(m_current);
                postDelayed(FLIP, m_duration);
            }
        }
    };

    private ArrayList<View>      m_recycler = new ArrayList<View>();

    public ViewTicker(Context context) {
        super(context);
    }

    public ViewTicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewTicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //--------------------------------------------------------------------------
    public void setAdapter(ArrayAdapter adapter) {
        if (m_adapter != null) {
            m_adapter.unregisterDataSetObserver(m_observer);
            m_observer = null;
        }
        m_adapter = adapter;

        // A null adapter detaches all children into the recycler.
        if (adapter == null) {
            recycleAllViews();
        }
        else {
            m_observer = new ViewTickerObserver();
            m_adapter.registerDataSetObserver(m_observer);
            // Builds the children at once instead of waiting for the first change.
            m_observer.onChanged();
        }
    }

    public ArrayAdapter getAdapter() {
        return m_adapter;
    }

    //--------------------------------------------------------------------------
    public void setSelector(int resourceId) {
        // Applied only to views the adapter newly creates in obtainView; reused views keep what
        // they already have.
        m_selector = resourceId;
    }

    public int getSelector() {
        return m_selector;
    }

    //--------------------------------------------------------------------------
    public void setInAnimation(Animation anim) {
        m_in = anim;
    }

    public void setOutAnimation(Animation anim) {
        m_out = anim;
    }

    //--------------------------------------------------------------------------
    public void setDisplayedChild(int whichChild) {
        boolean hasFocus = false;

        m_current = whichChild;

        for (int i = 0, l = getChildCount(); i < l; i++) {
            View view = getChildAt(i);

            hasFocus |= view.isFocused();

            // Only a change of visibility animates: the target plays m_in only if it was hidden,
            // and only children that were visible play m_out. An index outside the child range
            // hides every child.
            if (i == whichChild) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);

                    if (m_in != null) {
                        view.startAnimation(m_in);
                    }
                }
            }
            else if (view.getVisibility() == View.VISIBLE) {
                if (m_out != null) {
                    view.startAnimation(m_out);
                }

                // INVISIBLE keeps hidden children in layout, so they are still measured along with
                // the shown one.
                view.setVisibility(View.INVISIBLE);
            }
        }

        // this is a workaround, if set invisible the focused view
        // then focus is lost, so request again if any of the views
        // was focused

        if (hasFocus) {
            requestFocus();
        }
    }

    public int getDisplayedChild() {
        return m_current;
    }

    //--------------------------------------------------------------------------
    public void setFlipInterval(int duration) {
        m_duration = duration;
    }

    //--------------------------------------------------------------------------
    public void startFlipping() {
        m_running = true;
        // A flip already queued is replaced, so a second start does not run a second loop.
        removeCallbacks(FLIP);
        // The first flip happens after a full interval, not right away.
        postDelayed(FLIP, m_duration);
    }

    public void stopFlipping() {
        m_running = false;
        // Clearing the flag alone would make FLIP stop at its next run; removing it also drops the
        // pending post.
        removeCallbacks(FLIP);
    }

    public boolean isFlipping() {
        return m_running;
    }

    //--------------------------------------------------------------------------
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Registered on each child, so a focused child shows through its selected state, for
        // example in the selector background.
        v.setSelected(hasFocus);
    }

    //--------------------------------------------------------------------------
    @Override
    public void childDrawableStateChanged(View child) {
        if (m_lock == null) {
            m_lock = this;
            // Re-applies the child's own pressed state. The lock makes any callback this triggers
            // into a no-op, and the parent's handling then runs once.
            child.setPressed(child.isPressed());
            m_lock = null;

            super.childDrawableStateChanged(child);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        if (m_listener != null) {
            // The index equals the adapter position because the observer adds children in item
            // order; no AdapterView is passed as parent, and the id is always 0.
            int pos = indexOfChild(view);
            m_listener.onItemClick(null, view, pos, 0L);
        }
    }

    //--------------------------------------------------------------------------
    private void recycleAllViews() {
        for (int i = 0, l = getChildCount(); i < l; i++) {
            View view = getChildAt(i);
            // Clears a running in or out animation so it does not carry over when the view is
            // reused.
            view.clearAnimation();

            m_recycler.add(view);
        }
        removeAllViews();

        // Matches the rebuild, where child 0 is the one left visible.
        m_current = 0;
    }

    //--------------------------------------------------------------------------
    private View obtainView(int index) {
        View convertView = null;

        if (m_recycler.size() != 0) {
            // Takes the oldest recycled view, without checking view types.
            convertView = m_recycler.remove(0);
        }

        View view = m_adapter.getView(index, convertView, this);
        if (view != convertView) {

            // setBackgroundResource can replace the view's padding with the drawable's own, so the
            // original padding is saved and restored around it.
            if (m_selector != 0) {

                Rect padding = new Rect(view.getPaddingLeft(), view.getPaddingTop(),
                                        view.getPaddingRight(), view.getPaddingBottom());

                view.setBackgroundResource(m_selector);
                view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            }

            // This setup runs only for views new to this ticker; a returned convert view already
            // has it and is only invalidated.
            view.setFocusable(true);
            view.setOnFocusChangeListener(this);
            view.setClickable(true);
            view.setOnClickListener(this);
        }
        else view.invalidate();

        return view;
    }

    //--------------------------------------------------------------------------
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        m_listener = listener;
    }

    //--------------------------------------------------------------------------
    private class ViewTickerObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            recycleAllViews();

            // Children are added in adapter order with only the first visible, consistent with
            // m_current having been reset to 0.
            for (int i = 0, l = m_adapter.getCount(); i < l; i++) {
                View view = obtainView(i);
                view.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);

                addView(view);
            }
        }
    }
}
