/*
 * Common base for ad network views: a static factory maps a network id to its subclass, and each
 * subclass supplies the Android view and issues requests in refreshImpl. Callers attach the view
 * to a parent, call refresh with an ad space id and extra value, and can later re-request with the
 * stored pair. Subclasses report results through notifySuccess and notifyFailure, which reach the
 * listener on the thread that constructed the object. Colour setters only store values for
 * subclasses to read.
 */
package com.solvarex.appyglam.advert;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

public abstract class AdvertView {
	
	public static final int ADMOB = 1;
	public static final int ADINSIDE = 2;
	public static final int MILLENNIAL = 7;
	public static final int ADFONIC = 8;
	public static final int SMARTAD = 10;
	public static final int TORROZA = 12;
	public static final int YUME = 13;
	public static final int INMOBI = 14;
	public static final int VAST = 15;
	public static final int MADVERTISE = 16;
	public static final int MOPUB = 17;
	
	private int m_id;
	private String m_name;
	protected int m_backgroundColor=0xFF000000;
	protected int m_primaryColor=0xFFFFFFFF;
	protected int m_secondaryColor=0xFFCCCCCC;
	/**
	 * runOnUiThread treats the constructing thread as the UI thread, and this Handler posts to
	 * that thread's looper, so instances must be built on the UI thread.
	 */
	private Handler m_handler=new Handler();
	private Thread m_uiThread=Thread.currentThread();
	private String m_adspaceId;
	private String m_extra;
	private AdvertListener m_listener;

	/**
	 * Ids without a case here throw IllegalArgumentException; ADFONIC ignores the fullScreen flag.
	 */
	public static AdvertView createAdvertView(Activity activity, int id, boolean fullScreen) {
		switch (id) {
			case ADMOB: return new GoogleAdsAdvertView(activity, fullScreen);
			case ADINSIDE: return new AdInsideAdvertView(activity, fullScreen);
			case MILLENNIAL: return new MillennialAdvertView(activity, fullScreen);
			case ADFONIC: return new AdfonicAdvertView(activity);
			case SMARTAD: return new SmartAdAdvertView(activity, fullScreen);
			case TORROZA: return new TorrozaAdvertView(activity, fullScreen);
			case INMOBI: return new InMobiAdvertView(activity, fullScreen);
			case MADVERTISE: return new MadvertiseAdvertView(activity, fullScreen);
			case MOPUB: return new MoPubAdvertView(activity, fullScreen);
			default: throw new IllegalArgumentException("Unknown advertiser ID: "+id);
		}
	}
	
	protected AdvertView(int id, String name) {
		m_id=id;
		m_name=name;
	}
	
	public int getId()
	{
		return m_id;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public boolean isFullScreen()
	{
		return false;
	}
	
	public boolean isOverlay()
	{
		return false;
	}
	
	public void setBackgroundColor(int argbColor)
	{
		m_backgroundColor=argbColor;
	}
	
	public void setPrimaryTextColor(int argbColor)
	{
		m_primaryColor=argbColor;
	}
	
	public void setSecondaryTextColor(int argbColor)
	{
		m_secondaryColor=argbColor;
	}
	
	protected abstract View getView();

	public void attach(ViewGroup parent, ViewGroup.LayoutParams layoutParams)
	{
		// Adds the view only when one exists and has no parent, so repeated attach calls do
		// nothing.
		if (getView()!=null && getView().getParent()==null) parent.addView(getView(), layoutParams);
	}
	
	public void detach()
	{
		if (getView()!=null && getView().getParent()!=null) {
			ViewGroup parent=(ViewGroup)getView().getParent();
			parent.removeView(getView());
		}
	}
	
	public int getWidth()
	{
		// With no view, as in subclasses that build none, width and height read 0 and visibility
		// reads GONE.
		return (getView()!=null) ? getView().getWidth() : 0;
	}
	
	public int getHeight()
	{
		return (getView()!=null) ? getView().getHeight() : 0;
	}

	public void setVisibility(int visibility)
	{
		if (getView()!=null) getView().setVisibility(visibility);
	}
	
	public int getVisibility()
	{
		return (getView()!=null) ? getView().getVisibility() : View.GONE;
	}

	public String getAdspaceId() {
		return m_adspaceId;
	}
	
	public String getExtra() {
		return m_extra;
	}
	
	public void refresh(String adspaceId, String extra) {
		m_adspaceId=adspaceId;
		m_extra=extra;
		refreshImpl(adspaceId, extra);
	}
	
	public void refresh() {
		// Requires an earlier refresh with a non-null ad space id.
		if (m_adspaceId==null) throw new IllegalStateException();
		refreshImpl(m_adspaceId, m_extra);
	}
	
	protected void runOnUiThread(Runnable task) {
		// Runs synchronously on the captured thread; from any other thread the task is posted to
		// its Handler, so the listener is always called there.
		if (Thread.currentThread()==m_uiThread) task.run();
		else m_handler.post(task);
	}
	
	public void setListener(AdvertListener listener) {
		m_listener=listener;
	}
	
	protected void notifySuccess() {
		if (m_listener!=null) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					m_listener.onSuccess(AdvertView.this);
				}
			});
		}
	}
	
	protected void notifyFailure() {
		if (m_listener!=null) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					m_listener.onFailure(AdvertView.this);
				}
			});
		}
	}
	
	protected abstract void refreshImpl(String adspaceId, String extra);
}
