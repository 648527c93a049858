/*
 * Shows a news flow for one tag passed in as the first start argument, as a list or a grid, and
 * runs a FlowTask to fill the flow view. onCreate restores the list/grid choice and the tab for
 * this tag from preferences, sets which header buttons and tabs apply to the tag, and starts the
 * task. Tab changes, the refresh button and lifecycle callbacks drive that one task. A sliding
 * drawer of related links can be opened from the extend handle. For the latest news tag, providers
 * load in the background and feed a filter dialog; m_providers and m_selectPending coordinate a
 * dialog asked for before the load ends.
 */
package com.solvarex.appyglam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.TabWidget;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Advert;
import com.solvarex.appyglam.cms.Link;
import com.solvarex.appyglam.cms.Provider;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.stats.Stats;
import com.solvarex.appyglam.tasks.FlowTask;

import java.util.ArrayList;
import java.util.Collections;

public class FlowActivity extends BaseActivity implements TabWidget.OnTabChangeListener,
                                                          SlidingDrawer.OnDrawerOpenListener,
                                                          SlidingDrawer.OnDrawerCloseListener,
                                                          AdapterView.OnItemClickListener {

  /**
   * Tag this screen shows; set once in onCreate and read by nearly every handler.
   */
  private Tag m_tag;
  /**
   * Single task that loads the flow; it is re-executed on tab or filter changes and cancelled in
   * onDestroy.
   */
  private FlowTask m_task;
  /**
   * Stays null until loadProviders publishes its sorted list, which is how selectProviders knows
   * the load has not finished.
   */
  private ArrayList<Provider> m_providers = null;
  /**
   * Set when the select button is pressed before providers arrive, so the dialog opens once they
   * do; cleared in onPause.
   */
  private boolean m_selectPending = false;

  @Override
  protected void onCreate(Bundle saved, Object[] args) {
    // The caller must pass a Tag as args[0]; any other type fails this cast.
    m_tag = (Tag)args[0];
    setContentView(R.layout.flow);

    SharedPreferences preferences = getPreferences();
    // "currentType" is one key for every tag, while the tab key below has the tag id appended, so
    // the list/grid choice is shared across flows but the tab is remembered per tag.
    final int currentType = preferences.getInt("currentType", 0);
    final int currentTab = preferences.getInt("currentTab-" + m_tag.id, 0);

    ((TextView)findViewById(R.id.title)).setText(Html.fromHtml(m_tag.name));

    // Only the latest news flow offers provider selection, so only it fetches providers.
    if (m_tag.id == Tag.LATEST_NEWS)
      loadProviders();
    if (m_tag.id == Tag.SAVED_NEWS)
      ((TextView)findViewById(R.id.no_news)).setText(getResources().getString(R.string.no_saved_news));
    ((ViewFlipper)findViewById(R.id.flipper)).setDisplayedChild(currentType);

    // A parent activity means this screen is embedded, so the home button is dropped.
    final boolean hasHome = getParent() != null;
    findViewById(R.id.home).setVisibility(hasHome ? View.GONE : View.VISIBLE);
    final boolean selectedNews = m_tag.id == Tag.SELECTED_NEWS;
    final boolean selectNews = m_tag.id == Tag.LATEST_NEWS;
    // Latest news shows the select button; selected news keeps it INVISIBLE so its space is still
    // taken; all other tags drop it with GONE.
    findViewById(R.id.select).setVisibility(selectNews ? View.VISIBLE : selectedNews ? View.INVISIBLE : View.GONE);
    final boolean hasVideos = API.getTagId(Tag.VIDEOS) != 0;
    // Tabs appear for latest news, and for selected news only when a videos tag id is known,
    // matching the tabs added in the switch below.
    findViewById(R.id.tabs).setVisibility(selectNews || (selectedNews && hasVideos) ? View.VISIBLE : View.GONE);
    // Real tags get the star. A fake tag hides it but keeps its space, except latest news with no
    // parent, where it is GONE; e.g. latest news embedded in a parent gives INVISIBLE.
    findViewById(R.id.star).setVisibility(!m_tag.isFake() ? View.VISIBLE : (hasHome || !selectNews) ? View.INVISIBLE : View.GONE);
    // Image level 0 means already a favorite and 1 means not, the same levels the star click
    // handler sets.
    final boolean favorite = isFavorite(m_tag);
    ((ImageButton)findViewById(R.id.star)).setImageLevel(favorite ? 0 : 1);

    final boolean extendable = !m_tag.isSpecial();
    findViewById(R.id.extend).setVisibility(extendable ? View.VISIBLE : View.GONE);
    // On recreation the drawer reopens if onSaveInstanceState found it open.
    if (extendable)
     setupExtend(saved != null ? saved.getBoolean("extend") : false);

    findViewById(R.id.home).setOnClickListener(this);
    findViewById(R.id.select).setOnClickListener(this);
    findViewById(R.id.star).setOnClickListener(this);
    findViewById(R.id.refresh).setOnClickListener(this);
    findViewById(R.id.tags).setOnClickListener(this);

    final TabWidget tabs = (TabWidget)findViewById(android.R.id.tabs);
    switch (m_tag.id) {
      case Tag.LATEST_NEWS:
        tabs.addTab(R.layout.tab_segment_left, R.string.tab_all, 0);
        tabs.addTab(R.layout.tab_segment_mid, R.string.tab_most_rated, 0);
        tabs.addTab(R.layout.tab_segment_right, R.string.tab_most_viewed, 0);
        break;
      case Tag.SELECTED_NEWS:
        if (hasVideos) {
          tabs.addTab(R.layout.tab_segment_left, R.string.tab_normal, 0);
          tabs.addTab(R.layout.tab_segment_right, R.string.tab_videos, 0);
        }
        break;
    }
    // Tags outside the two cases get no tabs, so the saved tab and the tab listener are only
    // applied when tabs exist.
    if (tabs.getTabCount() > 0) {
      tabs.setCurrentTab(currentTab);
      tabs.setOnTabChangeListener(this);
    }

    findViewById(R.id.extend).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Pressing the extend handle swaps it for the drawer; returning false leaves the event to
        // the view's own handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
          onScrollStarted();
        return false;
      }
    });

    final View view = findViewById(R.id.flow);
    // The task starts on the tab restored above, or tab 0 when there are no tabs, and gets both
    // the list and grid flags.
    m_task = new FlowTask(this, view, m_tag, tabs.getCurrentTab(), FlowTask.LIST | FlowTask.GRID);
    m_task.execute();

    setupAdvert(R.id.flow, API.getAdverts(this, Advert.BANNER));
  }

  @Override
  protected void onResume() {
    // Each slot is a tutorial id when its condition holds for this tag and 0 otherwise.
    showTutorials(new int[]{ m_tag.id == Tag.SELECTED_NEWS ? R.string.tutorial_selected_news_welcome : 0,
                             m_tag.id == Tag.LATEST_NEWS ? R.string.tutorial_latest_news_welcome : 0,
                             !m_tag.isFake() ? R.string.tutorial_flow_favorite : 0},
                             true);

    TabWidget tabs = (TabWidget)findViewById(android.R.id.tabs);
    final int current = tabs.getCurrentTab();
    final int displayed = ((ViewFlipper)findViewById(R.id.flipper)).getDisplayedChild();
    // Logs which tab and which view (0 list, 1 grid) the flow opens with.
    Stats.onOpenFlow(m_tag, current, displayed);
    super.onResume();
  }

  @Override
  protected void onRestart() {
    final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flipper);
    // Reapplies the list/grid choice from the shared key, which may have been saved by another
    // flow while this one was stopped.
    flipper.setDisplayedChild(getPreferences().getInt("currentType", 0));
    m_task.touch();
    m_task.refresh(false);
    super.onRestart();
  }

  @Override
  protected void onDestroy() {
    m_task.cancel();
    super.onDestroy();
  }

  @Override
  public void onTabChanged(int index) {
    final int displayed = ((ViewFlipper)findViewById(R.id.flipper)).getDisplayedChild();
    Stats.onOpenFlow(m_tag, index, displayed);
    // Points the task at the chosen tab of the same tag and reloads.
    m_task.setTag(m_tag, index);
    m_task.execute();
  }

  /**
   * Builds the drawer contents; any exception while doing so is logged and shown as a toast,
   * leaving the drawer unpopulated.
   */
  private void setupExtend(boolean extend) {
    try {
      SlidingDrawer slider = (SlidingDrawer)findViewById(R.id.slider);
      slider.setOnDrawerOpenListener(this);
      slider.setOnDrawerCloseListener(this);

      ArrayList<Link> links = API.getLinks(this, m_tag);
      // A related tags entry is inserted first; onItemClick sends it to CloudActivity instead of
      // opening a link.
      links.add(0, Link.makeLink(this, Link.RELATED_TAGS, null, null));
      setupExtend(m_tag, links, this);

      ArrayList<Tag> tags = new ArrayList<Tag>();
      tags.add(m_tag);
      ArrayList<Link> items = API.getAffiliationLinks(this, tags, 3);
      setupAffiliation(null, R.id.extend_footer, items);

      // Restoring an open drawer goes through the same steps as a user drag: show the drawer in
      // place of the handle, open it, then apply the open-state focus and stats.
      if (extend) {
        onScrollStarted();
        slider.open();
        onDrawerOpened();
      }
    } catch (Exception ex) {
      Log.e(ex);
      makeToast(Log.getThrowableString(ex));
    }
  }

  public void onDrawerOpened() {
    // While the drawer is open the list and grid give up focus so key focus goes to the drawer.
    findViewById(R.id.list).setFocusable(false);
    findViewById(R.id.grid).setFocusable(false);
    final SlidingDrawer slider = (SlidingDrawer)findViewById(R.id.slider);
    slider.requestFocus();
    Stats.onOpenLinks();
  }

  /**
   * Reverses onScrollStarted and onDrawerOpened: hides the drawer, makes list and grid focusable
   * again and brings back the extend handle.
   */
  public void onDrawerClosed() {
    ((SlidingDrawer)findViewById(R.id.slider)).setVisibility(View.GONE);
    findViewById(R.id.list).setFocusable(true);
    findViewById(R.id.grid).setFocusable(true);
    final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flipper);
    flipper.requestFocus();
    findViewById(R.id.extend).setVisibility(View.VISIBLE);
  }

  public void onScrollStarted() {
    findViewById(R.id.extend).setVisibility(View.GONE);
    ((SlidingDrawer)findViewById(R.id.slider)).setVisibility(View.VISIBLE);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.flow, menu);
    return super.onCreateOptionsMenu(menu);
  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    // Child 0 of the flipper is the list and child 1 the grid; the menu only offers switching to
    // the one not shown.
    final boolean listShown = ((ViewFlipper)findViewById(R.id.flipper)).getDisplayedChild() == 0;
    menu.findItem(R.id.list).setVisible(!listShown);
    menu.findItem(R.id.grid).setVisible(listShown);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onClick(View view, int id) {
    switch (id) {
      case R.id.home:
        // CLEAR_TOP with finish returns to an existing MainActivity instead of stacking a new one
        // on this flow.
        startActivity(MainActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        break;
      case R.id.select:
        selectProviders();
        break;
      case R.id.star:
        // Toggles favorite state; image level 0 marks a favorite and 1 a non-favorite, as set in
        // onCreate.
        if (!isFavorite(m_tag)) {
          addFavorite(m_tag);
          Stats.onAddFavorite(m_tag);
          makeToast(getResources().getText(R.string.favorite_added));
          ((ImageButton)findViewById(R.id.star)).setImageLevel(0);
        } else {
          removeFavorite(m_tag);
          Stats.onRemoveFavorite(m_tag);
          makeToast(getResources().getText(R.string.favorite_removed));
          ((ImageButton)findViewById(R.id.star)).setImageLevel(1);
        }
        break;
      case R.id.refresh:
        m_task.refresh(true);
        break;
      case R.id.tags:
        startActivity(CloudActivity.class, m_tag);
        break;
      case R.id.list: {
        final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flipper);
        flipper.setDisplayedChild(0);
        break;
      }
      case R.id.grid: {
        final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flipper);
        flipper.setDisplayedChild(1);
        break;
      }
      case R.id.settings:
        startActivity(SettingsActivity.class);
        break;
      case R.id.help:
        // Unlike onResume, the help list covers every tutorial that can apply to the tag,
        // including scan, saved news and extend.
        showTutorials(new int[]{ m_tag.id == Tag.SELECTED_NEWS ? R.string.tutorial_selected_news_welcome : 0,
                                 m_tag.id == Tag.LATEST_NEWS ? R.string.tutorial_latest_news_welcome : 0,
                                 m_tag.id == Tag.SCAN ? R.string.tutorial_scan_welcome : 0,
                                 m_tag.id == Tag.SAVED_NEWS ? R.string.tutorial_saved_news_welcome : 0,
                                 m_tag.id == Tag.SAVED_NEWS ? R.string.tutorial_saved_news_delete : 0,
                                 !m_tag.isFake() ? R.string.tutorial_flow_favorite : 0,
                                 m_tag.id != Tag.SAVED_NEWS ? R.string.tutorial_flow_tags : 0,
                                 !m_tag.isSpecial() ? R.string.tutorial_flow_extend : 0 },
                                 false);
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // Only the drawer's link list is handled; clicks from other adapters fall through.
    switch (parent.getId()) {
      case R.id.extend_list: {
        // Each row view carries its Link as its tag.
        final Link link = (Link)view.getTag();
        switch (link.id) {
          case Link.RELATED_TAGS:
            startActivity(CloudActivity.class, m_tag);
            break;
          default:
            Stats.onOpenLink(m_tag, link);
            platformRequest(link.link);
            break;
        }
        break;
      }
    }
  }

  private void loadProviders() {
    new AsyncTask<ArrayList<Provider>>(this) {
      @Override
      protected void doInBackground() throws Exception {
        // Runs off the UI thread; the sorted list goes to onProgressUpdate, which touches views
        // and fields on the UI thread.
        ArrayList<Provider> providers = API.getProviders(FlowActivity.this);
        Collections.sort(providers, Provider.ORDER_BY_NAME);
        publishProgress(providers);
      }
      @Override
      protected void onProgressUpdate(final ArrayList<Provider> providers) {
        m_providers = providers;
        updateFilter(providers);
        // Opens the dialog the user asked for while the list was still loading.
        if (m_selectPending)
          selectProviders();
      }
    }.execute();
  }

  private void selectProviders() {
    if (m_providers == null)
      m_selectPending = true;
    else {
      final ArrayList<Provider> providers = m_providers;
      // states[i] is true when provider i is currently not filtered out; the dialog toggles these
      // copies and only applies them on OK.
      final boolean[] states = new boolean[providers.size()];
      int i = 0;
      for (Provider p: providers)
        states[i++] = !isFiltered(p);

      final AlertDialog dlg = new AlertDialog.Builder(this).
        setTitle(getResources().getString(R.string.dialog_select_title)).
        setAdapter(new ProvidersAdapter(this, providers, states), null).
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int which) {
            int i = 0;
            for (Provider p : providers) {
              // Only providers whose checkbox differs from their current filter state are changed
              // and logged, e.g. a provider that was filtered and is now checked gets
              // selectProvider.
              if (states[i] != !isFiltered(p)) {
                if (states[i]) {
                  selectProvider(p);
                  Stats.onSelectProvider(p);
                } else {
                  unselectProvider(p);
                  Stats.onUnselectProvider(p);
                }
              }
              i++;
            }
            API.updateFilter(FlowActivity.this, getFilter());
            // After a filter change the flow reloads the tab shown: the task's tag is already that
            // tab's, and setTag keeps it whatever the index.
            m_task.setTag(m_task.getTag(), 0);
            m_task.execute();
          }
        }).
        setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int which) {

          }
        }).create();
      // Item clicks toggle states[position] and its checkbox by hand; the adapter was given no
      // listener of its own.
      dlg.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView parent, View view, int position, long id) {
            final CheckedTextView check = (CheckedTextView)view.findViewById(R.id.check);
            states[position] = !states[position];
            check.setChecked(states[position]);
          }
        });
      showDialog(dlg);
    }
  }

  @Override
  protected void onPause() {
    // Drops a pending selection so the dialog is not raised after the user has left the screen.
    m_selectPending = false;
    super.onPause(); 
  }

  private void updateFilter(ArrayList<Provider> providers) {
    // initFilter stays true only when every provider already in the filter has its filter flag
    // set, which holds trivially for an empty filter.
    boolean initFilter = true;
    for (Provider p : getFilter())
      if (!p.filter)
        initFilter = false;
    // providers missing from the filter get their default selection
    ArrayList<Provider> newFilter = new ArrayList<Provider>();
    for (Provider p : providers) {
      // A provider with filter set starts unselected and one without starts selected; each such
      // new provider is collected for the notice below.
      if (!getFilter().contains(p)) {
        if (p.filter)
          unselectProvider(p);
        else
          selectProvider(p);
        newFilter.add(p);
      }
    }
    // The filter is pushed only when new providers were added to it.
    if (newFilter.size() > 0)
      API.updateFilter(this, getFilter());
    // The notice listing new providers appears only when the stored filter already held a provider
    // without the filter flag and at least one new provider was found.
    if (!initFilter && newFilter.size() > 0) {
      final AlertDialog dlg = new AlertDialog.Builder(this).
        setTitle(getResources().getString(R.string.dialog_providers_title)).
        setAdapter(new ProvidersAdapter(this, newFilter, null), null).
        setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int which) {
            
          }
        }).create();
      showDialog(dlg);
    }
  }

  private static class ProvidersAdapter extends ArrayAdapter<Provider> {

    /**
     * Selection flags in the same order as the adapter items; null means the rows show no
     * checkbox.
     */
    private boolean m_states[];

    public ProvidersAdapter(Context context, ArrayList<Provider> items, boolean states[]) {
      super(context, R.layout.provider_item, items);
      m_states = states;
    }
    @Override
    protected void populateView(int type, View view, Provider item) {
      ((ImageView)view.findViewById(R.id.icon)).setImageBitmap(API.getProviderIcon(getContext(), item.id, 40));
      ((TextView)view.findViewById(R.id.text)).setText(item.name);
      ((TextView)view.findViewById(R.id.desc)).setText(item.desc);
      final CheckedTextView check = (CheckedTextView)view.findViewById(R.id.check);
      // The item's adapter position indexes m_states, so states must be built in the same order as
      // the item list.
      if (m_states != null)
        check.setChecked(m_states[getPosition(item)]);
      else
        check.setVisibility(View.GONE);
    }
  }

  @Override
  public void onBackPressed() {
    final SlidingDrawer slider = (SlidingDrawer)findViewById(R.id.slider);
    // Back first closes an open drawer; only a closed drawer lets back finish the activity.
    if (slider.isOpened())
      slider.animateClose();
    else
      finish();
  }

  @Override
  public void onSearchPressed() {
    startActivity(SearchActivity.class);
  }

  @Override
  protected void onSaveInstanceState(Bundle outbundle) {
    // Read back in onCreate as "extend" to reopen the drawer after recreation.
    outbundle.putBoolean("extend", ((SlidingDrawer)findViewById(R.id.slider)).isOpened());
    super.onSaveInstanceState(outbundle);
  }

  @Override
  protected void onSavePreferences(SharedPreferences.Editor editor) {
    final TabWidget tabs = (TabWidget)findViewById(android.R.id.tabs);
    // The tab is stored only for tags that have tabs, under a key per tag id; the list/grid child
    // is stored for all.
    if (tabs.getTabCount() > 0)
      editor.putInt("currentTab-" + m_tag.id, tabs.getCurrentTab());
    final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flipper);
    editor.putInt("currentType", flipper.getDisplayedChild());
    super.onSavePreferences(editor);
  }

  @Override
  protected void showTutorialImpl(int id, final Runnable finish) {
    // Each tutorial id gets its own placement; ids without a case show nothing.
    switch (id) {
      case R.string.tutorial_selected_news_welcome:
        showTutorial(id, null, finish);
        break;
      case R.string.tutorial_latest_news_welcome:
        showTutorial(id, Gravity.CENTER_VERTICAL,
                     new PointF(0.5f, 0.3f), new PointF(30, 25), 30, Gravity.RIGHT, null, finish);
        break;
      case R.string.tutorial_scan_welcome:
        showTutorial(id, null, finish);
        break;
      case R.string.tutorial_saved_news_welcome:
        showTutorial(id, null, finish);
        break;
      case R.string.tutorial_saved_news_delete:
        showTutorial(id, null, finish);
        break;
      case R.string.tutorial_flow_favorite:
        showTutorial(id, Gravity.CENTER_VERTICAL,
                     new PointF(0.7f, 0.3f), new PointF(77, 25), 30, Gravity.RIGHT, null, finish);
        break;
      case R.string.tutorial_flow_tags:
        showTutorial(id, Gravity.CENTER_VERTICAL,
                     new PointF(0.5f, 0.3f), new PointF(-30, 25), 30, Gravity.LEFT, null, finish);
        break;
      case R.string.tutorial_flow_extend:
        // The y offset here subtracts the current advert height, so the placement depends on the
        // banner shown.
        showTutorial(id, Gravity.CENTER_VERTICAL,
                     new PointF(0.5f, 0.7f), new PointF(-18, -18 - getAdvertHeight()), 30, Gravity.LEFT, null, finish);
        break;
    }
  }
}
