/*
 * Binds favourite tags into grid cells: the tag name, in italics for special tags, a count of new
 * items, and a cropped image from the tag's news item when it has media; otherwise the image view
 * is given null.
 */
package com.solvarex.appyglam.adapters;

import android.ext.widget.ImageViewUtils;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appyglam.BaseActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Tag;

public class TagsGridAdapter extends TagsAdapter {
	
	private int m_width, m_height;
	
	public TagsGridAdapter(BaseActivity activity) {
		super(activity, new int[] { R.layout.home_grid_item, R.layout.home_grid_add });
		m_width = getResources().getDimensionPixelSize(R.dimen.tags_grid_icon_width);
		m_height = getResources().getDimensionPixelSize(R.dimen.tags_grid_icon_height);
	}
	
	private static CharSequence italic(String str) {
		return Html.fromHtml("<i>"+str+"</i>");
	}
	
	@Override
	protected void populateView(View view, Tag data) {
		TextView nameView=(TextView)view.findViewById(R.id.name);
		nameView.setText(data.isSpecial()?italic(data.name):data.name);
		TextView countView=(TextView)view.findViewById(R.id.count);
		countView.setText(""+data.newCount);
		// INVISIBLE rather than GONE keeps the count's space in the cell when there are no new
		// items.
		countView.setVisibility(data.newCount > 0 ? View.VISIBLE : View.INVISIBLE);
		View newsView=view.findViewById(R.id.image);
		ImageView newsImgView=(ImageView)newsView.findViewById(R.id.img);
		if (data.news!=null && data.news.medias.size()>0) {
			// Cropped to the grid icon size read in the constructor.
			String preview=API.getImageUrl(getContext(), data.news.medias.get(0).url, m_width, m_height, API.FLAG_CROP);
			ImageViewUtils.setImageBitmap(newsImgView, preview);
		}
		else ImageViewUtils.setImageBitmap(newsImgView, null);
	}
}
