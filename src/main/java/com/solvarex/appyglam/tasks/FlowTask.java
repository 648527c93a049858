/*
 * Loads the news of one tag into a list adapter, a grid adapter or a given adapter, and pages
 * through it. getTag first maps a tab choice to a concrete tag. doInBackground fetches items after
 * the last loaded id, or the saved articles. onProgressUpdate appends them to every adapter, keeps
 * a trailing null entry while more can load, and resets favorite counters. m_more marks a
 * load-more run started by update(true), which hides no progress view and shows none. m_noMore
 * stops paging. Counts and items are read from the first adapter, since all adapters get the same
 * items.
 */
package com.solvarex.appyglam.tasks;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ListView;

import com.solvarex.appyglam.BaseActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.adapters.BaseAdapter;
import com.solvarex.appyglam.adapters.FlowAdapter;
import com.solvarex.appyglam.adapters.NewsAdapter;
import com.solvarex.appyglam.adapters.NewsGridAdapter;
import com.solvarex.appyglam.adapters.NewsListAdapter;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Provider;
import com.solvarex.appyglam.cms.Tag;

import java.util.ArrayList;
import java.util.Comparator;

public class FlowTask extends BaseTask<ArrayList<News>> {

	/**
	 * LIST and GRID are bit flags for viewMode, so 3 builds both views.
	 */
	public static final int LIST = 1;
	public static final int GRID = 2;

	private Tag m_tag;

	private ListView m_list;
	private GridView m_grid;
	/**
	 * Every adapter receives the same items; the one at index 0 serves as the reference for counts
	 * and items.
	 */
	private ArrayList<BaseAdapter<News>> m_adapters = new ArrayList<BaseAdapter<News>>();

	/**
	 * True while a run appends the next page rather than reloading, and reset when each run ends.
	 */
	private boolean m_more;
	/**
	 * Set when a fetch returns fewer items than requested, or after saved news loads, so
	 * update(true) stops fetching.
	 */
	private boolean m_noMore;

