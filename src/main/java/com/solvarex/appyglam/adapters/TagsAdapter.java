/*
 * Base adapter for favourite tags sorted by name, where a null item stands for an extra cell that
 * opens search. Subclasses bind real tags, which open the flow screen on click; a long click asks
 * for confirmation before removing the favourite, recording the removal in stats and showing a
 * toast.
 */
package com.solvarex.appyglam.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.solvarex.appyglam.BaseActivity;
import com.solvarex.appyglam.FlowActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.SearchActivity;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.stats.Stats;

public abstract class TagsAdapter extends BaseAdapter<Tag> {

	public TagsAdapter(BaseActivity activity, int[] layoutIds) {
		super(activity, layoutIds, null, Tag.ORDER_BY_NAME);
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Type 0 marks a tag and type 1 the null entry; only type 0 reaches the subclass binding
		// below.
		return (getItem(position)!=null) ? 0 : 1;
	}
	
	@Override
	protected final void populateView(int viewType, View view, Tag data) {
		if (viewType==0) populateView(view, data);
	}
	
	protected abstract void populateView(View view, Tag data);
	
	@Override
	protected void onItemClick(int viewType, View view, Tag data) {
		if (viewType!=0) getActivity().startActivity(SearchActivity.class);
		else getActivity().startActivity(FlowActivity.class, data);
	}
	
	@Override
	protected boolean onItemLongClick(int viewType, View view, final Tag data) {
		if (viewType==0) {
			// Fake tags get no dialog and the method returns false; true is returned only when the
			// dialog is shown.
			if (!data.isFake()) {
				new AlertDialog.Builder(getContext())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getResources().getString(R.string.dialog_confirm_title))
					.setMessage(getResources().getString(R.string.ask_remove_favorite, data.name))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							getActivity().removeFavorite(data);
							Stats.onRemoveFavorite(data);
							getActivity().makeToast(getResources().getText(R.string.favorite_removed));
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
						}
					})
					.create()
					.show();
				return true;
			} 
		}
		return false;
	}
}
