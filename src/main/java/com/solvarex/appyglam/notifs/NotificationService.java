/*
 * Polls or receives news for chosen tags and turns them into tray notifications whose clicks come
 * back through this same service. Each start intent is dispatched by action: setup arms or cancels
 * a repeating alarm that later delivers the poll action, poll and push build notifications, and
 * click replays a wrapped activity intent. Setup, poll and push run their work in an AsyncTask and
 * stop the service by start id when done. State lives in two preference files: "preferences" holds
 * user choices, while "notifs" holds per-tag lastIdx and lastId values keyed by API.getTagId.
 */
package com.solvarex.appyglam.notifs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.solvarex.appyglam.BaseActivity;
import com.solvarex.appyglam.NewsActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.SplashActivity;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.db.Database;
import com.solvarex.appyglam.stats.Stats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NotificationService extends Service {

	public static final String ACTION_SETUP = "notifs.intent.action.SETUP";
	public static final String ACTION_POLL = "notifs.intent.action.POLL";
	public static final String ACTION_PUSH = "notifs.intent.action.PUSH";
	public static final String ACTION_CLICK = "notifs.intent.action.CLICK";

	private static final String EXTRA_INTENT = "notif.intent.extra.INTENT";

	/**
	 * Only the top bit is set, so OR-ing in a tag id gives each tag its own notification slot,
	 * e.g. tag 5 gives 0x80000005.
	 */
	private static final int NOTIFICATION_ID = 0x80000000;

	@Override
	public void onStart(Intent intent, int startId) {
		String action = intent.getAction();
		// Intents without an action, such as the plain start sent by Notifications on boot or
		// package replacement, are treated as setup.
		if (action == null) {
			action = ACTION_SETUP;
		}
		if (action.equals(ACTION_SETUP)) {
			onSetup(startId);
		}
		else if (action.equals(ACTION_POLL)) {
			onPoll(startId);
		}
		else if (action.equals(ACTION_PUSH)) {
			onPush(startId, intent.getExtras());
		}
		else if (action.equals(ACTION_CLICK)) {
			Intent innerIntent = intent.getParcelableExtra(EXTRA_INTENT);
			// The wrapped intent is replayed only when its component belongs to this package;
			// anything else just stops this start.
			if (innerIntent != null && isOwnComponent(innerIntent)) {
				// The Tag and News extras must be unmarshalled with the app's class loader before
				// onClick reads them.
				innerIntent.setExtrasClassLoader(getClassLoader());
				onClick(innerIntent, startId);
			}
			else {
				stopSelf(startId);
			}
		}
		else {
			stopSelf(startId);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean isOwnComponent(Intent intent) {
		ComponentName component = intent.getComponent();
		return component != null && getPackageName().equals(component.getPackageName());
	}

	/**
	 * Rounds down to the last multiple of delay since local midnight, adds one delay, then adds
	 * the current offset within a 30-minute block. For example, with delay 30 min at 10:47:20 in a
	 * whole-hour time zone: 10:30 + 30 min = 11:00, plus 17:20 gives 11:17:20.
	 */
	private static long computeTriggerAtTime(int delay) {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long extra = now % (30 * 60 * 1000);
		long t0 = cal.getTimeInMillis();
		long delta = now - t0;
		return t0 + delta - delta % delay + delay + extra;
	}

	private static String format(long time) {
		return new SimpleDateFormat("HH:mm").format(new Date(time));
	}

	private void onSetup(final int startId) {
		(new AsyncTask<Void>(this) {

			@Override
			protected void doInBackground() throws Exception {
				doSetup();
			}

			@Override
			protected void onProgressUpdate(Void values) {
			}

			@Override
			protected void onPostExecute() {
				stopSelf(startId);
			}

		}).execute();
	}

	/**
	 * The same request code, action and FLAG_UPDATE_CURRENT yield the same PendingIntent each
	 * time, so setRepeating replaces any earlier schedule and cancel removes it.
	 */
	private void doSetup() {
		Intent alarm = new Intent(this, NotificationService.class);
		alarm.setAction(NotificationService.ACTION_POLL);
		AlarmManager amgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent alarmIntent = PendingIntent.getService(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
		ArrayList<Tag> tags = getTags();
		if (tags.size() > 0) {
			int delay = getPollingDelay();
			long time = computeTriggerAtTime(delay);
			Log.d("Starting polling (tags=" + concat(tags) + ", time=" + format(time) + ", delay=" + delay + ", sound=" + isSoundEnabled() + ")");
			amgr.setRepeating(AlarmManager.RTC, time, delay, alarmIntent);
		}
		else {
			Log.d("Stopping polling");
			amgr.cancel(alarmIntent);
		}
	}

	private Tag getFavorite(int tagId) {
		ArrayList<Tag> tags = Database.loadFavorites(this);
		if (tags != null) {
			for (Tag tag : tags) {
				if (tag.id == tagId) {
					return tag;
				}
			}
		}
		return null;
	}

	private ArrayList<News> getTagFlow(Context context, Tag tag, int size, String source) throws Exception {
		ArrayList<Tag> tags = new ArrayList<Tag>();
		tags.add(tag);
		return API.getFlow(context, tags, null, 0, size, source);
	}

	// Polling
	private void onPoll(final int startId) {
		(new AsyncTask<Void>(this) {

			@Override
			protected void doInBackground() throws Exception {
				doPoll();
			}

			@Override
			protected void onProgressUpdate(Void values) {
			}

			@Override
			protected void onPostExecute() {
				stopSelf(startId);
			}

		}).execute();
	}

	/**
	 * A tag is notified only when it reports new items and its top index differs from the stored
	 * lastId, which is saved after notifying so the same top item is not announced twice. Any
	 * exception is logged and skips the remaining tags until the next poll.
	 */
	private void doPoll() {
		try {
			ArrayList<Tag> tags = getTags();
			Log.d("Polling notifications (tags=" + concat(tags) + ")");
			ArrayList<Tag> home = API.getHome(this, tags, null, "notifs");
			for (Tag tag : home) {
				int currentId = tag.topIdx;
				int lastId = getLastId(tag);
				if (tag.newCount > 0 && currentId != lastId) {
					Log.d("Polling tag \"" + tag.name + "\" (new=" + tag.newCount + ")");
					int size = getResources().getInteger(R.integer.news_notifs_size);
					// The number of items fetched is capped by the news_notifs_size resource.
					ArrayList<News> flow = getTagFlow(this, tag, Math.min(tag.newCount, size), "notifs");
					// These fields are set before the Tag is parcelled into the click intent, and
					// onClick later persists this lastIdx.
					tag.count = -1;
					tag.lastIdx = flow.get(0).idx;
					notifyAlert(tag, flow, tag.newCount);
					setLastId(tag, currentId);
				}
			}
		}
		catch (Exception e) {
			Log.e(e);
		}
	}

	private void notifyAlert(Tag tag, ArrayList<News> flow, int newCount) {
		String title = tag.name;
		String msg;
		// A single item shows its own title; larger counts use the formatted notif_alert string.
		if (newCount == 1) {
			msg = flow.get(0).title;
		}
		else {
			msg = getResources().getString(R.string.notif_alert, newCount);
		}
		Intent intent = new Intent(this, NewsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("arg0", tag);
		intent.putExtra("arg1", flow);
		intent.putExtra("arg2", 0);
		Intent clickIntent = new Intent(this, NotificationService.class);
		clickIntent.setAction(NotificationService.ACTION_CLICK);
		clickIntent.putExtra(EXTRA_INTENT, intent);
		// Adding the tag id to the data URI keeps each tag's click intent distinct when
		// PendingIntents are matched, so one tag's notification does not overwrite another's
		// extras under FLAG_UPDATE_CURRENT.
		clickIntent.setData(Uri.parse(intent.toURI() + ";i.arg0=" + tag.id));
		Notifications.sendNotification(this, NOTIFICATION_ID | tag.id, R.drawable.notif_icon, title + ": " + msg, title, msg, 0, isSoundEnabled(), clickIntent);
	}

	// Push Notifications
	private void onPush(final int startId, final Bundle msg) {
		(new AsyncTask<Void>(this) {

			@Override
			protected void doInBackground() throws Exception {
				doPush(msg);
			}

			@Override
			protected void onProgressUpdate(Void values) {
			}

			@Override
			protected void onPostExecute() {
				stopSelf(startId);
			}

		}).execute();
	}

	/**
	 * The bundle carries ids as strings; a missing or non-numeric "tag.id" or "article.id" throws,
	 * is logged, and no notification is shown.
	 */
	private void doPush(Bundle msg) {
		try {
			int tagId = Integer.parseInt(msg.getString("tag.id"));
			String tagName = msg.getString("tag.name");
			int newsId = Integer.parseInt(msg.getString("article.id"));
			Tag tag = Tag.makeTag(this, tagId, tagName, null);
			News news = API.getNews(this, tag, newsId, "notifs");
			ArrayList<News> flow = new ArrayList<News>();
			flow.add(news);
			tag.count = -1;
			tag.lastIdx = news.idx;
			notifyAlert(tag, flow, 1);
		}
		catch (Exception e) {
			Log.e(e);
		}
	}

	// Notification clicks
	private void onClick(final Intent intent, final int startId) {
		// Saving here, before the task starts, stores the clicked tag's lastIdx even if the
		// session setup below fails.
		Tag tag = intent.getParcelableExtra("arg0");
		saveTag(tag);
		(new AsyncTask<Void>(this) {

			@Override
			protected void onPreExecute() {
				Stats.onStartActivity(NotificationService.this);
				BaseActivity.getBillingClient(NotificationService.this);
			}

			@Override
			protected void doInBackground() throws Exception {
				// The session is opened before the activity starts. publishProgress then hands
				// control to onProgressUpdate for rescheduling and prefetching.
				API.getSession(NotificationService.this, "notifs");
				Stats.onOpenSession("notifs", BaseActivity.isPremium(NotificationService.this));
				startActivity(intent);
				publishProgress(null);
			}

			@Override
			protected void onProgressUpdate(Void values) {
				SplashActivity.scheduleNotification(NotificationService.this);
				SplashActivity.startPrefetching(NotificationService.this);
			}

			@Override
			protected void onPostExecute() {
				Stats.onStopActivity(NotificationService.this);
				stopSelf(startId);
			}

		}).execute();

	}

	// Preferences
	private String concat(ArrayList<Tag> tags) {
		// Builds a comma-separated id list, such as "3,12,40", used only in log lines.
		StringBuffer buf = new StringBuffer();
		for (Tag tag : tags) {
			if (buf.length() > 0) {
				buf.append(',');
			}
			buf.append(tag.id);
		}
		return buf.toString();
	}

	/**
	 * An empty string gives an empty list. Ids missing from the saved favorites are dropped, and a
	 * non-numeric id throws.
	 */
	private ArrayList<Tag> split(String value) {
		String[] ids;
		if (value.length() > 0) {
			ids = value.split(",");
		}
		else {
			ids = new String[0];
		}
		ArrayList<Tag> tags = new ArrayList<Tag>();
		for (int i = 0; i < ids.length; i++) {
			int tagId = Integer.parseInt(ids[i]);
			Tag tag = getFavorite(tagId);
			if (tag != null) {
				tags.add(tag);
			}
		}
		return tags;
	}

	private SharedPreferences getSharedPreferences(String name) {
		// The file name is the package name plus a suffix, so "preferences" and "notifs" are
		// separate files.
		return getSharedPreferences(getPackageName() + "_" + name, Context.MODE_PRIVATE);
	}

	private ArrayList<Tag> getTags() {
		// The saved state is keyed by server tag ids: have API load the config that maps them
		API.getAdverts(this, "");
		SharedPreferences prefs = getSharedPreferences("preferences");
		ArrayList<Tag> tags = split(prefs.getString("custom_news", ""));
		// Both built-in tags default to on, so a fresh install polls at least these two.
		if (prefs.getBoolean("breaking_news", true)) {
			tags.add(loadTag(Tag.BREAKING_NEWS));
		}
		if (prefs.getBoolean("corporate_news", true)) {
			tags.add(loadTag(Tag.CORPORATE_NEWS));
		}
		return tags;
	}

	private int getPollingDelay() {
		SharedPreferences prefs = getSharedPreferences("preferences");
		// The delay is stored as minutes in a string; the default "30" gives 1,800,000 ms.
		return Integer.parseInt(prefs.getString("notifs_delay", "30")) * 60 * 1000;
	}

	private boolean isSoundEnabled() {
		SharedPreferences prefs = getSharedPreferences("preferences");
		return prefs.getBoolean("notifs_sound", false);
	}

	/**
	 * A stored lastIdx of 0 means the tag was never seeded, so the newest item's index is fetched
	 * and saved. An empty flow stores 1 so it is not fetched again, while a failed fetch leaves 0
	 * to retry on the next call.
	 */
	private Tag loadTag(int tagId) {
		SharedPreferences prefs = getSharedPreferences("notifs");
		Tag tag = Tag.makeTag(this, tagId, null, null);
		tag.lastIdx = prefs.getInt(API.getTagId(tag.id) + ".lastIdx", 0);
		if (tag.lastIdx == 0) {
			try {
				ArrayList<News> flow = getTagFlow(this, tag, 1, "notifs");
				tag.lastIdx = (flow.size() > 0 ? flow.get(0).idx : 1);
				saveTag(tag);
			}
			catch (Exception e) {
				Log.e(e);
			}
		}
		return tag;
	}

	private void saveTag(Tag tag) {
		SharedPreferences.Editor editor = getSharedPreferences("notifs").edit();
		editor.putInt(API.getTagId(tag.id) + ".lastIdx", tag.lastIdx);
		editor.commit();
	}

	private int getLastId(Tag tag) {
		SharedPreferences prefs = getSharedPreferences("notifs");
		// A lastId of 0 means nothing has been notified yet for this tag.
		return prefs.getInt(API.getTagId(tag.id) + ".lastId", 0);
	}

	private void setLastId(Tag tag, int newsId) {
		SharedPreferences.Editor editor = getSharedPreferences("notifs").edit();
		editor.putInt(API.getTagId(tag.id) + ".lastId", newsId);
		editor.commit();
	}

}