	public FlowTask(BaseActivity activity, View view, Tag tag, int pref, int viewMode) {
		super(activity, view);

		m_tag = getTag(tag, pref);

		// viewMode is a bit mask; LIST|GRID (3) builds both adapters.
		if ((viewMode & LIST) != 0) {
			FlowAdapter adapter = new NewsListAdapter(activity, null, this);
			adapter.setComparator(getComparator(m_tag));
			adapter.setEmptyView(activity.findViewById(R.id.no_news));
			m_adapters.add(adapter);
			m_list = (ListView) view.findViewById(R.id.list);
			m_list.setAdapter(adapter);
			m_list.setOnItemClickListener(adapter);
			// long click only on saved articles (-1002)
			m_list.setOnItemLongClickListener(tag.id == Tag.SAVED_NEWS ? adapter : null);
		}

		if ((viewMode & GRID) != 0) {
			FlowAdapter adapter = new NewsGridAdapter(activity, null, this);
			adapter.setComparator(getComparator(m_tag));
			adapter.setEmptyView(activity.findViewById(R.id.no_news));
			m_adapters.add(adapter);
			m_grid = (GridView) view.findViewById(R.id.grid);
			m_grid.setNumColumns(GridView.AUTO_FIT);
			m_grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.news_grid_column_width));
			m_grid.setAdapter(adapter);
			m_grid.setOnItemClickListener(adapter);
			m_grid.setOnItemLongClickListener(tag.id == Tag.SAVED_NEWS ? adapter : null);
		}

	}

	/**
	 * This form fills an adapter supplied by the caller and binds no list or grid. The immediate
	 * onProgressUpdate(null) adds the trailing null entry if the adapter is empty, and resets the
	 * tag counters before any fetch.
	 */
	public FlowTask(BaseActivity activity, NewsAdapter adapter, Tag tag, int pref) {
		super(activity, null);

		m_tag = getTag(tag, pref);

		adapter.setComparator(getComparator(m_tag));
		m_adapters.add(adapter);

		onProgressUpdate(null);

	}

	// Maps editorial (-1005) and headlines (-1000) to the tag of the selected sub view
	private Tag getTag(Tag tag, int pref) {
		// SELECTED_NEWS with pref 1 becomes the videos tag. LATEST_NEWS with pref 0, 1 or 2
		// becomes latest, most rated or most viewed. Any other combination keeps the given tag.
		if (tag.id == Tag.SELECTED_NEWS && pref == 1) {
			tag = Tag.makeTag(getContext(), Tag.VIDEOS, null, null);
		} else if (tag.id == Tag.LATEST_NEWS) {
			switch (pref) {
			case 0:
				tag = Tag.makeTag(getContext(), Tag.LATEST_NEWS, null, null);
				break;
			case 1:
				tag = Tag.makeTag(getContext(), Tag.MOST_RATED, null, null);
				break;
			case 2:
				tag = Tag.makeTag(getContext(), Tag.MOST_VIEWED, null, null);
				break;
			}
		}
		return tag;
	}

	private Comparator<News> getComparator(Tag tag) {
		Comparator<News> comparator;
		// The most viewed and most rated tags sort by views or rating, and every other tag sorts
		// by id.
		switch (tag.id) {
		case Tag.MOST_VIEWED:
			comparator = News.ORDER_BY_VIEW;
			break;
		case Tag.MOST_RATED:
			comparator = News.ORDER_BY_RATE;
			break;
		default:
			comparator = News.ORDER_BY_ID;
			break;
		}
		return comparator;
	}

	public void setTag(Tag tag, int pref) {
		// Cancels any run, clears all adapters, hides their empty views and resets the paging
		// flags; the caller must execute again to load the new tag.
		cancel();
		m_tag = getTag(tag, pref);
		for (BaseAdapter<News> adapter : m_adapters) {
			adapter.clear();
			adapter.setComparator(getComparator(m_tag));
			View empty = adapter.getEmptyView();
			if (empty != null) {
				empty.setVisibility(View.GONE);
			}
		}
		m_more = false;
		m_noMore = false;
	}

	public Tag getTag() {
		return m_tag;
	}

	private int getCount() {
		BaseAdapter<News> adapter = m_adapters.get(0);
		int count = adapter.getCount();
		// The trailing null entry is not an item, so 20 news plus the entry count as 20.
		if (count > 0 && adapter.getItem(count - 1) == null) {
			count -= 1;
		}
		return count;
	}

	private News getItem(int i) {
		BaseAdapter<News> adapter = m_adapters.get(0);
		return adapter.getItem(i);
	}

	private ArrayList<News> getItems() {
		BaseAdapter<News> adapter = m_adapters.get(0);
		return adapter.getItems();
	}

	private News findFirstNewsWithMedia() {
		for (News news : getItems()) {
			if (news != null && news.medias.size() > 0) {
				return news;
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		if (!m_more) {
			super.onPreExecute();
		}
	}

	@Override
	protected void doInBackground() throws Exception {

		ArrayList<Tag> tags = null;
		ArrayList<Provider> filter = null;

		// The headlines tags send the activity's provider filter, scan asks for all favorites at
		// once, and any other tag asks for itself alone.
		switch (m_tag.id) {
		case Tag.MOST_RATED:
		case Tag.MOST_VIEWED:
		case Tag.LATEST_NEWS:
			tags = new ArrayList<Tag>();
			tags.add(m_tag);
			filter = getActivity().getFilter();
			break;
		case Tag.SCAN:
			tags = getActivity().getFavorites();
			break;
		default:
			tags = new ArrayList<Tag>();
			tags.add(m_tag);
			break;
		}

		int oldCount = getCount();
		int lastId = 0;

		if (m_tag.id != Tag.SAVED_NEWS) {

			// When paging, the fetch continues after the id of the last loaded item; a reload uses
			// 0 to start from the top.
			lastId = m_more && oldCount > 0 ? getItem(oldCount - 1).id : 0;

			int count = getResources().getInteger(R.integer.news_flow_size);
			// A start from the top asks for one item fewer. With news_flow_size 20, the first page
			// requests 19 and each later page requests 20.
			if (lastId == 0) {
				count -= 1;
			}

			ArrayList<News> news = API.getFlow(getContext(), tags, filter, lastId, count);
			// A short page means the end: asking for 20 and getting 12 sets m_noMore.
			m_noMore = news.size() < count;

			publishProgress(news);
		} else {

			ArrayList<News> news = getActivity().getSavedNews();
			// Saved news comes in a single list, so no further page is ever requested.
			m_noMore = true;

			publishProgress(news);
		}

	}

	@Override
	protected void onProgressUpdate(ArrayList<News> news) {

		int oldCount = getCount();

		// News is appended to each adapter. The trailing null is removed once no more can load,
		// and is added only on the first fill so it is not duplicated.
		for (BaseAdapter<News> adapter : m_adapters) {
			if (news != null) {
				adapter.addAll(news);
			}
			if (m_noMore) {
				adapter.remove(null);
			} else if (oldCount == 0) {
				adapter.add(null);
			}
		}

		// For a regular tag, the counter is reset, the first news with media becomes the tag's
		// news, and topIdx and lastIdx both take the first item's idx. For scan, every favorite's
		// counter is reset, since scan covers them all.
		if (m_tag.id != Tag.SCAN) {
			m_tag.newCount = 0;
			m_tag.news = findFirstNewsWithMedia();
			m_tag.topIdx = getCount() > 0 ? getItem(0).idx : 0;
			m_tag.lastIdx = m_tag.topIdx;
			getActivity().updateFavorite(m_tag);
		} else {
			for (Tag tag : getActivity().getFavorites()) {
				tag.newCount = 0;
				tag.lastIdx = tag.topIdx;
				getActivity().updateFavorite(tag);
			}
		}

		// The first fill animates whichever views are shown. A later forced reload that is not
		// paging reports the new item count; going from 20 to 23 items shows the plural message
		// for 3.
		if (oldCount == 0) {
			if (m_list != null && m_list.isShown()) {
				m_list.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_list_cascade));
				m_list.scheduleLayoutAnimation();
			}
			if (m_grid != null && m_grid.isShown()) {
				m_grid.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_grid_fade));
				m_grid.scheduleLayoutAnimation();
			}
		} else if (!m_more && isForced()) {
			int newCount = getCount() - oldCount;
			if (newCount == 0) {
				getActivity().makeToast(getResources().getString(R.string.no_more_news));
			} else {
				getActivity().makeToast(
						getResources().getQuantityString(R.plurals.more_news, newCount, newCount));
			}
		}
	}

	@Override
	protected void onPostExecute() {
		// Paging runs never showed progress, so they skip hiding it. Clearing m_more makes the
		// next execute a full reload unless update(true) sets it again.
		if (!m_more) {
			super.onPostExecute();
		}
		m_more = false;
	}

	public void touch() {
		for (BaseAdapter<News> adapter : m_adapters) {
			// Re-sorts every adapter with its current comparator.
			adapter.sort();
		}
	}

	public void update(boolean down) {
		// Scrolling down loads the next page unless the end was reached. Any other call clears
		// m_more and forces a reload from the top.
		if (down) {
			if (!m_noMore) {
				m_more = true;
				execute();
			}
		} else {
			m_more = false;
			execute();
		}
	}

}
