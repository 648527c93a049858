/*
 * Binds News items into list rows: the provider icon and name, a relative publication date, the
 * title, up to three tags, a ratings count, a cropped preview of the first media and a play
 * marker. Read items get regular weight and secondary colours, unread ones bold and primary
 * colours. A null task selects the scan layout and preview size, and any other task selects the
 * flow list ones. Relative dates are measured from a reference time that each notifyDataSetChanged
 * resets.
 */
package com.solvarex.appyglam.adapters;

import android.content.res.ColorStateList;
import android.ext.text.format.DateUtils;
import android.ext.widget.ImageViewUtils;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appyglam.BaseActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.tasks.FlowTask;

import java.util.ArrayList;
import java.util.Date;

public class NewsListAdapter extends FlowAdapter {

	/**
	 * Reference instant for relative dates; it stays fixed between data-set notifications, so rows
	 * bound in one pass agree on what now is.
	 */
	private Date m_reference = new Date();
	private int m_width, m_height;

	public NewsListAdapter(BaseActivity activity, ArrayList<News> data, FlowTask task) {
		super(activity, new int[] { task != null ?R.layout.flow_list_item : R.layout.home_scan_item, R.layout.flow_list_more }, data, task);
		m_width=getResources().getDimensionPixelSize(task != null ?R.dimen.news_list_preview_width : R.dimen.scan_preview_width);
		m_height=getResources().getDimensionPixelSize(task != null ?R.dimen.news_list_preview_height : R.dimen.scan_preview_height);
	}

	@Override
	public void notifyDataSetChanged()
	{
		m_reference.setTime(System.currentTimeMillis());
		super.notifyDataSetChanged();
	}

	/**
	 * Joins up to n tag names with sep, skipping any tag whose name equals exception; skipped tags
	 * do not use up n. Example: names A, P, B, C, D with exception P and n 3 give "A, B, C", and n
	 * 0 gives an empty string.
	 */
	public static String concat(ArrayList<Tag> tags, String exception, String sep, int n) {
		StringBuffer buf=new StringBuffer();
		for (Tag tag : tags) {
			if (tag.name.equals(exception)) continue;
			if (n--==0) break;
			if (buf.length()>0) buf.append(sep);
			buf.append(tag.name);
		}
		return buf.toString();
	}
	
	@Override
	protected void populateView(View view, News news) {
		ImageView iconView=(ImageView)view.findViewById(R.id.icon);
		iconView.setImageBitmap(API.getProviderIcon(getContext(), news.provId, 16));
		boolean read=getActivity().isReadNews(news);
		Typeface typeFace=read ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
		ColorStateList textColor=getResources().getColorStateList(read ? R.color.selectable_secondary_text : R.color.selectable_primary_text);
		TextView provView=(TextView)view.findViewById(R.id.provider);
		provView.setTypeface(typeFace);
		provView.setTextColor(textColor);
		provView.setText(news.provName);
		TextView dateView=(TextView)view.findViewById(R.id.date);
		dateView.setText(DateUtils.getRelativeDateTimeString(getContext(), news.pubDate, m_reference));
		TextView titleView=(TextView)view.findViewById(R.id.title);
		titleView.setTypeface(typeFace);
		titleView.setTextColor(textColor);
		titleView.setText(news.title);
		TextView tagsView=(TextView)view.findViewById(R.id.tags);
		// The tags view may be absent from the inflated layout; the trailing ellipsis is added
		// even when fewer than three tags remain.
		if (tagsView!=null) tagsView.setText(concat(news.tags, news.provName, ", ", 3)+"...");
		TextView ratingsView=(TextView)view.findViewById(R.id.ratings);
		if (ratingsView!=null) {
			// The count picks the plural form and is also its format argument; the view is hidden
			// when there are no ratings.
			ratingsView.setText(news.ratings+" "+getResources().getQuantityString(R.plurals.rates, news.ratings, news.ratings));
			ratingsView.setVisibility(news.ratings!=0 ? View.VISIBLE : View.GONE);
		}
		View previewView=view.findViewById(R.id.preview);
		ImageView previewImgView=(ImageView)previewView.findViewById(R.id.img);
		if (news.medias.size()>0) {
			previewView.setVisibility(View.VISIBLE);
			String preview=API.getImageUrl(getContext(), news.medias.get(0).url, m_width, m_height, API.FLAG_CROP);
			ImageViewUtils.setImageBitmap(previewImgView, preview);
		} else {
			previewView.setVisibility(View.GONE);
			ImageViewUtils.setImageBitmap(previewImgView, null);
		}
		View playView=view.findViewById(R.id.play);
		playView.setVisibility((news.medias.size()>0 && news.medias.get(0).link!=null) ? View.VISIBLE : View.GONE);
	}	
}
