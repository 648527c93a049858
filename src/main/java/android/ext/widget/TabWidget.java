/*
 * A strip of tab views inflated from layout resources, where focusing or clicking a tab selects
 * it. Selecting marks only that child as selected, informs the listener, then forwards the index
 * to a linked TabContent, whose call back here stops at the equality check. When the strip itself
 * gains focus it passes focus on to the selected tab, so keyboard focus lands on the current tab.
 */
package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appyglam.R;

public class TabWidget extends LinearLayout implements View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Index of the selected child, -1 while none is selected.
     */
    private int                 m_selected;
    private LayoutInflater      m_inflater;
    private TabContent          m_content;
    private OnTabChangeListener m_listener;

    /**
     * Constructor used when this widget is created from a layout file.
     */
    public TabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_selected = -1;
        m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The strip and every tab share this focus listener, and onFocusChange tells them apart by
        // comparing the view with this.
        setFocusable(true);
        setOnFocusChangeListener(this);
    }

    /**
     * Constructor used when this widget is created programmatically.
     */
    public TabWidget(Context context) {
        this(context, null);
    }

    //--------------------------------------------------------------------------
    public void setup(TabContent content) {
        // Links both ways: the content keeps a reference back, so selecting a page also moves the
        // strip.
        m_content = content;
        m_content.setup(this);
    }

    //--------------------------------------------------------------------------
    public void addTab(int resourceId, int labelId, int iconId) {
        // Inflated against this parent to get its layout params but not attached; the tab's index
        // is the number of tabs added before it.
        View tab = m_inflater.inflate(resourceId, this, false);
        tab.setFocusable(true);
        tab.setOnFocusChangeListener(this);
        tab.setClickable(true);
        tab.setOnClickListener(this);

        // A zero id skips that part; a nonzero id requires the layout to contain a view with the
        // matching R id.
        if (labelId != 0) {
            TextView label = tab.findViewById(R.id.label);
            label.setText(getResources().getText(labelId));
        }

        if (iconId != 0) {
            ImageView icon = tab.findViewById(R.id.icon);
            icon.setImageResource(iconId);
        }

        addView(tab);
    }

    //--------------------------------------------------------------------------
    public int getTabCount() {
        return getChildCount();
    }

    //--------------------------------------------------------------------------
    public void setCurrentTab(int index) {
        if (m_selected != index) {
            if (index < 0 || index >= getTabCount()) {
                throw new IllegalArgumentException();
            }
            // Only the previous tab is unselected, so at most one child carries the selected
            // state.
            if (m_selected != -1) {
                getChildAt(m_selected).setSelected(false);
            }
            m_selected = index;
            getChildAt(m_selected).setSelected(true);

            // The listener runs before the content page switches.
            if (m_listener != null) {
                m_listener.onTabChanged(index);
            }
            // TabContent calls back with the same index, which now matches m_selected, so that
            // call returns at once.
            if (m_content != null) {
                m_content.setCurrentTab(index);
            }
        }
    }

    //--------------------------------------------------------------------------
    public int getCurrentTab() {
        return m_selected;
    }

    //--------------------------------------------------------------------------
    @Override
    public void onFocusChange(View child, boolean hasFocus) {
        if (child == this) {
            // Focus entering the strip is handed to the selected tab; that tab's focus event then
            // calls setCurrentTab with the current index, which does nothing.
            if (hasFocus && m_selected != -1) {
                getChildAt(m_selected).requestFocus();
            }
        }
        else if (hasFocus) {
            // Moving focus onto another tab, for example with the D-pad, selects it.
            setCurrentTab(indexOfChild(child));
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        setCurrentTab(indexOfChild(view));
    }

    //--------------------------------------------------------------------------
    public void setOnTabChangeListener(OnTabChangeListener listener) {
        m_listener = listener;
    }

    //--------------------------------------------------------------------------
    public interface OnTabChangeListener {
        public void onTabChanged(int index);
    }
}
