/*
 * Hosts the main tab screen. On creation it reads the last selected tab and a session counter from
 * preferences, reports a first install, and offers a rating dialog in one particular session. It
 * then builds three tabs, two news flows and a home screen, each backed by an embedded activity.
 * Switching tabs restarts the embedded activity shown, except for the first switch after onStop,
 * which m_skip suppresses. Back must be pressed twice to quit, and onResume resets that count.
 * onSavePreferences writes the tab and the session count back.
 */
package com.solvarex.appyglam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.ext.widget.TabContent;
import android.ext.widget.TabWidget;
import android.os.Bundle;

import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.stats.Stats;

public class MainActivity extends BaseActivity implements TabWidget.OnTabChangeListener {
	/**
	 * The check in onCreate uses equality, so the rating dialog appears only in the session where
	 * the incremented count is exactly 10, for example a stored 9 becoming 10.
	 */
	private static final int	SESSIONS_THRESHOLD	= 10;

	private int					m_sessions;
	private boolean				m_skip				= false;
	private boolean				m_quit				= false;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		setContentView(R.layout.main);

		SharedPreferences preferences = getPreferences();
		// Defaults to index 2, the home tab added third below, when no tab has been saved yet.
		int currentTab = preferences.getInt("currentTab", 2);

		m_sessions = preferences.getInt("sessions", 0);

		// A stored count of zero means no session was ever saved, which is treated as the first
		// run after install.
		if (m_sessions == 0) {
			Stats.onInstall(Config.REFERER);
		}

		// The incremented value is only persisted in onSavePreferences, so the stored count
		// includes this session from then on.
		m_sessions++;

		if (m_sessions == SESSIONS_THRESHOLD) {
			rateApp();
		}

		// Contents are added in the same order as the indicators below, so index 0 is selected
		// news, 1 is latest news and 2 is home.
		TabContent content = (TabContent) findViewById(android.R.id.tabcontent);
		content.addActivityView(this, makeIntent(FlowActivity.class, Tag.makeTag(this, Tag.SELECTED_NEWS, null, null)));
		content.addActivityView(this, makeIntent(FlowActivity.class, Tag.makeTag(this, Tag.LATEST_NEWS, null, null)));
		content.addActivityView(this, makeIntent(HomeActivity.class));

		TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
		tabs.setup(content);
		tabs.addTab(R.layout.tab_indicator, R.string.tab_selected_news, 0);
		tabs.addTab(R.layout.tab_indicator, R.string.tab_latest_news, 0);
		tabs.addTab(R.layout.tab_indicator, R.string.tab_home, 0);
		// The listener is attached after the saved tab is selected, so this initial selection
		// cannot reach onTabChanged.
		tabs.setCurrentTab(currentTab);
		tabs.setOnTabChangeListener(this);
	}

	public void onTabChanged(int position) {
		// m_skip is set in onStop, so the first tab change after coming back does not restart the
		// child; it is cleared on every call, so only one change is skipped.
		if (!m_skip) {
			TabContent content = (TabContent) findViewById(android.R.id.tabcontent);
			BaseActivity activity = (BaseActivity) content.getActivityAt(position);

			if (activity != null) {
				activity.callOnRestart();
			}
		}

		m_skip = false;
	}

	@Override
	protected void onStop() {
		m_skip = true;

		super.onStop();
	}

	private void rateApp() {
		final String marketUrl = API.getUrl("market");

		if (marketUrl.startsWith("market://")) {
			new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.dialog_rate_app_title))
				.setMessage(getResources().getString(R.string.rate_app, getAppName()))
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						platformRequest(API.getUrl("market"));
					}

				})
				.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}

				})
				.create()
				.show();
		}
	}

	@Override
	public void onBackPressed() {
		// The first press only shows a toast and arms m_quit; a second press, with no resume in
		// between, closes the stats session and finishes.
		if (!m_quit) {
			m_quit = true;

			makeToast(getResources().getString(R.string.quit));
		} else {
			Stats.onCloseSession();

			finish();
		}
	}

	@Override
	protected void onResume() {
		// Clearing m_quit here means a back press after leaving and returning starts the two-press
		// sequence over.
		m_quit = false;

		super.onResume();
	}

	public void onSearchPressed() {
		startActivity(SearchActivity.class);
	}

	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
		int currentTab = tabs.getCurrentTab();

		editor.putInt("currentTab", currentTab);

		editor.putInt("sessions", m_sessions);

		super.onSavePreferences(editor);
	}

}
