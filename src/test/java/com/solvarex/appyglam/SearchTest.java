/*
 * Exercises SearchActivity against the stub servers, starting each test from a fresh session.
 * tabList finds each of the three tag tabs' lists through a fixed table of tab ids, and names()
 * reads tag names from whatever adapter a list has. type() puts text into the search field, and
 * the activity answers with tags in a fourth results tab. The tests go on to check starring a
 * result, opening its flow, clearing, dropping a late reply, and speech input.
 */
package com.solvarex.appyglam;

import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.ext.widget.TabWidget;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Tag;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
  private SearchActivity search;

  @Before
  public void setUp() throws Exception {
    TestSupport.freshStart();
    API.getSession(RuntimeEnvironment.getApplication());
  }

  /**
   * Returns an empty list while the list has no adapter, so waits can compare it before any
   * results arrive.
   */
  private static List<String> names(ListView list) {
    List<String> names = new ArrayList<>();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++)
      names.add(((Tag) adapter.getItem(i)).name);
    return names;
  }

  /**
   * tab must be 0 to 2 to index tab0 to tab2; any other value throws
   * ArrayIndexOutOfBoundsException.
   */
  private ListView tabList(int tab) {
    return (ListView) ((View) search.findViewById(android.R.id.tabcontent)).findViewById(new int[] { R.id.tab0, R.id.tab1, R.id.tab2 }[tab])
        .findViewById(R.id.list);
  }

  private void type(String text) throws Exception {
    EditText edit = search.findViewById(R.id.edit);
    // The field is focused before its text is set, as when a user types into it.
    edit.requestFocus();
    edit.setText(text);
  }

  @Test
  public void tagTabsTypedSearchStarAndFlow() throws Exception {
    search = Robolectric.buildActivity(SearchActivity.class).setup().get();
    waitFor(() -> tabList(0).getAdapter() != null);
    // The first tab lists these three tags in this order.
    assertEquals(List.of("Football", "Space", "Climate"), names(tabList(0)));
    TabWidget tabs = search.findViewById(android.R.id.tabs);
    tabs.setCurrentTab(1);
    waitFor(() -> tabList(1).getAdapter() != null);
    assertEquals(List.of("Football", "Space"), names(tabList(1)).subList(0, 2)); // by views
    tabs.setCurrentTab(2);
    waitFor(() -> tabList(2).getAdapter() != null);
    assertEquals("Olympic Games", names(tabList(2)).get(0)); // last added

    ListView results = search.findViewById(R.id.results);
    // Typing moves to tab 3, the results tab, before any results arrive.
    type("cl");
    assertEquals(3, tabs.getCurrentTab());
    waitFor(() -> results.getAdapter() != null);
    assertEquals(List.of("Climate"), names(results));
    type("ci");
    waitFor(() -> names(results).equals(List.of("Cinema")));
    // "cix" extends "ci", whose only result was Cinema; with no match left, the no_tags view
    // shows.
    type("cix");  // refined locally: nothing left
    waitFor(() -> search.findViewById(R.id.no_tags).getVisibility() == View.VISIBLE);

    type("cin");
    // getChildCount counts laid-out rows, so this waits until the row holding the star exists.
    waitFor(() -> results.getChildCount() == 1);
    CheckBox star = results.getChildAt(0).findViewById(R.id.star);
    assertFalse(star.isChecked());
    star.performClick();
    assertTrue(search.isFavorite((Tag) results.getAdapter().getItem(0)));
    shadowOf(results).performItemClick(0);
    Intent flow = shadowOf(search).getNextStartedActivity();
    assertEquals(FlowActivity.class.getName(), flow.getComponent().getClassName());
    assertEquals("Cinema", ((Tag) flow.getParcelableExtra("arg0")).name);
    // Under two letters the adapter is removed at once, with no wait.
    type("c");  // under 2 letters: results cleared
    assertNull(results.getAdapter());
    type("sp");
    // The progress view in tab 3 going to GONE marks the reply for "sp" as done; because "s" was
    // typed before it came, its results must stay unshown.
    type("s");  // cleared again before the reply for "sp" comes
    waitFor(() -> search.findViewById(R.id.tab3).findViewById(R.id.progress).getVisibility() == View.GONE);
    assertNull("the late reply is dropped", results.getAdapter());
  }

  @Test
  public void speechSearchWhenARecognizerExists() throws Exception {
    search = Robolectric.buildActivity(SearchActivity.class).setup().get();
    // With no activity that handles ACTION_RECOGNIZE_SPEECH, the speak button is gone.
    assertEquals("no recognizer: the search button", View.GONE, search.findViewById(R.id.speak).getVisibility());

    ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognize");
    // A recognizer activity with a speech filter is registered, and a second SearchActivity is
    // built to find it; this one hides the search button instead.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(recognizer);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    search = Robolectric.buildActivity(SearchActivity.class).setup().get();
    assertEquals(View.GONE, search.findViewById(R.id.search).getVisibility());
    search.findViewById(R.id.speak).performClick();
    Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
    ArrayList<String> heard = new ArrayList<>(List.of("space", "spice"));
    // The result carries two heard phrases, and only Space comes back as a tag.
    shadowOf(search).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
    ListView results = search.findViewById(R.id.results);
    waitFor(() -> names(results).equals(List.of("Space")));
  }
}
