package com.solvarex.appyglam.advert;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.torroza.android.Constants;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.TorrozaInterstitial;
import com.torroza.android.TorrozaInterstitialListener;
import com.torroza.android.TorrozaListener;

/**
 * Torroza banner or interstitial, over the bundled SDK. The refresh arguments are the network
 * account (DCN) and the ad position, "header" when none is given. Success or failure is reported
 * once per refresh, whatever the banner's own refreshes do afterwards.
 */
public class TorrozaAdvertView extends AdvertView implements TorrozaListener, TorrozaInterstitialListener {
	
	private Activity m_activity;
	private boolean m_fullScreen;
	private FrameLayout m_layout;
	private boolean m_reported;
	
	public TorrozaAdvertView(Activity activity, boolean fullScreen) {
		super(TORROZA, "Torroza");
		m_activity=activity;
		m_fullScreen=fullScreen;
		// Banners live in a layout that exists before the first refresh, the only time the DCN
		// is known.
		if (!fullScreen) m_layout=new FrameLayout(activity);
	}
	
	@Override
	public boolean isFullScreen()
	{
		return m_fullScreen;
	}
	
	@Override
	public boolean isOverlay()
	{
		return m_fullScreen;
	}
	
	@Override
	protected View getView()
	{
		return m_layout;
	}
	
	@Override
	protected void refreshImpl(String dcn, String position) {
		if (position==null || position.length()==0) position=Constants.ADMAX_DEFAULT_POS;
		m_reported=false;
		// With no account the SDK can't start or would fetch for "null": fail so the waterfall moves on.
		if (dcn==null || dcn.length()==0) {
			report(false);
			return;
		}
		TorrozaAdManager.setDCN(dcn);
		if (m_fullScreen) {
			new TorrozaInterstitial(position, m_activity, this);
		}
		else {
			TorrozaAdView adview=new TorrozaAdView(m_activity, position);
			adview.setListener(this);
			m_layout.removeAllViews();
			m_layout.addView(adview, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		}
	}
	
	private void report(boolean success) {
		if (!m_reported) {
			m_reported=true;
			if (success) notifySuccess();
			else notifyFailure();
		}
	}
	
	///////////////////// Torroza listener overrides //////////////////////
	
	@Override
	public void onReceiveAd(TorrozaAdView adView) {
	}
	
	@Override
	public void onDisplayAd(TorrozaAdView adView) {
		report(true);
	}
	
	@Override
	public void onFailedToReceiveAd(TorrozaAdView adView) {
		report(false);
	}
	
	@Override
	public void onInterstitialReceived(TorrozaInterstitial interstitial) {
	}
	
	@Override
	public void onInterstitialFailedToReceive(TorrozaInterstitial interstitial) {
		report(false);
	}
	
	@Override
	public void onInterstitialDisplay(TorrozaInterstitial interstitial) {
		report(interstitial!=null);
	}
	
	@Override
	public void detach()
	{
		if (m_layout!=null) m_layout.removeAllViews();
		super.detach();
	}
}
