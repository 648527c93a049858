/*
 * Keeps an array adapter's items ordered by a replaceable comparator and passes list clicks to
 * typed hooks. Every add scans linearly and then inserts, appends or replaces in place. The list
 * therefore stays sorted only if it started sorted, which is why positional insert and replace are
 * blocked. Items count as the same when the comparator returns zero, and this rule drives both
 * replacement and removal. An optional empty view is shown or hidden on each data change, and the
 * final click listeners turn a position into its view type and item before calling the overridable
 * hooks.
 */
package com.solvarex.appyglam.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.ext.widget.ArrayAdapter;
import android.view.View;
import android.widget.AdapterView;

import com.solvarex.appyglam.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public abstract class BaseAdapter<T> extends ArrayAdapter<T> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    private BaseActivity m_activity;
    /**
     * Decides both the order of items and which items count as the same: zero means the same item.
     */
    private Comparator<T> m_comparator;
    private View m_emptyView;

    /**
     * Single-layout form; it wraps the id in an array so that one constructor does all the setup.
     */
    public BaseAdapter(BaseActivity activity, int layoutId, ArrayList<T> listItems, Comparator<T> comp)
    {
        this(activity, new int[]{ layoutId }, listItems, comp);
    }

    public BaseAdapter(BaseActivity activity, int[] layoutIds, ArrayList<T> listItems, Comparator<T> comp)
    {
        super(activity, layoutIds, listItems);
        m_activity = activity;
        m_comparator = comp;
    }

    public void addAll(Collection<T> items)
    {
        // Notification is suspended while adding, so a batch fires at most one
        // notifyDataSetChanged, and only if notification was on before; the earlier flag is
        // restored afterwards.
        boolean notify = setNotifyOnChange(false);
        for (T item : items)
        {
            add(item);
        }
        if (notify)
        {
            notifyDataSetChanged();
        }
        setNotifyOnChange(notify);
    }

    @Override
    public boolean add(T item)
    {
        // Scans from the front and stops at the first item not ordered before the new one. With
        // keys ordered 1, 3, 5, adding 4 inserts at index 2, adding 3 replaces index 1 and returns
        // false, and adding 7 reaches the append below.
        int index = 0;
        for (T it : getItems())
        {
            int cmp = m_comparator.compare(it, item);
            if (cmp == 0)
            {
                super.replace(item, index);
                return false;
            }
            if (cmp > 0)
            {
                super.insert(item, index);
                return true;
            }
            index++;
        }
        super.add(item);
        return true;
    }

    @Override
    public void insert(T item, int position)
    {
        // Blocked so callers cannot place an item out of comparator order; add reaches the base
        // versions through super.
        throw new UnsupportedOperationException();
    }

    @Override
    public void replace(T item, int position)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(T item)
    {
        // Matches by comparator, not by identity, and removes the stored element, so a different
        // object with the same key removes the listed one; only the first match is removed.
        boolean removed = false;
        for (T it : getItems())
        {
            int cmp = m_comparator.compare(it, item);
            if (cmp == 0)
            {
                super.remove(it);
                removed = true;
                break;
            }
        }
        return removed;
    }

    public void setComparator(Comparator<T> comp)
    {
        m_comparator = comp;
    }

    public void sort()
    {
        sort(m_comparator);
    }

    public BaseActivity getActivity()
    {
        return m_activity;
    }

    @Override
    public Context getContext()
    {
        return m_activity;
    }

    public Resources getResources()
    {
        return m_activity.getResources();
    }

    public void setEmptyView(View view)
    {
        m_emptyView = view;
    }

    public View getEmptyView()
    {
        return m_emptyView;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The empty view is updated before the base notification, so it reflects the count at the
        // moment of the change.
        if (m_emptyView != null)
        {
            m_emptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
        }
        super.notifyDataSetChanged();
    }

    // protected /////////////////////////////////////////////////////////////////////////////////////////////////////

    protected void onItemClick(int itemType, View view, T item) {}

    protected boolean onItemLongClick(int itemType, View view, T item)
    {
        return false;
    }

    // OnItemClickListener ///////////////////////////////////////////////////////////////////////////////////////////

    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // Turns the clicked position into its view type and item, so subclasses never deal with
        // positions.
        onItemClick(getItemViewType(position), view, getItem(position));
    }

    // OnItemLongClickListener ///////////////////////////////////////////////////////////////////////////////////////

    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id)
    {
        return onItemLongClick(getItemViewType(position), view, getItem(position));
    }
}
