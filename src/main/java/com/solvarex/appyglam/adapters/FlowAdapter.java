/*
 * Adapts a news flow for list screens in which a null entry stands for a placeholder row whose
 * binding calls the flow task's update. Real rows are handed to the subclass's populateView. A
 * click on a news item stops the task and starts NewsActivity on the whole flow at that item, and
 * a long click asks for confirmation before deleting it.
 */
package com.solvarex.appyglam.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.solvarex.appyglam.BaseActivity;
import com.solvarex.appyglam.NewsActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.stats.Stats;
import com.solvarex.appyglam.tasks.FlowTask;

import java.util.ArrayList;

public abstract class FlowAdapter extends BaseAdapter<News>
{
    private FlowTask m_task;

    public FlowAdapter(BaseActivity activity, int[] layoutIds, ArrayList<News> flow, FlowTask task)
    {
        super(activity, layoutIds, flow, News.ORDER_BY_ID);
        m_task = task;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Null items are the placeholder rows; type 0 is a real news item.
        return getItem(position) != null ? 0 : 1;
    }

    @Override
    protected final void populateView(int itemType, View view, News news)
    {
        if (itemType != 0)
        {
            // Placeholder rows have no news to show, so binding one only calls the task.
            m_task.update(true);
        }
        else
        {
            populateView(view, news);
        }
    }

    @Override
    protected void onItemClick(int itemType, View view, final News news)
    {
        if (itemType == 0)
        {
            if (m_task != null)
            {
                // The running task is cancelled before NewsActivity starts, but its tag still
                // labels the flow passed on; without a task, a scan tag is built instead.
                m_task.cancel();
            }
            Tag tag = m_task != null ? m_task.getTag() : Tag.makeTag(getContext(), Tag.SCAN, null, null);
            ArrayList<News> flow = getItems();
            int index = getPosition(news);
            // NewsActivity receives the tag, this adapter's own list and the clicked item's
            // position, in that order.
            getActivity().startActivity(NewsActivity.class, new Object[] { tag, flow, Integer.valueOf(index) });
        }
    }

    @Override
    protected boolean onItemLongClick(int itemType, View view, final News news)
    {
        if (itemType != 0)
        {
            return false;
        }
        new AlertDialog.Builder(getContext())
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getResources().getString(R.string.dialog_confirm_title))
            .setMessage(getResources().getString(R.string.ask_delete_news))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The item leaves the adapter before the activity deletes it, and the
                    // statistics then record the deletion.
                    FlowAdapter.this.remove(news);
                    FlowAdapter.this.getActivity().deleteNews(news);
                    Stats.onDeleteNews(news);
                    getActivity().makeToast(getResources().getString(R.string.news_deleted));
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {}
            })
            .create().show();
        // Returning true consumes the long click for news rows; placeholder rows already returned
        // false above.
        return true;
    }

    // abstract /////////////////////////////////////////////////////////////////////////////////////////////////////

    protected abstract void populateView(View view, News news);
}
