/*
 * Base for background tasks tied to a BaseActivity. It shows a progress view when a run starts,
 * hides it when the run ends, and throttles repeat runs. refresh runs the task only when forced or
 * when at least REFRESH_DELAY has passed since the last start, and execute always forces it.
 * m_forced keeps whether the current run was forced, so subclasses can check it.
 */
package com.solvarex.appyglam.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.ext.os.AsyncTask;
import android.view.View;

import com.solvarex.appyglam.BaseActivity;
import com.solvarex.appyglam.R;

public abstract class BaseTask<T> extends AsyncTask<T> {

	/**
	 * Minimum gap between unforced runs: 60 × 1000 = 60,000 ms.
	 */
	private static final int REFRESH_DELAY = 60 * 1000;

	private BaseActivity m_activity;
	private View m_progress;
	private long m_time = 0;
	private boolean m_forced = false;

	public BaseTask(BaseActivity activity) {
		this(activity, null);
	}

	/**
	 * The progress view is looked up inside the given view, or in the activity when view is null;
	 * it may still be missing, hence the null checks.
	 */
	public BaseTask(BaseActivity activity, View view) {
		super(activity);
		m_activity = activity;
		if (view != null) {
			m_progress = view.findViewById(R.id.progress);
		} else {
			m_progress = activity.findViewById(R.id.progress);
		}
	}

	public BaseActivity getActivity() {
		return m_activity;
	}

	public Context getContext() {
		return m_activity;
	}

	public Resources getResources() {
		return m_activity.getResources();
	}

	protected void onPreExecute() {
		if (m_progress != null) {
			m_progress.setVisibility(View.VISIBLE);
		}
	}

	protected void onPostExecute() {
		if (m_progress != null) {
			m_progress.setVisibility(View.GONE);
		}
	}

	public void execute() {
		refresh(true);
	}

	public void refresh(boolean force) {
		long time = System.currentTimeMillis();
		// m_time starts at 0, so the first unforced refresh always runs. After a start at time T,
		// refresh(false) at T+30 s is skipped and at T+60 s runs.
		if (force || time >= m_time + REFRESH_DELAY) {
			m_time = time;
			m_forced = force;
			// This calls AsyncTask's execute, not the execute override above, which would loop
			// back into refresh.
			super.execute();
		}
	}

	public boolean isForced() {
		return m_forced;
	}

}
