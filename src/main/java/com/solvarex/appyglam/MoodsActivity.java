/*
 * Shows a dialog for rating a news item with one mood, listing each mood with its vote count and a
 * percentage bar. The adapter works on a copy of the news rates, so picking a row only changes
 * what the dialog displays. Only the confirm and delete buttons call setNewsRate, which compares
 * with the stored rate, unrates and rates as needed, and reports to Stats. The activity finishes
 * whenever the dialog is dismissed. The notify overrides forward rate changes to the API before
 * the base class handles them.
 */
package com.solvarex.appyglam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.ext.widget.ArrayAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Mood;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.stats.Stats;

import java.util.ArrayList;

public class MoodsActivity extends BaseActivity {
	private class MoodsAdapter extends ArrayAdapter<Mood> {
		/**
		 * Vote counts indexed by mood rate minus one; copied from the news so that changes made
		 * while choosing stay inside the dialog.
		 */
		private int[]	m_rates;
		private int		m_totalRates;
		/**
		 * Rate of the selected mood, 1-based, or 0 when the news has no rate yet.
		 */
		private int		m_currentRate;

		public MoodsAdapter(Context context, ArrayList<Mood> moods, News news) {
			super(context, R.layout.mood_item, moods);

			m_rates = new int[news.rates.length];

			System.arraycopy(news.rates, 0, m_rates, 0, news.rates.length);

			m_totalRates = news.ratings;
			m_currentRate = getNewsRate(news);
		}

		/**
		 * Moving from no selection adds one to the total, while moving from another mood takes its
		 * vote back so the total stays the same. For example, going from 2 to 4 does m_rates[1]--
		 * then m_rates[3]++; picking the same mood again leaves the counts unchanged. rate must be
		 * at least 1 because rate - 1 indexes the array.
		 */
		public void setCurrentRate(int rate) {
			if (m_currentRate == 0) {
				m_totalRates++;
			} else {
				m_rates[m_currentRate - 1]--;
			}

			m_currentRate = rate;

			m_rates[m_currentRate - 1]++;
		}

		public int getCurrentRate() {
			return m_currentRate;
		}

		@Override
		protected void populateView(int position, View view, Mood mood) {
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageBitmap(mood.icon);

			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(mood.name);

			// Percent uses integer division, for example 3 of 7 votes gives 42. The first bar gets
			// weight 2 + percent so it never vanishes, and the second gets 100 - percent.
			int rates = m_rates[mood.rate - 1];
			int percent = m_totalRates > 0 ? rates * 100 / m_totalRates : 0;

			View bar1 = view.findViewById(R.id.bar1);

			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) bar1.getLayoutParams();
			params1.weight = 2 + percent;

			View bar2 = view.findViewById(R.id.bar2);

			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) bar2.getLayoutParams();
			params2.weight = 100 - percent;

			TextView desc = (TextView) view.findViewById(R.id.desc);
			desc.setText(rates + "");

			CheckedTextView checked = (CheckedTextView) view.findViewById(R.id.check);
			checked.setChecked(mood.rate == m_currentRate);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		// The starting activity passes the news item as the only argument.
		final News news = (News) args[0];

		showMoods(news);
	}

	private void showMoods(final News news) {
		final MoodsAdapter adapter = new MoodsAdapter(this, API.getMoods(this), news);

		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.dialog_rate_title))
			.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					adapter.setCurrentRate(which + 1);

					adapter.notifyDataSetChanged();
				}

			})
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// If no row was picked, the adapter still holds the stored rate, so
					// setNewsRate sees no change and does nothing.
					setNewsRate(news, adapter.getCurrentRate());
				}

			})
			.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					setNewsRate(news, 0);
				}

			})
			.create();

		// The activity shows no layout of its own, so it closes on any dismissal, whether by a
		// button or by cancelling.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				finish();
			}

		});

		dlg.show();
	}

	private void setNewsRate(final News news, int rate) {
		// The old rate is removed before the new one is added. For example, 2 to 4 unrates 2 and
		// rates 4, and 2 to 0 only unrates 2 and shows the unrated toast.
		int prevRate = getNewsRate(news);

		if (prevRate != rate) {
			if (prevRate > 0) {
				unrateNews(news, prevRate);

				Stats.onUnrateNews(news, prevRate);
			}

			if (rate > 0) {
				rateNews(news, rate);

				Stats.onRateNews(news, rate);

				makeToast(getResources().getText(R.string.rated));
			} else {
				makeToast(getResources().getText(R.string.unrated));
			}
		}
	}

	@Override
	public void notifyNewsRated(News news, int rate) {
		// The rating is sent to the API before the base class passes it on.
		API.rateNews(this, news, rate);

		super.notifyNewsRated(news, rate);
	}

	@Override
	public void notifyNewsUnrated(News news, int rate) {
		API.unrateNews(this, news, rate);

		super.notifyNewsUnrated(news, rate);
	}

}
