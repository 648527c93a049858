/*
 * Shows a tag's news items one per page in a swipeable slider, with a position counter, adverts,
 * actions and a font-size setting. onCreate takes the tag, the list and the start index from the
 * arguments, or uses the list retained across a configuration change. For a tag whose count is -1,
 * a trailing null page is appended; reaching it asks the FlowTask to load more. onViewChanged
 * keeps the shown item in m_news, which the click handlers act on. The activity also observes
 * rating changes so it can refresh the visible page. The font size goes to preferences and the
 * page index to instance state.
 */
package com.solvarex.appyglam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.util.Log;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.ViewSlider;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.solvarex.appyglam.adapters.NewsAdapter;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Advert;
import com.solvarex.appyglam.cms.Link;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.stats.Stats;
import com.solvarex.appyglam.tasks.FlowTask;

import java.util.ArrayList;

public class NewsActivity extends BaseActivity implements ViewSlider.OnViewChangeListener, BaseActivity.NewsObserver {
	/**
	 * Lists font names where row i stands for size MIN_FONT_SIZE + 2i, so row 2 is 16sp. Each row
	 * is drawn at its own size and is checked when it matches the current size.
	 */
	private static class FontsAdapter extends ArrayAdapter<String> {
		private int	m_currentSize;

		public FontsAdapter(Context context, ArrayList<String> names, int currentSize) {
			super(context, R.layout.simple_singlechoice_item, names);

			m_currentSize = currentSize;
		}

		@Override
		protected void populateView(int type, View view, String name) {
			int size = MIN_FONT_SIZE + getPosition(name) * 2;

			CheckedTextView checked = (CheckedTextView) view.findViewById(R.id.text);
			checked.setText(name);
			checked.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			checked.setChecked(size == m_currentSize);
		}

	}

	/**
	 * Sizes are in sp. DEFAULT_FONT_SIZE applies when no size was stored, and the font dialog's
	 * rows start at MIN_FONT_SIZE and step by 2.
	 */
	private static final int	DEFAULT_FONT_SIZE	= 16;
	private static final int	MIN_FONT_SIZE		= 12;
	private static final int	MAX_FONT_SIZE		= 20;

	private Tag					m_tag;
	private NewsAdapter			m_adapter;
	private News				m_news;
	/**
	 * Loads more items into m_adapter when the placeholder page is reached; it is cancelled in
	 * onDestroy.
	 */
	private FlowTask			m_task;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		m_tag = (Tag) args[0];

		ArrayList<News> flow = (ArrayList<News>) args[1];
		int currentIndex = (Integer) args[2];

		// The retained list is used only when the activity is being recreated and
		// onRetainNonConfigurationInstance kept a list; the index then comes from
		// onSaveInstanceState.
		if (savedInstanceState != null && getLastNonConfigurationInstance() != null) {
			flow = (ArrayList<News>) getLastNonConfigurationInstance();

			currentIndex = savedInstanceState.getInt("currentIndex");
		} else {
			// Copying first leaves the caller's list untouched when the placeholder is added, and
			// the contains check keeps a list that already ends in null from getting a second one.
			if (m_tag.count == -1) {
				/*
				 * Making a defensive copy of the arguments.
				 */

				flow = new ArrayList<News>(flow);

				if (!flow.contains(null)) {
					/*
					 * Adding a placeholder item that loads more news.
					 */

					flow.add(null);
				}
			}
		}

		setContentView(R.layout.news);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(Html.fromHtml(m_tag.name));

		int fontSize = getFontSize();

		m_adapter = new NewsAdapter(this, flow, fontSize);

		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		slider.setAdapter(m_adapter, currentIndex);
		slider.setOnViewChangeListener(this);
		slider.requestFocus();

		findViewById(R.id.home).setOnClickListener(this);
		findViewById(R.id.tags).setOnClickListener(this);

		m_task = new FlowTask(this, m_adapter, m_tag, 0);

