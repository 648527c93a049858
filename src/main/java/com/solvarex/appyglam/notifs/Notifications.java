package com.solvarex.appyglam.notifs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Handles and offers helpers to create tray iconified notifications.
 */
public class Notifications extends BroadcastReceiver {

	// Private constants
	private static final String ACTION_SEND_NOTIFICATION = "notif.intent.action.SEND_NOTIFICATION";

	private static final String EXTRA_ID = "notif.intent.extra.ID";
	private static final String EXTRA_ICON = "notif.intent.extra.ICON";
	private static final String EXTRA_TICKER = "notif.intent.extra.TICKER";
	private static final String EXTRA_TITLE = "notif.intent.extra.TITLE";
	private static final String EXTRA_MESSAGE = "notif.intent.extra.MESSAGE";
	private static final String EXTRA_NUMBER = "notif.intent.extra.NUMBER";
	private static final String EXTRA_SOUND = "notif.intent.extra.SOUND";
	private static final String EXTRA_INTENT = "notif.intent.extra.INTENT";
	private static final String EXTRA_TIME = "notif.intent.extra.TIME";

	private static final int ACTIVITY = 0;
	private static final int SERVICE = 1;
	private static final int BROADCAST = 2;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			onStartService(context, intent);
		}
		else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			onStartService(context, intent);
		}
		else if (action.equals(ACTION_SEND_NOTIFICATION)) {
			onSendNotification(context, intent);
		}
	}

	// Starts the notification service and reschedules the saved alarm
	private void onStartService(Context context, Intent intent) {
		try {
			Intent serviceIntent = new Intent(context, NotificationService.class);
			context.startService(serviceIntent);
			// Then reschedule the saved alarm
			Intent alarm = loadAlarm(context, 0);
			long time = alarm.getLongExtra(EXTRA_TIME, 0);
			schedule(context, alarm, time);
		}
		catch (Exception e) {
			// Ignored
		}
	}

	private void onSendNotification(Context context, Intent intent) {
		Intent target = intent.getParcelableExtra(EXTRA_INTENT);
		if (!targetsOtherPackage(context, target)) {
			sendNotification(context, intent.getIntExtra(EXTRA_ID, 0), intent.getIntExtra(EXTRA_ICON, 0), intent.getStringExtra(EXTRA_TICKER), intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MESSAGE), intent.getIntExtra(EXTRA_NUMBER, 0), intent.getBooleanExtra(EXTRA_SOUND, false), target);
		}
		clearAlarm(context, 0);
	}

	private static boolean targetsOtherPackage(Context context, Intent intent) {
		ComponentName component = (intent != null ? intent.getComponent() : null);
		return component != null && !context.getPackageName().equals(component.getPackageName());
	}

	// Picks the pending intent kind matching the class of the target component
	private static PendingIntent getPendingIntent(Context context, int requestCode, Intent intent, int flags) {
		int type = -1;
		ComponentName component = intent.getComponent();
		if (component != null) {
			try {
				Class<?> clazz = Class.forName(component.getClassName());
				if (Activity.class.isAssignableFrom(clazz)) {
					type = ACTIVITY;
				}
				else if (Service.class.isAssignableFrom(clazz)) {
					type = SERVICE;
				}
				else if (BroadcastReceiver.class.isAssignableFrom(clazz)) {
					type = BROADCAST;
				}
			}
			catch (Exception e) {
				// Unknown class: falls back to an activity
			}
		}
		switch (type) {
		case SERVICE:
			return PendingIntent.getService(context, requestCode, intent, flags);
		case BROADCAST:
			return PendingIntent.getBroadcast(context, requestCode, intent, flags);
		default:
			return PendingIntent.getActivity(context, requestCode, intent, flags);
		}
	}

	/**
	 * Schedule a notification to be sent at a relative time from now
	 * 
	 * @param context
	 *            The context
	 * @param id
	 *            The ID of the notification
	 * @param icon
	 *            A link to an icon drawable
	 * @param ticker
	 *            The ticker to use when the notification is received
	 * @param title
	 *            The title of the notification
	 * @param msg
	 *            The content of the notification
	 * @param number
	 *            The number of new content that are available
	 * @param intent
	 *            The activity intent to launch upon click
	 * @param delay
	 *            The time to wait between now and the sending of the notification
	 */
	public static void scheduleNotification(Context context, int id, int icon, String ticker, String title, String msg, int number, boolean sound, Intent intent, long delay) {
		Intent alarm = new Intent(context, Notifications.class);
		alarm.setAction(ACTION_SEND_NOTIFICATION);
		alarm.putExtra(EXTRA_ID, id);
		alarm.putExtra(EXTRA_ICON, icon);
		alarm.putExtra(EXTRA_TICKER, ticker);
		alarm.putExtra(EXTRA_TITLE, title);
		alarm.putExtra(EXTRA_MESSAGE, msg);
		alarm.putExtra(EXTRA_NUMBER, number);
		alarm.putExtra(EXTRA_SOUND, sound);
		alarm.putExtra(EXTRA_INTENT, intent);
		long time = System.currentTimeMillis() + delay;
		schedule(context, alarm, time);
		saveAlarm(context, 0, alarm, intent, time);
	}

	private static void schedule(Context context, Intent alarm, long time) {
		AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
		amgr.set(AlarmManager.RTC, time, pi);
	}

	/**
	 * Send a notification
	 * 
	 * @param context
	 *            The context
	 * @param id
	 *            The ID of the notification
	 * @param icon
	 *            A link to an icon drawable
	 * @param ticker
	 *            The ticker to use when the notification is received
	 * @param title
	 *            The title of the notification
	 * @param msg
	 *            The content of the notification
	 * @param number
	 *            The number of new content that are available
	 * @param intent
	 *            The activity intent to launch upon click
	 */
	public static void sendNotification(Context context, int id, int icon, String ticker, String title, String msg, int number, boolean sound, Intent intent) {
		Notification notif = new Notification(icon, ticker, System.currentTimeMillis());
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		if (sound) {
			notif.defaults |= Notification.DEFAULT_SOUND;
		}
		notif.number = number;
		PendingIntent pi = getPendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notif.setLatestEventInfo(context, title, msg, pi);
		NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nmgr.notify(id, notif);
	}

	public static void cancelNotification(Context context, int id) {
		NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nmgr.cancel(id);
		// and the alarm that would send it
		Intent alarm = new Intent(context, Notifications.class).setAction(ACTION_SEND_NOTIFICATION);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
		clearAlarm(context, 0);
	}

	private static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(context.getPackageName() + "_" + name, Context.MODE_PRIVATE);
	}

	private static Intent loadAlarm(Context context, int id) throws Exception {
		SharedPreferences prefs = getSharedPreferences(context, "alarm");
		Intent alarm = Intent.getIntent(prefs.getString("alarm." + id, null));
		alarm.putExtra(EXTRA_INTENT, Intent.getIntent(prefs.getString("intent." + id, null)));
		alarm.putExtra(EXTRA_TIME, prefs.getLong("time." + id, 0));
		return alarm;
	}

	private static void saveAlarm(Context context, int id, Intent alarm, Intent intent, long time) {
		SharedPreferences.Editor editor = getSharedPreferences(context, "alarm").edit();
		editor.putString("alarm." + id, alarm.toURI());
		editor.putString("intent." + id, intent.toURI());
		editor.putLong("time." + id, time);
		editor.commit();
	}

	private static void clearAlarm(Context context, int id) {
		SharedPreferences.Editor editor = getSharedPreferences(context, "alarm").edit();
		editor.remove("alarm." + id);
		editor.remove("intent." + id);
		editor.remove("time." + id);
		editor.commit();
	}

}
