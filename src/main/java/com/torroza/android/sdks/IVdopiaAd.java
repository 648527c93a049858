/*
 * Runs one interstitial video request against an SDK reached through reflection. The constructor
 * picks an ad type from adSpaceId and posts CreateInterstitial to the context handler; that
 * runnable initializes the SDK with the site id, asks synchronously whether an ad is available and
 * reports through Listener. Meanwhile the constructor waits on this object's monitor for that
 * answer or the timeout, then passes m_Status to addRequest. display later launches the SDK's
 * activity through the interstitial layout, and init forces the host activity to landscape.
 */
package com.torroza.android.sdks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;

import com.torroza.android.Ad;
import com.torroza.android.AdLayout;
import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;
import com.torroza.android.reports.AdService;
import com.torroza.android.rules.AdTag;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IVdopiaAd extends Ad {

	private static final String SDK_NAME = "IVdopia";
	

	/**
	 * Intent extra through which display passes m_AdType to the SDK activity.
	 */
	private static final String INTENT_EXTRA_KEY_AD_TYPE = "vik_adType";
	private static final int AD_TYPE_IN_APP_VIDEO = 44290;
	private static final int AD_TYPE_PRE_APP_VIDEO = 44289;
	private final Activity m_AppActivity;
	private  IVdopiaAdLayout m_Layout;
	private TorrozaActivity m_TorrozaActivity;
	/**
	 * -2 until Listener answers, then 1 for an available ad or -1 for none; display acts only on
	 * 1.
	 */
	private int m_Status = -2;
	private final String m_SiteID;
	private int m_AdType;

	private static class VDOClasses {

		/**
		 * Same ordering rule as in AdMobAd: loadVDOClass assigns the fields below. They must stay
		 * without initializers, or those initializers would reset the fields after the load.
		 */
		static Class<?> VDOClass = loadVDOClass();
		static Class<?> AdEventListenerClass;
		static Class<?> VDOActivityClass;
		static Method initializeMethod;
		static Method isAdAvailableMethod;
		static Method setListenerMethod;

		/**
		 * Any failed lookup leaves VDOClass null, which makes SDKLoaded return false.
		 */
		private static Class<?> loadVDOClass() {
			Class<?> VDOClass = null;

			try {
				VDOClass = Class.forName("com.vdopia.client.android.VDO");
				AdEventListenerClass = Class
						.forName("com.vdopia.client.android.VDO$AdEventListener");
				VDOActivityClass = Class
						.forName("com.vdopia.client.android.VDOActivity");
				initializeMethod = VDOClass.getDeclaredMethod("initialize",
						String.class, Context.class);
				isAdAvailableMethod = VDOClass.getDeclaredMethod(
						"isAdAvailable", int.class, Context.class);
				setListenerMethod = VDOClass.getDeclaredMethod("setListener",
						AdEventListenerClass);
			} catch (Exception e) {
				VDOClass = null;
				TorrozaLog.e(SDK_NAME, e.toString());
			}
			return VDOClass;
		}

		private static void initialize(String key, Activity activity) {
			try {
				// These methods are static, so the class object passed as receiver is ignored.
				initializeMethod.invoke(VDOClass, key, activity);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "AdManager.setAllowUseOfLocation:"
						+ e);
			}
		}

		/**
		 * Gives false when the call fails, which CreateInterstitial treats the same as no ad.
		 */
		private static boolean isAdAvailable(int adType, Context context) {
			boolean isAvailable = false;
			try {
				isAvailable = (Boolean) isAdAvailableMethod.invoke(VDOClass,
						adType, context);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "AdManager.setAllowUseOfLocation:"
						+ e);
			}
			return isAvailable;
		}

		private static void setListener(Object adEventListener) {
			try {
				setListenerMethod.invoke(VDOClass, adEventListener);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "setListener:" + e);
			}
		}
	}

	/**
	 * Unboxes the Integer arguments of the listener interface and dispatches by method name;
	 * CreateInterstitial calls only its Listener, and calls it directly.
	 */
	private class ListenerProxy implements InvocationHandler {
		Listener obj = new Listener();

		public Object invoke(Object proxy, Method m, Object[] args)
				throws Throwable {
			try {
				if (m.getName().equals("adStart")) {
					obj.adStart((Integer)args[0]);
				} else if (m.getName().equals("noAdsAvailable")) {
					obj.noAdsAvailable((Integer)args[0],(Integer) args[1]);
				} 
			} catch (Exception e) {
				TorrozaLog.w(getPosition(),
						"Listener invoke Exception: " + e);
			}

			return null;
		}
	}

	private class Listener {
		/**
		 * Marks success and installs a view-less layout, which the constructor reads as an ad
		 * being ready; notify wakes the waiting constructor.
		 */
		void adStart(int adType) {
			
			TorrozaLog.i(getPosition(), "IVdopiaAd.adStart: "+adType);
			synchronized (IVdopiaAd.this) {
				m_Status = 1;
				m_Layout = new IVdopiaAdLayout();
				IVdopiaAd.this.notify();
			}
		}

		/**
		 * Only the failure status is recorded; the sleep argument is not used.
		 */
		void noAdsAvailable(int adType, int sleep) {
			
			TorrozaLog.i(getPosition(),
					"IVdopiaAd.noAdsAvailable: "+adType);
			synchronized (IVdopiaAd.this) {
				m_Status = -1;
				IVdopiaAd.this.notify();
			}
		}
	}

	/**
	 * Runs on the handler thread. The availability check is synchronous, so the answer reaches
	 * Listener before run returns.
	 */
	private class CreateInterstitial implements Runnable {

		public void run() {

			VDOClasses.initialize(m_SiteID, m_AppActivity);

			ListenerProxy listener = new ListenerProxy();
			boolean available = VDOClasses.isAdAvailable(m_AdType, m_AppActivity);
			if (available) {
				listener.obj.adStart(m_AdType);
			} else {
				listener.obj.noAdsAvailable(m_AdType,0);
			}
		}
	}

	public IVdopiaAd(TorrozaContext context, AdService service, Activity activity,
			AdTag adTag, int timeout) {

		super(context, service);

		m_SiteID = adTag.siteId;
		m_AppActivity = activity;
	
		// Case-insensitive: "InApp" selects the in-app video type, and any other id selects the
		// pre-app type.
		if (adTag.adSpaceId.length() > 1 && adTag.adSpaceId.equalsIgnoreCase("inapp")) {
			m_AdType = IVdopiaAd.AD_TYPE_IN_APP_VIDEO;  
		} else {
			m_AdType = IVdopiaAd.AD_TYPE_PRE_APP_VIDEO;
		}

		// With no handler the request is never made, so the wait below runs its full timeout and
		// m_Status stays -2.
		Handler h = context.getHandler();
		if (h != null) {
			h.post(new CreateInterstitial());
		}
		
		synchronized (this) {
			try {
				// The request may already have answered before this point.
				if (m_Status == -2)
					wait(timeout);
				// A null layout means no ad was available or nothing answered in time.
				if (m_Layout == null) {
					// m_TorrozaActivity is set only by init, so it is closed here only if init has
					// already run.
					if (m_TorrozaActivity != null) {
						m_TorrozaActivity.finish();
					}
				}
			} catch (Exception e) {
			}
		}
		addRequest(m_Status, adTag);

		
    }
		
	/**
	 * Records the host activity and locks it to landscape; unlike AdMobAd, it shows nothing
	 * itself.
	 */
	@Override
	public void init(TorrozaActivity torrozaActivity) {
		m_TorrozaActivity = torrozaActivity;
		m_TorrozaActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * After a successful answer, builds an intent for the SDK's activity carrying the ad type and
	 * has the interstitial layout start it.
	 */
	@Override
	public synchronized boolean display() {

		if (m_Status == 1) {

			Intent info = new Intent(m_AppActivity, VDOClasses.VDOActivityClass);
			info.putExtra(INTENT_EXTRA_KEY_AD_TYPE, m_AdType);

			return m_TorrozaContext.interstitialLayout().add(m_AppActivity, info, this);

		} else {
			return false;
		}
	}

	@Override
	public AdLayout getLayout(Activity activity) {
		return m_Layout;
	}
	
	private class IVdopiaAdLayout extends AdLayout {
		@Override
		public View getView() {
			return null;
		}
	}

	/**
	 * First access runs the static load in VDOClasses.
	 */
	public static boolean SDKLoaded() {
		if (VDOClasses.VDOClass != null) {
			return true;
		} else {
			return false;
		}
	}
	

}
