/*
 * Fills the home grid with the user's favorite tags. doInBackground sends the activity's favorites
 * to API.getHome. onProgressUpdate merges the returned tags into the favorites, updating known
 * ones and adding new ones. It then fills the adapter with the favorites, a saved-articles tag and
 * a final null entry. As a TagsObserver it mirrors tag additions, updates and removals in the
 * adapter, and recomputes the scan tag's counter after each one.
 */
package com.solvarex.appyglam.tasks;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.GridView;

import com.solvarex.appyglam.BaseActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.adapters.TagsAdapter;
import com.solvarex.appyglam.adapters.TagsGridAdapter;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Tag;

import java.util.ArrayList;

public class HomeTask extends BaseTask<ArrayList<Tag>> implements BaseActivity.TagsObserver {

	private GridView m_grid;
	private TagsAdapter m_adapter;

	public HomeTask(BaseActivity activity, View view) {
		super(activity, view);

		m_adapter = new TagsGridAdapter(activity);

		m_grid = (GridView) view.findViewById(R.id.grid);
		m_grid.setNumColumns(GridView.AUTO_FIT);
		m_grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.tags_grid_column_width));
		m_grid.setAdapter(m_adapter);
		m_grid.setOnItemClickListener(m_adapter);
		m_grid.setOnItemLongClickListener(m_adapter);

	}

	@Override
	protected void doInBackground() throws Exception {
		ArrayList<Tag> tags = getActivity().getFavorites();

		tags = API.getHome(getContext(), tags, null);

		publishProgress(tags);
	}

	@Override
	protected void onProgressUpdate(ArrayList<Tag> tags) {
		int oldCount = m_adapter.getCount();

		// updateFavorite reports whether the tag was already a favorite; a tag not found is added
		// as a new one.
		for (Tag tag : tags) {
			boolean exist = getActivity().updateFavorite(tag);
			if (!exist) {
				getActivity().addFavorite(tag);
			}
		}
		m_adapter.addAll(getActivity().getFavorites());
		// saved articles tag (-1002)
		m_adapter.add(Tag.makeTag(getContext(), Tag.SAVED_NEWS, null, getActivity().getSavedNews()));

		// The null entry is added after the saved-articles tag, so it is always the last grid
		// item.
		m_adapter.add(null);

		// The fade animation plays only when the grid was empty before this update.
		if (oldCount == 0) {
			m_grid.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_grid_fade));
			m_grid.scheduleLayoutAnimation();
		}
	}

	@Override
	public void onTagAdded(Tag tag) {
		// setNotifyOnChange returns the previous setting. Notifications stay off through the
		// change and the scan recount, so a single notifyDataSetChanged covers both, and the
		// previous setting is then restored.
		boolean notify = m_adapter.setNotifyOnChange(false);
		m_adapter.add(tag);
		updateScanTag();
		if (notify) {
			m_adapter.notifyDataSetChanged();
		}
		m_adapter.setNotifyOnChange(notify);
	}

	@Override
	public void onTagUpdated(Tag tag) {
		boolean notify = m_adapter.setNotifyOnChange(false);
		m_adapter.add(tag);
		updateScanTag();
		if (notify) {
			m_adapter.notifyDataSetChanged();
		}
		m_adapter.setNotifyOnChange(notify);
	}

	@Override
	public void onTagRemoved(Tag tag) {
		boolean notify = m_adapter.setNotifyOnChange(false);
		m_adapter.remove(tag);
		updateScanTag();
		if (notify) {
			m_adapter.notifyDataSetChanged();
		}
		m_adapter.setNotifyOnChange(notify);
	}

	// Sums the new counts of all favorites into the scan tag (-1001)
	private void updateScanTag() {
		// The first scan tag in the adapter gets the sum of all favorites' new counts; favorites
		// with 2, 0 and 5 give 7. Without a scan tag, nothing changes.
		Tag scan = null;
		for (Tag tag : m_adapter.getItems()) {
			if (tag != null && tag.id == Tag.SCAN) {
				scan = tag;
				break;
			}
		}
		if (scan != null) {
			int newCount = 0;
			for (Tag tag : getActivity().getFavorites()) {
				newCount += tag.newCount;
			}
			scan.newCount = newCount;
		}
	}

}
