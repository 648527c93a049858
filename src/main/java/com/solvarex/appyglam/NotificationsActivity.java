/*
 * Shows the notification settings screen and keeps its labels and enabled states in step with the
 * stored preferences. onCreate fills titles and summaries by formatting their resource text with a
 * name, and lists the favourite tags as the choices for custom news. The delay and sound settings
 * are enabled only when at least one kind of notification is on. The activity listens for
 * preference changes from onCreate until onDestroy. Each change recomputes the custom-news summary
 * and the enabled states, then reschedules notifications through SplashActivity. Starts, stops and
 * resumes are reported to Stats.
 */
package com.solvarex.appyglam;

import android.content.SharedPreferences;
import android.ext.preference.MultiListPreference;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.db.Database;
import com.solvarex.appyglam.stats.Stats;

import java.util.ArrayList;

public class NotificationsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.notifs);

		TextView title = (TextView) findViewById(android.R.id.title);
		title.setGravity(Gravity.CENTER);

		SharedPreferences sharedPreferences = getSharedPreferences();
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		// A null result is treated as no favourites, which disables the custom news choice below.
		ArrayList<Tag> favorites = Database.loadFavorites(this);

		if (favorites == null) {
			favorites = new ArrayList<Tag>();
		}

		boolean hasFavorites = favorites.size() > 0;

		CheckBoxPreference breakingNews = (CheckBoxPreference) findPreference("breaking_news");
		// The title and summary are format strings whose placeholder getText fills with the tag or
		// app name.
		breakingNews.setTitle(getText(breakingNews.getTitle(), R.string.tag_breaking_news));
		breakingNews.setSummary(getText(breakingNews.getSummary(), R.string.tag_breaking_news));

		MultiListPreference customNews = (MultiListPreference) findPreference("custom_news");
		customNews.setTitle(getText(customNews.getTitle(), R.string.tag_scan));
		customNews.setSummary(getText(customNews.getSummary(), R.string.tag_scan));
		customNews.setEnabled(hasFavorites);
		// Entries show tag names and values hold tag ids as text, in the same order, so entry i
		// and value i describe the same favourite.
		customNews.setEntries(getTagEntries(favorites));
		customNews.setEntryValues(getTagEntryValues(favorites));
		customNews.setSummary(getQuantityString(R.string.notifs_custom_news_summary, customNews.getEntryValues(), customNews.getValues()));

		CheckBoxPreference corporateNews = (CheckBoxPreference) findPreference("corporate_news");
		corporateNews.setTitle(getText(corporateNews.getTitle(), R.string.app_name));
		corporateNews.setSummary(getText(corporateNews.getSummary(), R.string.app_name));

		// Missing breaking and corporate keys default to true, so a fresh install starts with the
		// delay and sound settings enabled.
		boolean hasNotifications = hasNotifications(sharedPreferences);

		ListPreference delay = (ListPreference) findPreference("notifs_delay");
		delay.setEnabled(hasNotifications);
		// Shows the label of the chosen delay as the summary; this is refreshed on every change.
		delay.setSummary(delay.getEntry());

		CheckBoxPreference sound = (CheckBoxPreference) findPreference("notifs_sound");
		sound.setEnabled(hasNotifications);
	}

	@Override
	protected void onResume() {
		Stats.onOpenSettings("notifs");

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		final SharedPreferences preferences = getSharedPreferences();
		// Unregistering here matches the registration in onCreate, so no change callback reaches a
		// destroyed screen.
		preferences.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		Stats.onStartActivity(this);

		super.onStart();
	}

	@Override
	protected void onStop() {
		Stats.onStopActivity(this);

		super.onStop();
	}

	private SharedPreferences getSharedPreferences() {
		return getPreferenceManager().getSharedPreferences();
	}

	private String[] getTagEntries(ArrayList<Tag> favorites) {
		final String[] entries = new String[favorites.size()];

		for (int iEntry = 0; iEntry < entries.length; iEntry++) {
			entries[iEntry] = favorites.get(iEntry).name;
		}

		return entries;
	}

	private String[] getTagEntryValues(ArrayList<Tag> favorites) {
		final String[] entryValues = new String[favorites.size()];

		for (int iEntryValue = 0; iEntryValue < entryValues.length; iEntryValue++) {
			entryValues[iEntryValue] = favorites.get(iEntryValue).id + "";
		}

		return entryValues;
	}

	/**
	 * The preference text must contain a format specifier; the name resource is parsed as HTML
	 * before it is inserted.
	 */
	private CharSequence getText(CharSequence text, int nameId) {
		final CharSequence name = Html.fromHtml(getResources().getString(nameId));
		final String s = text.toString();

		return String.format(s, name);
	}

	/**
	 * Counts the entry values present among the selected values, each at most once because of the
	 * break. The text is chosen by count: id for none, id + 1 for one, id + 2 for more, so those
	 * strings need consecutive resource ids. For example, two selected tags that are both listed
	 * give 2 and use id + 2.
	 */
	private CharSequence getQuantityString(int id, CharSequence[] entryValues, String[] values) {
		int count = 0;

		if ((entryValues != null) && (values != null)) {
			for (CharSequence entryValue : entryValues) {
				for (String value : values) {
					if (entryValue.equals(value)) {
						count++;

						break;
					}
				}
			}
		}

		String text;

		switch (count) {
			case 0:
				text = getResources().getString(id);

				break;

			case 1:
				text = getResources().getString(id + 1, count);

				break;

			default:
				text = getResources().getString(id + 2, count);

				break;
		}

		return text;
	}

	private boolean hasNotifications(SharedPreferences sharedPreferences) {
		// Notifications count as on when breaking or corporate news is enabled or any custom tag
		// is stored; an empty custom_news string means no tag is selected.
		return sharedPreferences.getBoolean("breaking_news", true) || sharedPreferences.getString("custom_news", "").length() > 0 || sharedPreferences.getBoolean("corporate_news", true);
	}

	/**
	 * Runs for every key, including delay and sound, so the notification schedule is redone after
	 * any change.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		MultiListPreference customNews = (MultiListPreference) findPreference("custom_news");
		customNews.setSummary(getQuantityString(R.string.notifs_custom_news_summary, customNews.getEntryValues(), customNews.getValues()));

		boolean hasNotifications = hasNotifications(sharedPreferences);

		ListPreference delay = (ListPreference) findPreference("notifs_delay");
		delay.setEnabled(hasNotifications);
		delay.setSummary(delay.getEntry());

		CheckBoxPreference sound = (CheckBoxPreference) findPreference("notifs_sound");
		sound.setEnabled(hasNotifications);

		SplashActivity.scheduleNotification(this);
	}

}
