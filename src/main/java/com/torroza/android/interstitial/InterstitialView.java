/*
 * Wraps an ad's view in a full-screen LinearLayout and queues it as an interstitial, falling back
 * to the ad's own display when there is nothing to queue.
 */
package com.torroza.android.interstitial;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.torroza.android.Ad;
import com.torroza.android.AdLayout;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;

public class InterstitialView extends LinearLayout 
{
public InterstitialView(final Activity appActivity) {
    super(appActivity);
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT);
    params.setMargins(0, 0, 0, 0);
    setLayoutParams(params);
}

/**
 * House videos are queued with an empty page that display() fills later, and other ads need a
 * non-null view; if neither applies, or anything throws, ad.display() gives the result.
 */
public static boolean show(final Ad ad, final TorrozaContext torrozaContext)
{
    try {
        final Activity appActivity = torrozaContext.getActivity();
        final AdLayout adLayout = ad.getLayout(appActivity);
        final InterstitialView page = new InterstitialView(appActivity);
        if (adLayout.isHouseVideo()) {
            return torrozaContext.interstitialLayout().add(appActivity, page, (VideoAd) ad);
        }
        final View adView = adLayout.getView();
        if (adView != null) {
            page.addView(adView);
            return torrozaContext.interstitialLayout().add(appActivity, page);
        }
    }
    catch (Exception e) {
        TorrozaLog.w(ad.getPosition(), "ShowAD:" + e);
    }
	return ad.display();
}

}
