package com.torroza.android;

import android.view.View;

/**
 * Receives each TorrozaAdLayout again every time one of its newly started pages finishes loading.
 */
interface TorrozaAdSwitcher {

	/***
	 * Sets the transition animation type to be used while switching ad views.
	 *
	 * @param transition		the animation type
	 */
	void	setAnimationType		(String transition);


	/***
	 * 
	 * Adds an ad view (TorrozaAdLayout) instance to the switcher.
	 *
	 * Called by TorrozaAdLayout when its ad page has finished loading.
	 * 
	 * @param bannerView
	 */
	void	addAdView		(View bannerView);
	
	/***
	 * 
	 * Remove and return an ad view (TorrozaAdLayout) instance from the switcher.
	 * 
	 * @return the removed ad view
	 */
	View	removeAdView	();
	
	/**
	 * Tell if the switcher supports an animation
	 */
	boolean animated();
}
