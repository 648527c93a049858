package com.torroza.android;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.torroza.android.interstitial.InterstitialLayout;

/**
 * The banner view of a position. It shows the ads its position's fetcher hands it, refreshes
 * them every DEFAULT_AD_REFRESH_INTERVAL ms while it is attached to a window, and tells its
 * TorrozaListener. A click on an ad is passed to the view's OnClickListener.
 */
public class TorrozaAdView extends FrameLayout
{
	private final Activity				m_Activity;
	private final String				m_Position;
	private final PlainSwitcher			m_Switcher;
	private final TorrozaAdFetcher		m_Fetcher;
	private final AdViewContext			m_Context = new AdViewContext();
	private TorrozaListener				m_Listener;
	/**
	 * The ad last handed to the view with its layout, and the ad now on show.
	 */
	private Ad							m_Ad;
	AdLayout							m_Layout;
	private volatile Ad					m_Shown;

	private final View.OnClickListener	m_ClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			view.performClick();
		}
	};

	public TorrozaAdView(Activity activity, String position)
	{
		super(activity);
		TorrozaAdManager.init(activity);
		m_Activity = activity;
		m_Position = position;
		m_Switcher = new PlainSwitcher(activity)
		{
			@Override
			public void addAdView(View view)
			{
				super.addAdView(view);
				adShown();
			}
		};
		m_Switcher.setAnimationType(Constants.DEFAULT_ANIMATION_TYPE);
		addView(m_Switcher, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		m_Fetcher = TorrozaAdFetcher.getFetcher(position);
	}

	public void setListener(TorrozaListener listener)
	{
		m_Listener = listener;
	}

	/**
	 * True once an ad is on show, so that its report may go.
	 */
	boolean readyToReport()
	{
		return(m_Shown != null);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (m_Fetcher.add(m_Context))
			m_Context.nudgeAdFetcher();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		m_Fetcher.remove(m_Context);
		super.onDetachedFromWindow();
	}

	/**
	 * On the UI thread: replaces the ad on show by the new one. A WebView ad enters the switcher
	 * itself once its page is loaded; another kind is put in at once.
	 */
	private void display(Ad ad)
	{
		ad.setSwitcher(m_Switcher);
		ad.setSize(getWidth() > 0 ? getWidth() : (int) (320 * TorrozaContext.s_Dip2Px), (int) (50 * TorrozaContext.s_Dip2Px));
		ad.setAttributes(null, null, "center");
		ad.setAdView(this);
		AdLayout layout = ad.getLayout(m_Activity);
		if (layout == null)
		{
			m_Context.failed();
			return;
		}
		layout.setOnClickListener(m_ClickListener, this);
		if (m_Layout != null)
		{
			// the old page, if still loading, must not enter the switcher any more
			m_Ad.setSwitcher(null);
			m_Switcher.removeAdView();
			m_Layout.destroyWebView();
		}
		m_Ad = ad;
		m_Layout = layout;
		if (m_Listener != null)
			m_Listener.onReceiveAd(this);
		if (!(layout.getView() instanceof TorrozaAdLayout))
			m_Switcher.addAdView(layout.getView());
	}

	/**
	 * Called each time the switcher gets a view; reports the ad once.
	 */
	private void adShown()
	{
		if (m_Ad != null && m_Ad != m_Shown)
		{
			m_Shown = m_Ad;
			m_Ad.readyToReport();
			if (m_Listener != null)
				m_Listener.onDisplayAd(this);
		}
	}

	private class AdViewContext extends TorrozaContext
	{
		/**
		 * When the next ad is due, in System.currentTimeMillis() time; FROZEN while an MM4RM ad
		 * is expanded.
		 */
		private volatile long	m_NextFetch = 0;

		private void schedule()
		{
			m_NextFetch = System.currentTimeMillis() + Constants.DEFAULT_AD_REFRESH_INTERVAL;
		}

		@Override
		public void nudgeAdFetcher()
		{
			synchronized (m_Fetcher)
			{
				m_Fetcher.notify();
			}
		}

		@Override
		public boolean readyForAdFetch()
		{
			return(System.currentTimeMillis() >= m_NextFetch);
		}

		@Override
		public void failed()
		{
			schedule();
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if (m_Listener != null)
						m_Listener.onFailedToReceiveAd(TorrozaAdView.this);
				}
			});
		}

		@Override
		public View getView()
		{
			return(TorrozaAdView.this);
		}

		@Override
		public Activity getActivity()
		{
			return(m_Activity);
		}

		@Override
		public boolean visible()
		{
			return(isShown());
		}

		@Override
		public boolean showAd(final Ad newAd)
		{
			schedule();
			post(new Runnable()
			{
				@Override
				public void run()
				{
					display(newAd);
				}
			});
			return(true);
		}

		@Override
		public boolean mm4rmExpanded(Ad ad)
		{
			m_NextFetch = Constants.FROZEN;
			return(true);
		}

		@Override
		public void mm4rmRestored(Ad ad)
		{
			schedule();
		}

		@Override
		public void SDKAdVisible(final boolean visible)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					m_Switcher.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			});
		}

		@Override
		public String getPosition()
		{
			return(m_Position);
		}

		@Override
		public InterstitialLayout interstitialLayout()
		{
			return(null);
		}
	}
}
