/*
 * Holds at most one ad view and swaps it in without animation: addAdView replaces the current
 * child, removeAdView detaches and returns it (null if none), and visibility changes are passed on
 * to the held view.
 */
package com.torroza.android;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

class PlainSwitcher extends FrameLayout implements TorrozaAdSwitcher {
    private View current;

    public PlainSwitcher(Context context) {
        super(context);
    }

    public void setAnimationType(String type) {}
    public void addAdView(View view) {
        // Adding the view already shown does nothing, so it is never added twice.
        if (current != view) {
            if (current != null) removeView(current);
            current = view;
            addView(current);
        }
    }
    public View removeAdView() {
        if (current != null) removeView(current);
        View old = current;
        current = null;
        return old;
    }
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (current != null) current.setVisibility(visibility);
    }
    public boolean animated() { return false; }
}