		// Registered observers get onNewsRated and onNewsUnrated calls; this is undone in
		// onDestroy.
		registerNewsObserver(this);
	}

	@Override
	protected void onResume() {
		showTutorials(new int[] { R.string.tutorial_news_tags }, true);

		/*
		 * Update the current view.
		 */

		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		slider.notifyViewChanged();

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The observer is unregistered and loading is cancelled so that no callback reaches this
		// destroyed activity. There is no task when unreadable extras finished it before onCreate.
		unregisterNewsObserver(this);

		if (m_task != null) m_task.cancel();

		super.onDestroy();
	}

	public void onViewChanged(int position) {
		// Position -1 means no page is shown, and a null item is the load-more placeholder; both
		// clear m_news.
		if (position != -1) {
			m_news = m_adapter.getItem(position);
		} else {
			m_news = null;
		}

		if (m_news != null) {
			int count = m_adapter.getCount();

			// The counter leaves out the trailing placeholder, so 10 items plus null shows 3/10 on
			// the third page.
			if (m_adapter.getItem(count - 1) == null) {
				count--;
			}

			TextView text = (TextView) findViewById(R.id.count);
			text.setText(position + 1 + "/" + count);

			readNews(m_news);

			Stats.onOpenNews(m_news);

			reportDisplayedLinks(m_news);

			setupAdvert(R.id.news, API.filterAdverts(this, m_news.adverts, Advert.BANNER));
		} else {
			TextView text = (TextView) findViewById(R.id.count);
			text.setText("…/…");

			// Only a real position, which here is the placeholder, triggers loading; with -1 the
			// counter and advert are simply cleared.
			if (position != -1) {
				m_task.update(true);
			}

			setupAdvert(R.id.news, null);
		}
	}

	private void reportDisplayedLinks(News news) {
		// Premium users skip affiliation tracking. Up to 3 links are requested, and any failure is
		// logged and shown as a toast instead of stopping the page.
		if (!isPremium()) {
			try {
				ArrayList<Link> links = API.getAffiliationLinks(this, news.tags, 3);

				for (Link link : links) {
					Stats.onDisplayLink(link);
				}
			} catch (Exception e) {
				Log.e(e);

				makeToast(Log.getThrowableString(e));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.news, menu);

		return super.onCreateOptionsMenu(menu);
	}

	public void onClick(View v, int id) {
		switch (id) {
			case R.id.home:
				// Returns to the main screen, clearing the activities above it, and closes this
				// one.
				startActivity(MainActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();

				break;

			case R.id.tags:
				if (m_news != null) {
					startActivity(CloudActivity.class, m_news.tags);
				}

				break;

			case R.id.settings:
				startActivity(SettingsActivity.class);

				break;

			case R.id.image:
				// With a media link, the video player opens, carrying video adverts for
				// non-premium users. Without one, the item is marked read and opened zoomed at the
				// current font size.
				if (m_news.medias.get(0).link != null) {
					/*
					 * Update hits.
					 */

					Stats.onOpenVideo(m_news);

					Intent intent = new Intent(this, VideoActivity.class);
					intent.setData(Uri.parse(m_news.medias.get(0).link));

					intent.putExtra(VideoActivity.EXTRA_ADVERT, !isPremium() ? API.filterAdverts(this, m_news.adverts, Advert.VIDEO) : null);

					startActivity(intent);
				} else {
					Stats.onZoomNews(m_news);

					/*
					 * Read news.
					 */

					API.readNews(this, m_news);

					startActivity(ZoomActivity.class, new Object[] { m_news, Integer.valueOf(m_adapter.getFontSize()) });
				}

				break;

			case R.id.rate_mood:
			case R.id.rate:
				startActivity(MoodsActivity.class, m_news);

				break;

			case R.id.more:
				Stats.onOpenLink(m_news);

				platformRequest(m_news.link);

				break;

			case R.id.share:
				startActivity(ShareActivity.class, m_news);

				break;

			case R.id.save:
				saveNews(m_news);

				Stats.onSaveNews(m_news);

				makeToast(getResources().getString(R.string.news_saved));

				// Redraws the visible page with the saved item.
				touch(m_news);

				break;

			case R.id.help:
				showTutorials(new int[] { R.string.tutorial_news_tags, R.string.tutorial_news_zoom, R.string.tutorial_news_share, R.string.tutorial_news_rate, R.string.tutorial_news_save }, false);

				break;

			case R.id.font_size:
				setFontSize();

				break;

			default:
				break;
		}
	}

	public void onSearchPressed() {
		startActivity(SearchActivity.class);
	}

	private void setFontSize() {
		ArrayList<String> names = new ArrayList<String>();

		for (String name : getResources().getStringArray(R.array.fonts_names)) {
			names.add(name);
		}

		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.dialog_fonts_title)).setAdapter(new FontsAdapter(this, names, m_adapter.getFontSize()), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Turns the chosen row back into a size, the inverse of FontsAdapter, so row 1
				// gives 14. The adapter is redrawn only when the size actually changes.
				final int size = MIN_FONT_SIZE + 2 * which;

				if (size != m_adapter.getFontSize()) {
					m_adapter.setFontSize(size);

					m_adapter.notifyDataSetChanged();
				}
			}

		}).create().show();
	}

	private int getFontSize() {
		SharedPreferences preferences = getPreferences();

		// Read from the value that onSavePreferences stores under fontSize.
		return preferences.getInt("fontSize", DEFAULT_FONT_SIZE);
	}

	private void touch(News news) {
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);

		// Repopulates the visible page in place with the given item, without moving the slider.
		m_adapter.populateView(0, slider.getCurrentView(), news);
	}

	public void onNewsSaved(News news) {
	}

	public void onNewsDeleted(News news) {
	}

	public void onNewsRated(News news, int rate) {
		// Items are matched by id, and only the one on screen is updated; its ratings and rates
		// are copied over so the page shows the new counts.
		if (m_news != null && m_news.id == news.id) {
			m_news.ratings = news.ratings;
			m_news.rates = news.rates;

			touch(m_news);
		}
	}

	public void onNewsUnrated(News news, int rate) {
		// Unrating needs the same refresh, since both only change the counts.
		onNewsRated(news, rate);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		// Read back in onCreate together with the retained list.
		savedInstanceState.putInt("currentIndex", slider.getCurrentViewIndex());

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		int fontSize = m_adapter.getFontSize();

		editor.putInt("fontSize", fontSize);

		super.onSavePreferences(editor);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the adapter's items to the recreated activity, which picks them up in onCreate.
		return m_adapter != null ? m_adapter.getItems() : null;
	}

	@Override
	protected void showTutorialImpl(int tutorial, Runnable runnable) {
		switch (tutorial) {
			case R.string.tutorial_news_tags:
				showTutorial(tutorial, Gravity.CENTER_VERTICAL, new PointF(0.5F, 0.3F), new PointF(-30F, 25F), 30F, Gravity.LEFT, null, runnable);

				break;

			case R.string.tutorial_news_zoom:
				showTutorial(tutorial, null, runnable);

				break;

			case R.string.tutorial_news_share:
				// The share, rate and save tutorials subtract getAdvertHeight from their vertical
				// offset, so their placement follows the current advert size.
				showTutorial(tutorial, Gravity.CENTER_VERTICAL, new PointF(0.8F, 0.8F), new PointF(1F / 6F, -18 - getAdvertHeight()), 30F, Gravity.RIGHT, null, runnable);

				break;

			case R.string.tutorial_news_rate:
				showTutorial(tutorial, Gravity.CENTER_VERTICAL, new PointF(0.8F, 0.8F), new PointF(1F / 2F, -18 - getAdvertHeight()), 30F, Gravity.RIGHT, null, runnable);

				break;

			case R.string.tutorial_news_save:
				showTutorial(tutorial, Gravity.CENTER_VERTICAL, new PointF(0.2F, 0.8F), new PointF(5F / 6F, -18 - getAdvertHeight()), 30F, Gravity.LEFT, null, runnable);

				break;

			default:
				break;
		}
	}

}
