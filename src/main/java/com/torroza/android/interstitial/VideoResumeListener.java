/*
 * Declares a single no-argument callback, onResume, with no return value.
 */
package com.torroza.android.interstitial;

public interface VideoResumeListener
{
    public void onResume();
}
