/*
 * Drives a tag-browsing screen with four tabs. Three tabs list tags fetched by type, where the
 * type is the tab index plus one, and the fourth searches tags by typed or spoken text. Tab
 * changes go through onTabChanged to search(int, boolean), which either refreshes an existing list
 * or fetches tags on a background task. Text edits go through onTextChanged, which queries the
 * server when the prefix changes and otherwise filters the current results locally. m_prefix and
 * m_loadedTabs carry state between these calls, and TagsAdapter rows let the user toggle favorites
 * and open a tag.
 */
package com.solvarex.appyglam;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.TabContent;
import android.ext.widget.TabWidget;
import android.graphics.PointF;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.stats.Stats;
import com.solvarex.appyglam.tasks.BaseTask;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity
implements
  TabWidget.OnTabChangeListener,
  TextWatcher, TextView.OnEditorActionListener, Filter.FilterListener,
  CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener
{

  /**
   * Text shorter than this clears the results instead of querying: "a" clears them, while "ab"
   * sends a request.
   */
  private static final int COMPLETION_THRESHOLD = 2;
  /**
   * Holds the text last sent to the server. Typing that extends it is filtered locally, and a
   * reply is shown only while its query still equals this value. It is null when the text is below
   * the threshold.
   */
  private String m_prefix;  // Keep track of previous prefix
  
  /**
   * Bit n marks tab n, so visiting tab 1 sets the value to 2. The search tab never sets a bit.
   */
  private int m_loadedTabs = 0;  // One bit per tab whose tags were already loaded
  
  /* Called when the activity is first created. */
  protected void onCreate(Bundle savedInstanceState, Object[] args) {
    setContentView(R.layout.search);
    
    /* Center title */
    TextView title = (TextView) findViewById(android.R.id.title);
    title.setGravity(Gravity.CENTER);
    
    // Restores the tab stored by onSaveInstanceState, or defaults to the first tab.
    int currentTab = 0;
    if (savedInstanceState != null) {
      currentTab = savedInstanceState.getInt("currentTab");
    }

    EditText edit = (EditText) findViewById(R.id.edit);
    // Text changes can arrive before any tab is chosen; onTextChanged ignores them while the field
    // is unfocused and another tab is current.
    edit.addTextChangedListener(this);
    edit.setOnEditorActionListener(this);
    
    TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
    tabs.setup((TabContent) findViewById(android.R.id.tabcontent));
    tabs.addTab(R.layout.tab_indicator, R.string.tab_featured, 0);
    tabs.addTab(R.layout.tab_indicator, R.string.tab_most_popular, 0);
    tabs.addTab(R.layout.tab_indicator, R.string.tab_last_added, 0);
    // Tab order matters: index 3 must be TAB_SEARCH, and indexes 0 to 2 become types 1 to 3 in
    // onTabChanged and search.
    tabs.addTab(R.layout.tab_indicator_icon, 0, R.drawable.ic_tab_search);
    
    tabs.setCurrentTab(currentTab);
    
    // The listener is attached after the restored tab is selected, so creation itself loads
    // nothing; onResume triggers the first load.
    tabs.setOnTabChangeListener(this);
    
    findViewById(R.id.search).setOnClickListener(this);
    findViewById(R.id.speak).setOnClickListener(this);
    
    // Exactly one of the two buttons stays visible: the microphone when a speech recognizer is
    // installed, otherwise the search button.
    if (isSpeechRecognizerEnabled()) {
      findViewById(R.id.search).setVisibility(View.GONE);
    }
    else {
      findViewById(R.id.speak).setVisibility(View.GONE);
    }
    
  }
  
  protected void onResume() {
    showTutorials(
      new int[] {
        R.string.tutorial_flow_favorite
      },
      true
    );
    
    TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
    // Runs on every resume, so the current tab loads on first show and later rebinds its rows,
    // which re-reads each favorite star.
    onTabChanged(tabs.getCurrentTab());
    
    super.onResume();
  }
  
  /* TabWidget.OnTabChangeListener */
  public void onTabChanged(int tab) {
    // The search tab is reported to Stats as -1 and always re-runs the current text.
    if (tab == TAB_SEARCH) {
      Stats.onOpenSearch(-1);
      search(TAB_SEARCH, true);
    }
    else {
      int type = tab + 1;
      Stats.onOpenSearch(type);
      // The bit is tested before it is set, so only the first visit fetches; for tab 2 the type is
      // 3 and bit value 4 is recorded.
      search(tab, (m_loadedTabs & (1 << tab)) != 0);
      m_loadedTabs |= (1 << tab);
    }
  }
  
  /* Speech recognition */
  private boolean isSpeechRecognizerEnabled() {
    // Returns true when at least one installed activity resolves the speech-recognition intent.
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    PackageManager pm = getPackageManager();
    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
    return (activities.size() > 0);
  }
  
  /**
   * Matched in onActivityResult to pick out the recognizer's reply.
   */
  private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

  private void startSpeechRecognizer() {
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

    /* Identify type of language model requested */
    intent.putExtra(
      RecognizerIntent.EXTRA_LANGUAGE_MODEL,
      RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
    );

    startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        /* Result code is RESULT_OK, data have matches by a certain confidence */
        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

        /* Set best match on text field */
        EditText edit = (EditText) findViewById(R.id.edit);
        // Only the top-ranked match is used. setText fires onTextChanged, which searches if the
        // search tab is current or the field has focus.
        if (matches.size() > 0) {
          edit.setText(matches.get(0));
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  private void closeSoftKeyboard() {
    EditText edit = (EditText) findViewById(R.id.edit);
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
  }
  
  private void search(int tab, boolean update) {
    if (tab == TAB_SEARCH) {
      EditText edit = (EditText) findViewById(R.id.edit);
      // Feeds the field's current text through the text handler, so opening the search tab shows
      // results for text already typed.
      onTextChanged(edit.getText(), 0, 0, 0);
    }
    else {
      TabContent tabcontent = (TabContent) findViewById(android.R.id.tabcontent);
      final View view = tabcontent.getChildAt(tab);
      final int type = tab + 1;
      // Repeat visits reuse the loaded list and only rebind its rows; if no adapter is set yet,
      // nothing happens.
      if (update) {
        ListView list = (ListView) view.findViewById(R.id.list);
        ArrayAdapter adapter = (ArrayAdapter) list.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        // The fetched tags go through publishProgress to onProgressUpdate, which installs them as
        // this tab's adapter and click handler.
        new BaseTask<ArrayList<Tag>>(this, view) {
          
          protected void doInBackground() throws Exception {
            ArrayList<Tag> tags = API.getTopTags(SearchActivity.this, type);
            publishProgress(tags);
          }
          
          protected void onProgressUpdate(ArrayList<Tag> tags) {
            ListView list = (ListView) view.findViewById(R.id.list);
            list.setAdapter(new TagsAdapter(SearchActivity.this, tags));
            list.setOnItemClickListener(SearchActivity.this);
          }
          
        }.execute();
      }
    }
  }
  
  private void search(final String text) {
    // Empty or null text clears the results and hides the no-tags message without sending a
    // request.
    if (text == null || text.length() == 0) {
      // Clear old results
      ListView results = (ListView) findViewById(R.id.results);
      results.setAdapter(null);
      TextView noTags = (TextView) findViewById(R.id.no_tags);
      noTags.setVisibility(View.GONE);
      return;
    }
    
    // The search tab's content view is handed to the task.
    final View view = findViewById(R.id.tab3);
    
    Stats.onSearch(text);
    
    new BaseTask<ArrayList<Tag>>(this, view) {
      
      protected void doInBackground() throws Exception {
        int size = getResources().getInteger(R.integer.tag_search_size);
        ArrayList<Tag> tags = API.getTags(SearchActivity.this, text, 0, size);
        publishProgress(tags);
      }
      
      protected void onProgressUpdate(ArrayList<Tag> tags) {
        // A reply for a prefix that was cleared or replaced while it ran is dropped.
        if (!text.equals(m_prefix)) return;
        ListView results = (ListView) SearchActivity.this.findViewById(R.id.results);
        results.setAdapter(new TagsAdapter(SearchActivity.this, tags));
        results.setOnItemClickListener(SearchActivity.this);
        /* Filter by entered text */
        EditText edit = (EditText) SearchActivity.this.findViewById(R.id.edit);
        // The reply matches only the queried prefix, so it is narrowed to the field's current
        // text. If "ro" was sent and "rou" typed meanwhile, only "rou" matches remain, and
        // onFilterComplete then sets the no-tags message.
        ArrayAdapter adapter = (ArrayAdapter) results.getAdapter();
        adapter.getFilter().filter(edit.getText(), SearchActivity.this);
      }
      
    }.execute();
  }
  
  /* TextWatcher */
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  public void onTextChanged(CharSequence s, int start, int before, int count) {
    TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
    // On another tab, typing switches to the search tab, but only while the field has focus.
    if (tabs.getCurrentTab() != TAB_SEARCH) {
      EditText edit = (EditText) findViewById(R.id.edit);
      if (!edit.hasFocus()) {
        // Do not operate on changes when activity is created.
        return;
      }
      tabs.setCurrentTab(TAB_SEARCH);
    }
    
    // With m_prefix "ro", typing "rou" filters locally, "ra" sends a new query and stores "ra",
    // and "r" clears everything.
    if (s.length() < COMPLETION_THRESHOLD) {
      m_prefix = null;
      // Bypass filter if prefix too small
      search(null);
    }
    else if (m_prefix != null && s.toString().startsWith(m_prefix)) {
      /* Filter data */
      ListView results = (ListView) findViewById(R.id.results);
      ArrayAdapter adapter = (ArrayAdapter) results.getAdapter();
      // The adapter is null while the first query is in flight; its reply applies the filter
      // itself.
      if (adapter != null) {
        adapter.getFilter().filter(s, this);
      }
    }
    else {
      // The prefix is stored before searching so the reply's equality check in onProgressUpdate
      // succeeds.
      m_prefix = s.toString();
      // Or update data when prefix changed
      search(m_prefix);
    }
  }

  public void afterTextChanged(Editable s) {}
  
  /* TextView.OnEditorActionListener */
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    
    switch (actionId) {
      // A hardware Enter arrives with no action id. Only key-down starts the search, but both down
      // and up are reported as handled.
      case EditorInfo.IME_ACTION_UNSPECIFIED:
        /* Trap the hard-keyboard 'ENTER' key press */
        if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) break;
        
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          onClick(null, R.id.search);
        }
        
        handled = true;
        break;
        
      case EditorInfo.IME_ACTION_SEARCH:
        onClick(null, R.id.search);
        
        handled = true;
        break;
        
      default:
        /* Not handled */
        break;
    }
    
    return handled;
  }
  
  /* Filter.FilterListener */
  public void onFilterComplete(int count) {
    TextView noTags = (TextView) findViewById(R.id.no_tags);
    // count is the number of rows left after filtering; zero shows the no-tags message.
    noTags.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
  }
  
  /* OnCreateMenuOptions */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.search, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  /* View.OnClickListener */
  public void onClick(View view, int id) {
    // onEditorAction calls this with a null view, so only id is used.
    switch (id) {
      case R.id.search:
        closeSoftKeyboard();
        TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
        // Search only hides the keyboard and selects the search tab; results come from the text
        // handler.
        tabs.setCurrentTab(TAB_SEARCH);
        break;
        
      case R.id.settings:
        startActivity(SettingsActivity.class);
        break;
        
      case R.id.speak:
        closeSoftKeyboard();
        startSpeechRecognizer();
        break;
        
      case R.id.help:
        showTutorials(
          new int[] {
            R.string.tutorial_flow_favorite,
            R.string.tutorial_search_featured,
            R.string.tutorial_search_most_popular,
            R.string.tutorial_search_last_added
          },
          false
        );
        break;
        
      default:
        break;
    }
  }
  
  /* CompoundButton.OnCheckedChangeListener */
  public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    // populateView stored this row's tag on the star.
    Tag tag = (Tag) button.getTag();
    
    if (isChecked) {
      addFavorite(tag);
      Stats.onAddFavorite(tag);
      makeToast(getResources().getText(R.string.favorite_added));
    }
    else {
      removeFavorite(tag);
      Stats.onRemoveFavorite(tag);
      makeToast(getResources().getText(R.string.favorite_removed));
    }
    
    closeSoftKeyboard();
  }

  /* OnItemClickListener */
  public void onItemClick(AdapterView adapterView, View view, int position, long id) {
    // Rows in the tab lists and in the search results both open the flow screen for the clicked
    // tag.
    Tag tag = (Tag) adapterView.getAdapter().getItem(position);
    switch (adapterView.getId()) {
      case R.id.list:
      case R.id.results:
        startActivity(FlowActivity.class, tag);
        break;
      default:
        break;
    }
  }
  
  /* Activity */
  protected void onSaveInstanceState(Bundle outState) {
    // Save current tab
    TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
    // The key must match the one read in onCreate.
    outState.putInt("currentTab", tabs.getCurrentTab());
    super.onSaveInstanceState(outState);
  }
  
  /**
   * Maps each tutorial string to its placement; any other id shows nothing. The three tab
   * tutorials use different anchor x values, and the last one also differs in its other point and
   * side.
   */
  protected void showTutorialImpl(int resourceId, Runnable onDismiss) {
    switch (resourceId) {
      
      case R.string.tutorial_flow_favorite:
        showTutorial(
          resourceId,
          Gravity.BOTTOM,
          new PointF(0.7f, 0.7f),
          new PointF(23.0f, 133.0f),
          30.0f,
          Gravity.RIGHT,
          null,
          onDismiss
        );
        break;
        
      case R.string.tutorial_search_featured:
        showTutorial(
          resourceId,
          Gravity.CENTER_VERTICAL,
          new PointF(0.8f, 0.8f),
          new PointF(0.14166667f, -23.0f),
          30.0f,
          Gravity.RIGHT,
          null,
          onDismiss
        );
        break;
      
      case R.string.tutorial_search_most_popular:
        showTutorial(
          resourceId,
          Gravity.CENTER_VERTICAL,
          new PointF(0.8f, 0.8f),
          new PointF(0.42500004f, -23.0f),
          30.0f,
          Gravity.RIGHT,
          null,
          onDismiss
        );
        break;
      
      case R.string.tutorial_search_last_added:
        showTutorial(
          resourceId,
          Gravity.CENTER_VERTICAL,
          new PointF(0.2f, 0.8f),
          new PointF(0.7083333f, -23.0f),
          30.0f,
          Gravity.LEFT,
          null,
          onDismiss
        );
        break;
        
    }
  }
  
  // Tabs
  private static final int TAB_SEARCH = 3;

  // Adapter
  private class TagsAdapter extends ArrayAdapter<Tag> {
    
    public TagsAdapter(Context context, ArrayList<Tag> tags) {
      // Every row inflates search_item, which must contain the star checkbox and the text view
      // used in populateView.
      super(context, R.layout.search_item, tags);
    }
    
    protected void populateView(int position, View view, Tag tag) {
      // Favorite (star)
      // Note: Call #setOnCheckedChangeListener(null) otherwise setChecked()
      // triggers onCheckedChanged()
      CheckBox star = (CheckBox) view.findViewById(R.id.star);
      star.setOnCheckedChangeListener(null);
      boolean isFavorite = SearchActivity.this.isFavorite(tag);
      star.setChecked(isFavorite);
      star.setOnCheckedChangeListener(SearchActivity.this);
      // The tag is set on every bind, so onCheckedChanged gets the tag this row currently shows.
      star.setTag(tag);
      // Title
      TextView title = (TextView) view.findViewById(R.id.text);
      // The row title is tag.toString().
      title.setText(tag.toString());
    }
    
  };
  
}
