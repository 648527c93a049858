/*
 * Runs the startup sequence: after a zoom and fade animation it walks a chain of steps through
 * setState. The steps show a change log and a storage warning, open a server session, offer a
 * tablet build or an update, remind about an ending subscription and show a full-screen advert. It
 * then opens MainActivity, schedules a wake-up notification, starts advert prefetching and
 * finishes. m_state holds the current step. A step that shows a dialog or starts asynchronous work
 * returns true, and the chain resumes later with setState(m_state + 1) from a button, an async
 * callback, a delayed post or onResume through m_skipped.
 */
package com.solvarex.appyglam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.ext.view.animation.BumpInterpolator;
import android.ext.view.animation.SimpleAnimationListener;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.solvarex.appyglam.advert.AdvertView;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Advert;
import com.solvarex.appyglam.notifs.NotificationService;
import com.solvarex.appyglam.notifs.Notifications;
import com.solvarex.appyglam.stats.Stats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SplashActivity extends BaseActivity
{
	/**
	 * Milliseconds a loaded non-overlay interstitial stays on screen before the chain moves on.
	 */
	private static final int INTERSTITIAL_DURATION = 4000;
	/**
	 * 604,800,000 ms; the int product fits before it is widened to long.
	 */
	private static final long NOTIFICATION_DELAY = 7 * 24 * 60 * 60 * 1000; //1 week
	private static final int NOTIFICATION_ID = 123456;
	/**
	 * 259,200,000 ms; the subscription reminder starts once now is within this span of the end
	 * time.
	 */
	private static final int SUBSCRIPTION_REMINDER_DELAY = 3 * 24 * 60 * 60 * 1000; //3 days
	
	/**
	 * Index of the current startup step, 0 to 7, as handled by setState.
	 */
	private int m_state = 0;
	/**
	 * True once the external-storage warning has been shown; it is saved so the warning appears a
	 * single time.
	 */
	private boolean m_warning = false;
	/**
	 * Subscription end time for which the user answered No to the reminder; it is saved so the
	 * reminder returns only for a different end time.
	 */
	private long m_time = 0;
	/**
	 * Number of showProgress(true) calls not yet matched by a false; the indicator is visible
	 * while this is above zero.
	 */
	private int m_count = 0;
	/**
	 * True between onPause and onResume, so a delayed advert callback doesn't advance while the
	 * activity is hidden.
	 */
	private boolean m_paused = false;
	/**
	 * Asks the next onResume to advance the chain one step, for steps that end while another
	 * screen is in front.
	 */
	private boolean m_skipped = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args)
	{
		setContentView(R.layout.splash);
		
		getPreferences();
		
		findViewById(R.id.icon).setVisibility(View.INVISIBLE);
		findViewById(R.id.baseline).setVisibility(View.INVISIBLE);
		findViewById(R.id.about).setVisibility(View.INVISIBLE);
		setupSplash();
		
		Animation zoomIn = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
		zoomIn.setInterpolator(new BumpInterpolator(0.666f));
		zoomIn.setFillAfter(true);
		// The chain only starts after the icon zoom and then the baseline fade have both finished.
		zoomIn.setAnimationListener(new SimpleAnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				Animation fadeIn = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fade_in);
				fadeIn.setFillAfter(true);
				fadeIn.setAnimationListener(new SimpleAnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						setState(0);
					}
				});
				findViewById(R.id.baseline).startAnimation(fadeIn);
			}
		});
		findViewById(R.id.icon).startAnimation(zoomIn);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The splash setup is redone for the new configuration before the superclass handles the
		// change.
		setupSplash();
		
		super.onConfigurationChanged(newConfig);
	}
	
	private void setState(int nextState)
	{
		// Cases fall through on purpose: a check that returns false goes on to the next case,
		// while true returns and waits for that step to call setState(m_state + 1). Case 2 breaks
		// because the session opens asynchronously, and only its success moves to step 3. For
		// example, setState(0) with no change log and no storage warning runs steps 0, 1 and 2 and
		// stops there.
		switch (nextState) {
		case 0:
			m_state = 0;
			if (showChangeLog()) return;
		case 1:
			m_state = 1;
			if (checkSDCard()) return;
		case 2:
			m_state = 2;
			startSession();
			break;
		case 3:
			m_state = 3;
			if (checkTablet()) return;
		case 4:
			m_state = 4;
			if (checkVersion()) return;
		case 5:
			m_state = 5;
			if (checkSubscription()) return;
		case 6:
			m_state = 6;
			if (showInterstitial()) return;
		case 7:
			m_state = 7;
			startActivity(MainActivity.class);
			scheduleNotification(this);
			startPrefetching(this);
			finish();
			break;
		}
	}
	
	private boolean showChangeLog()
	{
		boolean result = false;
		
		String currentVersion = getAppVersion();
		String oldVersion = getPreferences().getString("version", null);
		// A null stored version means no earlier launch saved one, so the log shows only when the
		// stored version differs, e.g. stored "1.2" and current "1.3".
		if (oldVersion != null && !oldVersion.equals(currentVersion) == true) {
			final StringBuffer changelog = new StringBuffer();
			try {
				InputStream in = getResources().openRawResource(R.raw.changelog);
				try {
					// Lines are read as ISO-8859-1 and joined with single newlines, with no
					// trailing newline.
					BufferedReader br = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));
					String str;
					while ((str = br.readLine()) != null) {
						if (changelog.length() > 0) {
							changelog.append('\n');
						}
						changelog.append(str);
					}
				} finally {
					in.close();
				}
			} catch (IOException ex) {
				// On a read failure the error is toasted and false is returned, so setState goes
				// on to the next step instead of waiting.
				Log.e(ex);
				makeToast(Log.getThrowableString(ex));
				
				return result;
			}
			result = true;
			
			showInformationMessage(getResources().getString(R.string.dialog_changelog_title), changelog.toString(), new Runnable()
			{
				@Override
				public void run()
				{
					setState(m_state + 1);
				}
			});
		}
		
		return result;
	}
	
	private boolean checkSDCard()
	{
		boolean result = true;
		// The warning only applies when the app is installed on external storage; otherwise the
		// flag is cleared, so the warning shows again if the app is later installed there.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
			m_warning = getPreferences().getBoolean("warning", false);
			if (!m_warning) {
				showInformationMessage(getResources().getString(R.string.widget_warning, getAppName()), new Runnable()
				{
					@Override
					public void run()
					{
						setState(m_state + 1);
					}
				});
				// Marked as shown at once; the returned true makes setState wait for the dialog's
				// callback.
				m_warning = true;
				return result;
			}
		} else {
			m_warning = false;
		}
		return false;
	}
	
	private void showProgress(boolean inProgress)
	{
		// Counting lets the session and the advert share one indicator: it appears on the first
		// true and hides only when every true has been matched by a false; true, true, false
		// leaves it visible.
		if (inProgress == true) {
			if (m_count == 0) {
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
			}
			m_count++;
		} else {
			m_count--;
			if (m_count == 0) {
				findViewById(R.id.progress).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void startSession()
	{
		new AsyncTask<Exception>(this)
		{
			@Override
			protected void onPreExecute()
			{
				showProgress(true);
			}
			
			@Override
			protected void doInBackground()
			{
				try {
					API.getSession(SplashActivity.this);
					
					Stats.onOpenSession("splash", isPremium());
					
					// A null value signals success; a failure passes the exception to the UI
					// thread instead.
					publishProgress(null);
				} catch (Exception ex) {
					publishProgress(ex);
				}
			}
			
			@Override
			protected void onProgressUpdate(Exception ex)
			{
				// On failure the chain stops here with an error message: connection problems get a
				// short text, other errors their throwable string.
				if (ex != null) {
					Log.e(ex);
					
					if (ex instanceof IOException) {
						showErrorMessage(getResources().getString(R.string.connection_error), true);
					} else {
						showErrorMessage(Log.getThrowableString(ex), true);
					}
				} else {
					setState(m_state + 1);
				}
			}
			
			@Override
			protected void onPostExecute()
			{
				// Runs after the background work in either case, balancing the showProgress(true)
				// of onPreExecute.
				showProgress(false);
			}
		}.execute();
	}
	
	private void downloadApp(final String url)
	{
		// Non-market links open only after the warning is confirmed, while market links open at
		// once; in both cases the splash finishes.
		if (url.startsWith("market://") == false) {
			showWarningMessage(getResources().getString(R.string.install_app), new Runnable()
			{
				@Override
				public void run()
				{
					platformRequest(url);
					finish();
				}
			});
		} else {
			platformRequest(url);
			finish();
		}
	}
	
	private boolean checkTablet()
	{
		boolean result = true;
		
		boolean runningTabletVersion = isTablet() && API_LEVEL >= 7;
		boolean tabletVersionAvailable = (API.getUrl("tablet").equals("http://") == false);
		
		if (runningTabletVersion && tabletVersionAvailable) {
			showDialog(new AlertDialog.Builder(SplashActivity.this)
				.setTitle(getResources().getString(R.string.dialog_update_app_title))
				.setMessage(getResources().getString(R.string.replace_app))
				.setPositiveButton(getResources().getString(R.string.now), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						downloadApp(API.getUrl("tablet"));
					}
				})
				.setNeutralButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Later skips the offer and moves on to the next step.
						setState(m_state + 1);
					}
				})
				.create());
		} else {
			result = false;
		}
		return result;
	}
	
	private boolean checkVersion()
	{
		boolean result = false;
		
		// A null remote version skips the update prompt.
		String remoteVersion = API.getAppVersion();
		String localVersion = getAppVersion();
		// The versions are compared number by number, e.g. "1.10" comes after "1.9".
		if (remoteVersion != null && compareVersions(localVersion, remoteVersion) < 0) {
			showDialog(new AlertDialog.Builder(SplashActivity.this)
				.setTitle(getResources().getString(R.string.dialog_update_app_title))
				.setMessage(getResources().getString(R.string.update_app))
				.setPositiveButton(getResources().getString(R.string.now), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						downloadApp(API.getUrl("market"));
					}
				})
				.setNeutralButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						setState(m_state + 1);
					}
				})
				.create());
			result = true;
		}
		return result;
	}
	
	/**
	 * Compares dotted versions part by part, a missing part counting as "0". Digit strings compare
	 * by length first, so "10" comes after "9".
	 */
	private static int compareVersions(String a, String b)
	{
		String[] as = a.split("\\."), bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			// A missing part counts as "0", so "1.2" and "1.2.0" compare equal.
			String x = i < as.length ? as[i] : "0", y = i < bs.length ? bs[i] : "0";
			// Parts of equal length compare as strings, which for digits gives numeric order, e.g.
			// "12" after "09".
			int result = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
	
	private boolean checkSubscription()
	{
		boolean result = false;
		
		long time = getSubscriptionEndTime(this);
		// An end time of 0 means there is no subscription, so there is no reminder.
		if (time != 0) {
			long now = API.getCurrentTimeMillis();
			// The reminder applies from three days before the end time onward, including after it
			// has passed; an end time at day 10 prompts from day 7.
			if (now >= (time - SUBSCRIPTION_REMINDER_DELAY)) {
				m_time = getPreferences().getLong("time", 0);
				// Only an earlier No for this same end time suppresses the prompt.
				if (m_time != time) {
					final long t = time;
					showDialog(new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.subscription_title))
						.setMessage(getSubscriptionStatus(this) + ". " + getResources().getString(R.string.resubscribe) + ".")
						.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								startActivity(SubscriptionActivity.class);
								// Sets m_skipped so that returning from the subscription screen
								// continues the chain in onResume.
								m_skipped = true;
							}
						})
						.setNeutralButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Later moves on without remembering anything, so the reminder
								// shows again on the next launch.
								setState(m_state + 1);
							}
						})
						.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// No records this end time, which onSavePreferences then stores.
								m_time = t;
								setState(m_state + 1);
							}
						})
						.create());
					result = true;
				}
			}
		}
		return result;
	}
	
	private boolean showInterstitial()
	{
		boolean result = false;
		// Premium users and an empty full-screen advert list skip the advert; otherwise progress
		// shows until the advert loads or fails, and the chain continues from onAdvertLoaded or
		// onAdvertFailed.
		if (isPremium() == false) {
			ArrayList<Advert> adverts = API.getAdverts(this, Advert.FULLSCREEN);
			if (adverts.size() != 0) {
				showProgress(true);
				setupAdvert(R.id.interstitial, adverts);
				result = true;
			}
		}
		return result;
	}
	
	private boolean hideInterstitial(final int delay)
	{
		showProgress(false);
		
		// A delay of -1 leaves the advance to the next onResume. Any other delay advances after
		// that many milliseconds, unless the activity is paused, in which case onResume advances
		// instead.
		if (delay == -1) {
			m_skipped = true;
		} else {
			getWindow().getDecorView().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (m_paused == false) {
						setState(m_state + 1);
					} else {
						m_skipped = true;
					}
				}
			}, delay);
		}
		
		return true;
	}
	
	@Override
	protected void onAdvertLoaded(AdvertView adview)
	{
		View interstitial = findViewById(R.id.interstitial);
		interstitial.setVisibility(View.VISIBLE);
		interstitial.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in));
		
		super.onAdvertLoaded(adview);
		
		// Non-overlay adverts stay 4000 ms before the chain moves on; overlay adverts wait for the
		// next onResume.
		hideInterstitial(adview.isOverlay() == false ? INTERSTITIAL_DURATION : -1);
	}
	
	@Override
	protected void onAdvertFailed(AdvertView adview)
	{
		super.onAdvertFailed(adview);
		
		// A failed advert moves on with no delay, though still through a posted runnable.
		hideInterstitial(0);
	}
	
	@Override
	protected void onPause()
	{
		m_paused = true;
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		// m_skipped is consumed before m_paused is cleared, so a step that ended while the
		// activity was hidden is advanced once on return.
		if (m_skipped == true) {
			m_skipped = false;
			setState(m_state + 1);
		}
		
		m_paused = false;
		
		super.onResume();
	}
	
	private static SharedPreferences getSharedPreferences(Context context, String name)
	{
		// The file name is the package name, an underscore and the given name; "preferences" gives
		// the name the platform uses for default shared preferences.
		return context.getSharedPreferences(context.getPackageName() + "_" + name, Context.MODE_PRIVATE);
	}
	
	/**
	 * Starts the notification service and schedules the wake-up notification one week ahead,
	 * replacing any pending one, unless corporate news are turned off.
	 * 
	 * @param context A context instance.
	 */
	public static void scheduleNotification(Context context)
	{
		Intent service = new Intent(context, NotificationService.class);
		context.startService(service);
		
		// Cancelling comes before the setting check, so turning corporate news off also removes a
		// notification already pending.
		Notifications.cancelNotification(context, NOTIFICATION_ID);
		
		// The setting counts as on when it was never stored.
		if (getSharedPreferences(context, "preferences").getBoolean("corporate_news", true)) {
			String title = context.getResources().getString(R.string.app_name);
			String msg = context.getResources().getString(R.string.notif_wake_up);
			
			Intent intent = new Intent(context, SplashActivity.class);
			Notifications.scheduleNotification(context, NOTIFICATION_ID, R.drawable.notif_icon, title + ": " + msg, title, msg, 0, false, intent, NOTIFICATION_DELAY);
		}
	}
	
	/**
	 * Starts prefetching the pre-roll adverts; premium users get none.
	 * 
	 * @param context A context instance.
	 */
	public static void startPrefetching(Context context)
	{
		if (isPremium(context) == false) {
			VideoActivity.startPrefetching(context, API.getAdverts(context, Advert.VIDEO));
		} else {
			VideoActivity.startPrefetching(context, null);
		}
	}
	
	@Override
	protected void onSavePreferences(SharedPreferences.Editor edit)
	{
		// Storing the current version lets showChangeLog detect an upgrade on a later launch.
		edit.putString("version", getAppVersion());
		edit.putBoolean("warning", m_warning);
		edit.putLong("time", m_time);
		
		super.onSavePreferences(edit);
	}
}
