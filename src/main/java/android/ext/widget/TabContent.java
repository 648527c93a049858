/*
 * Shows one page per tab, flipping between children like a ViewFlipper, in one of two modes: plain
 * child views, or activities whose intents are registered with addActivityView and started lazily
 * through one ActivityGroup's LocalActivityManager under the id "<view id>#<tab index>". In
 * activity mode a tab's decor view is added the first time it is shown, so children follow display
 * order rather than tab order. setup links it to a TabWidget, and the two setCurrentTab methods
 * call each other. Each returns early once its stored selection already equals the index, which
 * ends the exchange after one round.
 */
package android.ext.widget;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class TabContent extends ViewFlipper {
    /**
     * Selected tab index, -1 until the first setCurrentTab.
     */
    private int                  m_selected;
    private TabWidget            m_tabs;

    /**
     * Set by the first addActivityView; every later intent must come through this same manager.
     */
    private LocalActivityManager m_manager;
    private ArrayList<Intent>    m_content;

    /**
     * Constructor used when this widget is created from a layout file.
     */
    public TabContent(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_selected = -1;
        m_manager = null;
        m_content = null;

        // FOCUS_AFTER_DESCENDANTS lets a descendant take focus first, and this container takes it
        // only when none does.
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        // setup a hierarchy listener to avoid descendants to gain focus
        // and to change the descendant focusability to AFTER_DESCENDANTS
        // to any added view, so that his descendants can gain focus
        setOnHierarchyChangeListener(
            new ViewGroup.OnHierarchyChangeListener() {

                @Override
                public void onChildViewAdded(View parent, View child) {
                    child.setFocusableInTouchMode(true); // prevent descendants to gain focus
                    if (child instanceof ViewGroup) {
                        ((ViewGroup)child).setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    // nothing to do
                }
            }
        );
    }

    /**
     * Constructor used when this widget is created programmatically.
     */
    public TabContent(Context context) {
        this(context, null);
    }

    //--------------------------------------------------------------------------
    void setup(TabWidget tabs) {
        m_tabs = tabs;
    }

    //--------------------------------------------------------------------------
    public int getTabCount() {
        // In activity mode views exist only for tabs already shown, so the count comes from the
        // registered intents; otherwise each child is one tab.
        return m_content != null ? m_content.size() : getChildCount();
    }

    //--------------------------------------------------------------------------
    public void addActivityView(ActivityGroup group, Intent intent) {
        // A container that already holds children but has no manager was filled with plain views,
        // so activity tabs are refused.
        if (getChildCount() > 0 && m_manager == null) {
            throw new IllegalStateException("TabContent already contains normal View");
        }

        LocalActivityManager manager = group.getLocalActivityManager();
        // The first call fixes the manager; a later call with a different ActivityGroup's manager
        // throws.
        if (m_manager == null || m_manager == manager) {
            m_manager = manager;
        }
        else throw new IllegalStateException("ActivityGroup must be consistent");

        if (m_content == null) {
            m_content = new ArrayList<Intent>();
        }

        // A tab's index is its position in this list, which is the order of addActivityView calls.
        m_content.add(intent);
    }

    //--------------------------------------------------------------------------
    public Activity getActivityAt(int index) {
        if (m_manager != null) {
            // Uses the same id scheme as getContentViewIndex, so tab 2 of a view with id 7 is
            // looked up as "7#2".
            return m_manager.getActivity(getId() + "#" + index);
        }

        throw new IllegalStateException("TabContent does not contains Activities");
    }

    //--------------------------------------------------------------------------
    private int getContentViewIndex(int index) {
        if (m_content != null) {
            Intent intent = m_content.get(index);

            // start activity through LocalActivityManager
            Window window = m_manager.startActivity(getId() + "#" + index, intent);
            View view = window.getDecorView();

            // if the activity had not views before, add the view
            // to this container
            if (view.getParent() == null) {
                this.addView(view);
            }

            view.setVisibility(View.VISIBLE);

            // setup new child index to display
            index = this.indexOfChild(view);
        }
        // Example: tabs shown in the order 2 then 0 put tab 2 at child 0 and tab 0 at child 1, so
        // tab 0 resolves to child 1.
        return index;
    }

    //--------------------------------------------------------------------------
    public void setCurrentTab(int index) {
        if (m_selected != index) {
            // Bounds come from getTabCount, so in activity mode a tab that has never been shown is
            // still valid.
            if (index < 0 || index >= getTabCount()) {
                throw new IllegalArgumentException();
            }
            // Stored before the flip and before the strip is told, so the strip's call back into
            // this method sees an equal index and returns.
            m_selected = index;
            setDisplayedChild(getContentViewIndex(index));

            // Null when no TabWidget has been linked through setup.
            if (m_tabs != null) {
                m_tabs.setCurrentTab(index);
            }
        }
    }

    //--------------------------------------------------------------------------
    public int getCurrentTab() {
        return m_selected;
    }
}
