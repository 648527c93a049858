/*
 * Wraps one ad request to an SDK that is reached only through reflection, in interstitial or
 * banner form. The constructor pushes targeting and publisher settings into the SDK's static
 * manager and posts the creation of a banner view or interstitial to another thread. It then
 * blocks on this object's monitor until a listener callback notifies it or the timeout passes, and
 * reports m_Status through addRequest. Dynamic proxies turn the SDK's listener interfaces into
 * calls on inner classes, which set m_Status and m_Layout under that same monitor. display and
 * init later show a received interstitial in the host activity.
 */
package com.torroza.android.sdks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.torroza.android.Ad;
import com.torroza.android.AdLayout;
import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;
import com.torroza.android.reports.AdService;
import com.torroza.android.rules.AdTag;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AdMobAd extends Ad {

	private final Activity m_AppActivity;
	private AdLayout m_Layout;
	private InterstitialListenerProxy m_InterstitialListenerProxy;
	/**
	 * Holds the SDK interstitial object passed to onReceiveInterstitial; init shows it, or
	 * finishes the host activity while it is still null.
	 */
	private Object m_AdMobInterstitialAd = null;
	private TorrozaActivity m_TorrozaActivity;
	/**
	 * Request outcome shared by the callbacks and the constructor under this object's monitor: -2
	 * means no callback has answered yet, -1 a failure and 1 an ad received. display acts only on
	 * 1.
	 */
	private int m_Status = -2;
	/**
	 * Index into the SDK's interstitial event values, taken in their declaration order, so
	 * APP_START 0 selects the first value.
	 */
	private int m_AdType;

	private static final String SDK_NAME = "AdMob";

	private static final int APP_START = 0;
	private static final int SCREEN_CHANGE = 1;
	private static final int PRE_ROLL = 2;
	private static final int POST_ROLL = 3;
	private static final int OTHER = 4;

	/**
	 * Runs on the context handler's thread: builds the listener proxy, creates and requests the
	 * interstitial, then waits up to 2000 ms on this object's monitor. That wait releases the
	 * monitor so callbacks and the constructor can proceed, and a notifyAll from
	 * InterstitialListener ends it early.
	 */
	private class CreateInterstitial implements Runnable {
		public void run() {

			// Kept in the field so the constructor can later null it, which makes
			// InterstitialListenerProxy drop late callbacks.
			m_InterstitialListenerProxy = new InterstitialListenerProxy();

			Object listenerProxy = Proxy.newProxyInstance(
					AdMobInterstitialAdClass.InterstitialAdListenerClass
							.getClassLoader(),
					new Class[] { AdMobInterstitialAdClass.InterstitialAdListenerClass },
					m_InterstitialListenerProxy);
			Object interstitialAd = AdMobInterstitialAdClass.create(
					m_AdType, listenerProxy);
			AdMobInterstitialAdClass.requestAd(interstitialAd, m_AppActivity);
			synchronized (AdMobAd.this) {
				try {
					AdMobAd.this.wait(2000);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Posted to the context view's thread so the banner view is built there; the layout is
	 * published under the monitor the constructor waits on.
	 */
	private class CreateAD implements Runnable {
		public void run() {
			synchronized (AdMobAd.this) {
				m_Layout = new AdMobAdLayout(m_AppActivity);
			}
		}
	}

	/**
	 * Layout for a received interstitial, which has no view of its own.
	 */
	private class AdMobInterstitialLayout extends AdLayout {
		@Override
		public View getView() {
			return null;
		}
	}

	/**
	 * Routes the SDK's interstitial listener calls by method name. Once the constructor has nulled
	 * m_InterstitialListenerProxy after its wait, callbacks arriving later change nothing, so a
	 * late answer cannot alter a request already reported.
	 */
	private class InterstitialListenerProxy implements InvocationHandler {
		InterstitialListener m_Listener = new InterstitialListener();

		public Object invoke(Object proxy, Method m, Object[] args)
				throws Throwable {
			try {
				synchronized (AdMobAd.this) {
					
					if (m_InterstitialListenerProxy == null) {
						return null;
					}

					if (m.getName().equals("onReceiveInterstitial")) {
						m_Listener.onReceiveInterstitial(args[0]);
					} else if (m.getName()
							.equals("onFailedToReceiveInterstitial")) {
						m_Listener.onFailedToReceiveInterstitial(args[0]);
					}

				}
			} catch (Exception e) {
				TorrozaLog.w(getPosition(), "InterstitialListener invoke Exception: "
						+ e);
			}

			return null;
		}
	}

	private class InterstitialListener {

		public void onFailedToReceiveInterstitial(Object ad) {
			synchronized (AdMobAd.this) {
				m_Status = -1;
				AdMobAd.this.notifyAll();
			}

			TorrozaLog.i(getPosition(),
					"AdMobAd.onFailedToReceiveInterstitial");
		}

		/**
		 * Marks success, installs a view-less layout and keeps the ad for init. notifyAll wakes
		 * both the waiting constructor and the CreateInterstitial runnable.
		 */
		public void onReceiveInterstitial(Object ad) {
			synchronized (AdMobAd.this) {
				m_Status = 1;
				m_Layout = new AdMobInterstitialLayout();
				m_AdMobInterstitialAd = ad;
				AdMobAd.this.notifyAll();
			}
			TorrozaLog.i(getPosition(),
					"AdMobAd.onReceiveInterstitial");
		}
	}

	/**
	 * Dispatches banner listener calls by method name to Listener, logging and swallowing any
	 * exception.
	 */
	private class ListenerProxy implements InvocationHandler {
		Listener m_Listener = new Listener();

		public Object invoke(Object proxy, Method m, Object[] args)
				throws Throwable {
			try {
				if (m.getName().equals("onReceiveAd")) {
					m_Listener.onReceiveAd(args[0]);
				} else if (m.getName().equals("onFailedToReceiveAd")) {
					m_Listener.onFailedToReceiveAd(args[0]);
				}
			} catch (Exception e) {
				TorrozaLog.w(getPosition(), "Listener invoke Exception: "
						+ e);
			}

			return null;
		}
	}

	private class Listener {
		/**
		 * Leaves the listener attached to the view, so after its wait the constructor discards the
		 * layout as well.
		 */
		void onFailedToReceiveAd(Object ad) {
			synchronized (AdMobAd.this) {
				m_Status = -1;
				AdMobAd.this.notify();
			}
		}

		/**
		 * Detaching the listener from the view is the success marker the constructor checks; a
		 * view that still has a listener after the wait is treated as failed or unanswered and
		 * dropped. notify wakes the constructor, the only waiter in banner mode.
		 */
		void onReceiveAd(Object ad) {
			synchronized (AdMobAd.this) {
				m_Status = 1;
				if (m_Layout != null) {
					AdMobAdViewClass.setAdListener(m_Layout.getView(), null);
				}
				AdMobAd.this.notify();
			}
		}
	}

	/**
	 * Builds the SDK banner view by reflection and wires it up. The listener proxy routes ad
	 * callbacks to Listener, the layout params pin the view full width at the top left of a
	 * RelativeLayout, and a click is passed to notifyClick only when addEvent returns true.
	 */
	private class AdMobAdLayout extends AdLayout {

		private final View m_AdView;

		public AdMobAdLayout(Activity activityContext) {
			Object listenerProxy = Proxy
					.newProxyInstance(AdMobAdViewClass.AdListenerClass
							.getClassLoader(),
							new Class[] { AdMobAdViewClass.AdListenerClass },
							new ListenerProxy());

			// create returns null when the reflective constructor call fails, with the error
			// logged.
			m_AdView = AdMobAdViewClass.create(activityContext);
			AdMobAdViewClass.setAdListener(m_AdView, listenerProxy);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.setMargins(0, 0, 0, 0);
			m_AdView.setLayoutParams(params);

			m_AdView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (addEvent()) {
						notifyClick();
					}
				}
			});

		}

		@Override
		public View getView() {
			return m_AdView;
		}
	}

	public AdMobAd(TorrozaContext context, AdService service, Activity activity,
			AdTag adTag, int timeout) {

		super(context, service);

		m_AppActivity = activity;

		// Calendar.MONTH is zero-based and is forwarded unchanged, so a birthday in March is
		// passed as month 2.
		GregorianCalendar birthday = TorrozaAdManager.getBirthday();
		if (birthday != null) {
			AdMobAdManagerClass.setBirthday(birthday.get(Calendar.YEAR),
					birthday.get(Calendar.MONTH),
					birthday.get(Calendar.DAY_OF_MONTH));
		}

		// The enum ordinal is handed on, and setGender forwards only ordinals 0 and 1.
		if (TorrozaAdManager.getGender() != null) {
			int gender = TorrozaAdManager.getGender().ordinal();
			AdMobAdManagerClass.setGender(gender);
		}

		if (TorrozaAdManager.getPostCode() != null) {
			AdMobAdManagerClass.setPostalCode(TorrozaAdManager.getPostCode());
		}

		// In test mode the id from getMD5Uuid is registered as the only test device.
		if (TorrozaAdManager.isTestMode()) {
			String[] testDeviceIds = new String[] { TorrozaContext
					.getMD5Uuid() };

			AdMobAdManagerClass.setTestDevices(testDeviceIds);
			AdMobAdManagerClass.setTestAction("canvas");
		}

		// The same site id serves as both the banner and the interstitial publisher id.
		AdMobAdManagerClass.setPublisherId(adTag.siteId);
		AdMobAdManagerClass.setInterstitialPublisherId(adTag.siteId);

		// A non-null interstitial layout selects the interstitial path; otherwise a banner view is
		// requested.
		if (context.interstitialLayout() != null) {
			
			
			// Maps adSpaceId case-insensitively to an event index: "PreRoll" gives PRE_ROLL 2, and
			// any unknown id gives OTHER 4.
			if (adTag.adSpaceId.length() > 1 && adTag.adSpaceId.equalsIgnoreCase("inapp")) {
				m_AdType = AdMobAd.SCREEN_CHANGE;
			} else 
			if (adTag.adSpaceId.length() > 1 && adTag.adSpaceId.equalsIgnoreCase("preapp")) {
				m_AdType = AdMobAd.APP_START;
			} else
			if (adTag.adSpaceId.length() > 1 && adTag.adSpaceId.equalsIgnoreCase("preroll")) {
				m_AdType = AdMobAd.PRE_ROLL;
			} else
			if (adTag.adSpaceId.length() > 1 && adTag.adSpaceId.equalsIgnoreCase("postroll")) {
				m_AdType = AdMobAd.POST_ROLL;
			} else {
				m_AdType = AdMobAd.OTHER;
			}

			// the interstitial is always requested as an app-start event
			m_AdType = AdMobAd.APP_START;
			
			
			
			
			
			
			
			
			// With no handler nothing is posted, so no callback can arrive and the wait below runs
			// its full timeout with m_Status still -2.
			Handler h = context.getHandler();
			if (h != null) {
				h.post(new CreateInterstitial());
			}

			timeout = 5000; // force short for interstitial

		} else {

			context.getView().post(new CreateAD());

		}

		// A single bounded wait, not a loop: it ends at the first notify or notifyAll, or at the
		// timeout, and the state read afterwards decides the outcome. Example: a banner answered
		// by onFailedToReceiveAd wakes this early with m_Status -1 and its listener still
		// attached, so the layout is dropped.
		synchronized (this) {
			try {
				wait(timeout);
				if (m_Layout != null) {
					if (context.interstitialLayout() != null) {
						// Nulling the proxy field stops InterstitialListenerProxy from handling
						// any later callbacks.
						m_InterstitialListenerProxy = null;
					} else {
						if (AdMobAdViewClass.getAdListener(m_Layout
								.getView()) != null) {
							AdMobAdViewClass.setAdListener(m_Layout
									.getView(), null);
							m_Layout = null;
						}
					}
				} else {
					if (context.interstitialLayout() != null) {
						// m_TorrozaActivity is set only by init, so the host activity is finished
						// only if init has already run.
						if (m_TorrozaActivity != null) {
							m_TorrozaActivity.finish();
						}
						m_InterstitialListenerProxy = null;
					}
				}
			} catch (Exception e) {
			}
		}

		// Reports the final status, which stays -2 when nothing answered within the timeout.
		addRequest(m_Status, adTag);

	}

	/**
	 * First access triggers the static load in AdMobAdManagerClass. This returns true only when
	 * every reflective lookup there succeeded, including the view and interstitial ones.
	 */
	public static boolean SDKLoaded() {
		if (AdMobAdManagerClass.AdMobAdManager != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called with the host activity: shows the received interstitial in it, or finishes it at once
	 * when none arrived.
	 */
	@Override
	public void init(TorrozaActivity torrozaActivity) {

		m_TorrozaActivity = torrozaActivity;

		if (m_AdMobInterstitialAd != null) {
			AdMobInterstitialAdClass.show(m_AdMobInterstitialAd,
					m_TorrozaActivity);
		} else {
			m_TorrozaActivity.finish();
		}

	}

	/**
	 * Recognises the result intent of this SDK's activity by its boolean "admob_activity" extra; a
	 * null intent gives false.
	 */
	@Override
	public boolean activityFinished(Intent info) {
		return (info != null && info.getBooleanExtra("admob_activity", false));
	}

	/**
	 * Only after a successful callback does this hand the ad to the interstitial layout, with no
	 * intent; otherwise it returns false without touching the layout.
	 */
	@Override
	public synchronized boolean display() {

		if (m_Status == 1) {
			return m_TorrozaContext.interstitialLayout().add(m_AppActivity, null,
					this);
		} else {
			return false;
		}

	}

	/**
	 * Null until an ad was received and kept; for interstitials it is the view-less layout.
	 */
	@Override
	public AdLayout getLayout(Activity activity) {
		return m_Layout;
	}

	/**
	 * Reflective handles on the banner view class, filled by init during AdMobAdManagerClass's
	 * static load. The wrappers log and swallow failures, returning null where a value is
	 * expected.
	 */
	private static class AdMobAdViewClass {

		static Class<?> AdListenerClass = null;
		static Constructor<?> constructor = null;
		static Method getAdListenerMethod = null;
		static Method setAdListenerMethod = null;

		private static void init() throws SecurityException,
				NoSuchMethodException, ClassNotFoundException {
			AdListenerClass = Class.forName("com.admob.android.ads.AdListener");

			Class<?> AdClass = Class.forName("com.admob.android.ads.AdView");
			constructor = AdClass.getConstructor(Activity.class);
			getAdListenerMethod = AdClass.getDeclaredMethod("getAdListener");
			setAdListenerMethod = AdClass.getDeclaredMethod("setAdListener",
					AdListenerClass);

		}

		private static View create(Activity activity) {
			View view = null;
			try {
				view = (View) constructor.newInstance(activity);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "AdView:" + e);

			}
			return view;
		}

		private static Object getAdListener(Object adView) {
			Object listener = null;

			try {
				if (adView != null) {
					listener = getAdListenerMethod.invoke(adView);
				}
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "getAdListener:" + e);
			}

			return listener;
		}

		private static void setAdListener(Object adView, Object adViewListener) {
			try {
				setAdListenerMethod.invoke(adView, adViewListener);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "setAdListener:" + e);
			}
		}
	}

	/**
	 * Reflective handles on the interstitial class, also filled during AdMobAdManagerClass's
	 * static load. Its wrappers log failures instead of throwing.
	 */
	private static class AdMobInterstitialAdClass {

		static Class<?> InterstitialAdListenerClass = null;
		static Object[] events = null;
		static Constructor<?> constructor = null;
		static Method requestAdMethod = null;
		static Method showMethod = null;

		private static void init() throws SecurityException,
				NoSuchMethodException, ClassNotFoundException,
				IllegalArgumentException, IllegalAccessException,
				InvocationTargetException {
			InterstitialAdListenerClass = Class
					.forName("com.admob.android.ads.InterstitialAdListener");

			Class<?> AdClass = Class
					.forName("com.admob.android.ads.InterstitialAd");

			Class<?> EventClass = Class
					.forName("com.admob.android.ads.InterstitialAd$Event");
			Method valuesMethod = EventClass.getDeclaredMethod("values");
			// values is static, so the receiver passed to invoke is ignored. The array keeps enum
			// declaration order, which create indexes with m_AdType.
			events = (Object[]) valuesMethod.invoke(valuesMethod);

			constructor = AdClass.getConstructor(EventClass,
					InterstitialAdListenerClass);
			requestAdMethod = AdClass.getDeclaredMethod("requestAd",
					Context.class);
			showMethod = AdClass.getDeclaredMethod("show", Activity.class);

		}

		/**
		 * An out-of-range event index throws inside the try, so the call yields null with the
		 * error logged.
		 */
		private static Object create(int event, Object interstitialListener) {
			Object interstitialAd = null;
			try {
				interstitialAd = constructor.newInstance(events[event],
						interstitialListener);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "InterstitialAd:" + e);
			}
			return interstitialAd;
		}

		private static void requestAd(Object interstitialAd, Context context) {
			try {
				requestAdMethod.invoke(interstitialAd, context);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "requestAd:" + e);
			}
		}

		private static void show(Object interstitialAd, Activity activity) {
			try {
				showMethod.invoke(interstitialAd, activity);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "showMethod:" + e);
			}
		}
	}

	/**
	 * Reflective handles on the SDK's static settings manager. Each setter invokes its method
	 * statically and logs rather than throws on failure.
	 */
	private static class AdMobAdManagerClass {

		/**
		 * Static initializers run in declaration order. loadAdMobAdManager fills the fields below,
		 * and they have no initializers of their own. Giving any of them one, even "= null", would
		 * overwrite the value the loader stored.
		 */
		static Class<?> AdMobAdManager = loadAdMobAdManager();
		static Method setAllowUseOfLocationMethod;
		static Method setBirthdayMethod;
		static Method setPostalCodeMethod;
		static Method setPublisherIdMethod;
		static Method setInterstitialPublisherIdMethod;
		static Method setTestDevices;
		static Method setTestAction;
		static Method setGenderMethod;

		static Object[] genders;

		private static Class<?> loadAdMobAdManager() {
			Class<?> AdMobAdManager = null;

			try {
				AdMobAdManager = Class.forName("com.admob.android.ads.AdManager");
				setAllowUseOfLocationMethod = AdMobAdManager.getDeclaredMethod(
						"setAllowUseOfLocation", boolean.class);
				setBirthdayMethod = AdMobAdManager.getDeclaredMethod(
						"setBirthday", int.class, int.class, int.class);
				setPostalCodeMethod = AdMobAdManager.getDeclaredMethod(
						"setPostalCode", String.class);
				setPublisherIdMethod = AdMobAdManager.getDeclaredMethod(
						"setPublisherId", String.class);
				setInterstitialPublisherIdMethod = AdMobAdManager
						.getDeclaredMethod("setInterstitialPublisherId",
								String.class);
				setTestDevices = AdMobAdManager.getDeclaredMethod(
						"setTestDevices", String[].class);
				setTestAction = AdMobAdManager.getDeclaredMethod(
						"setTestAction", String.class);

				Class<?> gender = Class
						.forName("com.admob.android.ads.AdManager$Gender");
				setGenderMethod = AdMobAdManager.getDeclaredMethod("setGender",
						gender);

				Method valuesMethod = gender.getDeclaredMethod("values");
				// genders keeps enum declaration order and is indexed by ordinal in setGender.
				genders = (Object[]) valuesMethod.invoke(valuesMethod);

				// The view and interstitial lookups run inside this load, so a failure in either
				// one also nulls AdMobAdManager.
				AdMobAdViewClass.init();

				AdMobInterstitialAdClass.init();
			} catch (Exception e) {
				// Any failed lookup leaves AdMobAdManager null, which SDKLoaded reports as not
				// loaded. Handles assigned before the failure keep their values.
				AdMobAdManager = null;
				TorrozaLog.e(SDK_NAME, e.toString());
			}
			return AdMobAdManager;
		}

		private static void setAllowUseOfLocation(boolean setAllowUseOfLocation) {
			try {
				setAllowUseOfLocationMethod.invoke(AdMobAdManager,
						setAllowUseOfLocation);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "AdManager.setAllowUseOfLocation:"
						+ e);
			}
		}

		private static void setBirthday(int year, int month, int date) {
			try {
				setBirthdayMethod.invoke(AdMobAdManager, year, month, date);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "AdManager.setBirthday:" + e);
			}
		}

		private static void setPostalCode(String postalCode) {
			try {
				setPostalCodeMethod.invoke(AdMobAdManager, postalCode);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "AdManager.setPostalCode:" + e);
			}
		}

		private static void setPublisherId(String publisherId) {
			try {
				setPublisherIdMethod.invoke(AdMobAdManager, publisherId);
			} catch (Exception e) {
				TorrozaLog.e("AdManager.setPublisherId:" + e);
			}
		}

		private static void setInterstitialPublisherId(
				String interstitialPublisherId) {
			try {
				setInterstitialPublisherIdMethod.invoke(AdMobAdManager,
						interstitialPublisherId);
			} catch (Exception e) {
				TorrozaLog
						.e("AdManager.setInterstitialPublisherId:" + e);
			}
		}

		private static void setTestDevices(String[] testDevices) {
			try {
				// Cast to Object so the array is passed as the single argument instead of being
				// spread as varargs.
				setTestDevices.invoke(AdMobAdManager, (Object) testDevices);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "AdManager.setTestDevices:" + e);
			}
		}

		private static void setTestAction(String testAction) {
			try {
				setTestAction.invoke(AdMobAdManager, testAction);
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "AdManager.setTestAction:" + e);
			}
		}

		private static void setGender(int gender) {
			try {
				// Ordinals above 1 are skipped, so ordinal 2 sets nothing.
				if (gender <= 1) {
					setGenderMethod.invoke(AdMobAdManager, genders[gender]);
				}
			} catch (Exception e) {
				TorrozaLog.e(SDK_NAME, "AdManager.setGender:" + e);
			}
		}

	}
	
}
