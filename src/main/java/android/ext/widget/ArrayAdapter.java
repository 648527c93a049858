/*
 * Adapter for list and spinner views backed by an ArrayList. The mutators add, insert, replace,
 * remove and clear change the full list m_items, while the count, items and positions come from
 * m_results. m_results is the same list until a filter publishes a different one. Views are
 * inflated per view type from m_resources and filled by the overridable populateView. Filtering
 * runs the Filter's work through the overridable performFiltering, which keeps items whose
 * accent-folded text, or any space-separated word of it, starts with the folded prefix.
 */
package android.ext.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.solvarex.appyglam.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArrayAdapter<T> implements ListAdapter, SpinnerAdapter, Filterable {

  private Context m_context;
  /**
   * The list passed to the constructor is stored as is, not copied.
   */
  private ArrayList<T> m_items;
  /**
   * Shares m_items until a filter publishes a separate list. After that, changes to m_items stay
   * hidden until the filter runs again.
   */
  private ArrayList<T> m_results;
  private LayoutInflater m_inflater;
  /**
   * One layout per view type. getItemViewType returns 0 here, so only the first is inflated unless
   * a subclass overrides it.
   */
  private int[] m_resources;
  private final DataSetObservable m_observable = new DataSetObservable();
  private boolean m_notifyOnChange = true;
  private Filter m_filter;

  public ArrayAdapter(Context context, int resource) {
    this(context, resource, null);
  }

  public ArrayAdapter(Context context, int resource, ArrayList<T> items) {
    this(context, new int[] { resource }, items);
  }

  public ArrayAdapter(Context context, int[] resources) {
    this(context, resources, null);
  }

  public ArrayAdapter(Context context, int[] resources, ArrayList<T> items) {
    m_context = context;
    m_items = items != null ? items : new ArrayList<T>();
    m_results = m_items;
    m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    m_resources = resources;
  }

  public Context getContext() {
    return m_context;
  }

  @Override
  public boolean isEmpty() {
    return getCount() == 0;
  }

  @Override
  public int getCount() {
    return m_results.size();
  }

  @Override
  public T getItem(int position) {
    return m_results.get(position);
  }

  /**
   * Returns the full list even while a filter narrows what getCount and getItem see.
   */
  public ArrayList<T> getItems() {
    return m_items;
  }

  @Override
  public int getViewTypeCount() {
    return m_resources.length;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as id, which is why hasStableIds reports false.
    return position;
  }

  public int getPosition(T item) {
    return m_results.indexOf(item);
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return getView(position, convertView, parent);
  }

  /**
   * Every mutator notifies observers only while m_notifyOnChange is set.
   */
  public boolean add(T item) {
    m_items.add(item);

    if (m_notifyOnChange) notifyDataSetChanged();

    return true;
  }

  public void insert(T item, int index) {
    m_items.add(index, item);

    if (m_notifyOnChange) notifyDataSetChanged();
  }

  public void replace(T item, int index) {
    m_items.set(index, item);

    if (m_notifyOnChange) notifyDataSetChanged();
  }

  public boolean remove(T item) {
    boolean res = m_items.remove(item);

    if (m_notifyOnChange) notifyDataSetChanged();

    return res;
  }

  public void clear() {
    m_items.clear();

    if (m_notifyOnChange) notifyDataSetChanged();
  }

  public void sort(Comparator comp) {
    // Sorts the visible list, which is m_items itself when no separate filter result is active.
    Collections.sort(m_results, comp);

    if (m_notifyOnChange) notifyDataSetChanged();
  }

  protected void populateView(int viewType, View v, T item) {
    // The default binding needs a TextView with id text in the layout and shows the item's
    // toString.
    TextView text = v.findViewById(R.id.text);

    text.setText(item != null ? item.toString() : null);
  }

  @Override
  public final View getView(int position, View v, ViewGroup parent) {
    int viewType = getItemViewType(position);
    T item;

    if (v == null)
      v = m_inflater.inflate(m_resources[viewType], parent, false);

    item = getItem(position);
    populateView(viewType, v, item);

    // The bound item is kept as the view's tag.
    v.setTag(item);

    return v;
  }

  /**
   * Returns the previous setting, so a caller can silence notifications for a batch and then
   * restore them.
   */
  public boolean setNotifyOnChange(boolean notifyOnChange) {
    boolean oldValue = m_notifyOnChange;

    m_notifyOnChange = notifyOnChange;

    return oldValue;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    m_observable.registerObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    m_observable.unregisterObserver(observer);
  }

  public void notifyDataSetChanged() {
    m_observable.notifyChanged();
  }

  public void notifyDataSetInvalidated() {
    m_observable.notifyInvalidated();
  }

  @Override
  public Filter getFilter() {
    if (m_filter == null)
      m_filter = new ArrayFilter();

    return m_filter;
  }

  private class ArrayFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      ArrayList<T> results = null;

      // A null constraint shows the full list; any other constraint goes to the overridable
      // performFiltering.
      if (constraint != null)
        results = ArrayAdapter.this.performFiltering(constraint.toString(), m_items);
      else
        results = m_items;

      FilterResults result = new FilterResults();

      result.values = results;
      result.count = results.size();

      return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // The framework's Filter publishes on the UI thread, so swapping the visible list here does
      // not race view binding.
      m_results = (ArrayList<T>)results.values;

      if (m_notifyOnChange) notifyDataSetChanged();
    }

  }

  protected ArrayList<T> performFiltering(String prefix, ArrayList<T> items) {
    // An empty prefix returns the same list object rather than a copy.
    if (prefix.length() == 0) return items;
    else {
      ArrayList<T> results = new ArrayList<T>();
      String normalizedPrefix = normalize(prefix);
      int l = items.size();

      for (int i = 0; i < l; i++) {
        T item = items.get(i);
        // Each item must be non-null, since its toString is folded and matched.
        String text = normalize(item.toString());

        if (text.startsWith(normalizedPrefix))
          results.add(item);
        else {
          // Words are split on single spaces; normalize has already turned hyphens and apostrophes
          // into spaces, so the prefix "luc" matches "Jean-Luc".
          String[] words = text.split(" ");

          for (int j = 0; j < words.length; j++) {
            if (words[j].startsWith(normalizedPrefix)) {
              results.add(item);
              break;
            }
          }
        }
      }

      return results;
    }
  }

  /**
   * Parallel to NO_ACCENTS: the character at index i maps to the one at the same index there, so
   * both must keep equal length.
   */
  private static final String ACCENTS = "\u00e0\u00e2\u00e1\u00e4\u00e7\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00ed\u00f1\u00f4\u00f3\u00f6\u00f9\u00fb\u00fa\u00fc";
  private static final String NO_ACCENTS = "aaaaceeeeiiinooouuuu";

  /**
   * Lowercases, strips the listed accents, expands œ, æ and ß into two letters, and turns '-' and
   * '\'' into spaces. A two-letter result makes the output longer than the input.
   */
  private static String normalize(String s) {
    StringBuffer buf = new StringBuffer(s);
    int l = buf.length();

    for (int i = 0; i < l; i++) {
      char c = Character.toLowerCase(buf.charAt(i));
      int p;

      switch (c) {
        case '\u0153':
          // Inserting at i then advancing keeps the first letter, and setCharAt overwrites the
          // shifted ligature with the second; l grows so the loop reaches the end. For example,
          // "œuf" becomes "oeuf".
          buf.insert(i++, 'o');
          l++;
          c = 'e';
          break;

        case '\u00e6':
          buf.insert(i++, 'a');
          l++;
          c = 'e';
          break;

        case '\u00df':
          buf.insert(i++, 's');
          l++;
          c = 's';
          break;

        case '-':
        case '\'':
          c = ' ';
          break;

        default:
          p = ACCENTS.indexOf(c);

          if (p != -1) {
            c = NO_ACCENTS.charAt(p);
          }
      }

      buf.setCharAt(i, c);
    }

    return buf.toString();
  }

}
