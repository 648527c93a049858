/*
 * Fetches news for the user's favorite tags and shows it in a ticker bar that cycles through
 * items. doInBackground reads the favorites and a scan size from resources, fetches a list and
 * publishes it. onProgressUpdate refills the shared adapter, totals the favorites' new counts into
 * a SCAN tag and hands that tag to the HomeTask. startFlipping and stopFlipping control the
 * cycling, and touch refreshes the rows shown.
 */
package com.solvarex.appyglam.tasks;

import android.ext.widget.ViewTicker;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.solvarex.appyglam.BaseActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.adapters.FlowAdapter;
import com.solvarex.appyglam.adapters.NewsListAdapter;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Tag;

import java.util.ArrayList;

public class ScanTask extends BaseTask<ArrayList<News>>
{
	private FlowAdapter m_adapter;
	private ViewTicker m_flipper;
	private HomeTask m_home;

	/**
	 * bar must be a ViewTicker because it is cast. The adapter serves as both the ticker's data
	 * source and its item click listener.
	 */
	public ScanTask(BaseActivity activity, View bar, HomeTask home)
	{
		super(activity, bar);

		m_adapter = new NewsListAdapter(activity, null, null);
		m_flipper = (ViewTicker)bar;

		// setup ticker
		m_flipper.setSelector(R.drawable.list_selector);
		m_flipper.setAdapter(m_adapter);
		m_flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_down));
		m_flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
		m_flipper.setOnItemClickListener(m_adapter);

		m_home = home;
	}

	@Override
	protected void doInBackground() throws Exception
	{
		ArrayList<Tag> tags = getActivity().getFavorites();
		int scanSize = getResources().getInteger(R.integer.news_scan_size);

		ArrayList<News> flow = API.getFlow(getContext(), tags, null, 0, scanSize);
		publishProgress(flow);
	}

	@Override
	protected void onProgressUpdate(ArrayList<News> flow)
	{
		m_adapter.clear();
		m_adapter.addAll(flow);

		// count adds up newCount over all favorites and becomes the SCAN tag's new count; for
		// example, favorites with 2 and 3 new items give 5.
		int count = 0;
		for (Tag tag : getActivity().getFavorites())
			count += tag.newCount;

		Tag tag = Tag.makeTag(getContext(), Tag.SCAN, null, flow);
		tag.newCount = count;
		m_home.onTagUpdated(tag);
	}

	public void startFlipping()
	{
		// Items change every 5000 ms.
		m_flipper.setFlipInterval(5000);
		m_flipper.startFlipping();
	}

	public void stopFlipping()
	{
		m_flipper.stopFlipping();
	}

	public void touch()
	{
		m_adapter.notifyDataSetChanged();
	}
}
