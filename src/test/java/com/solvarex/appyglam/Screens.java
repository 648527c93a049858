package com.solvarex.appyglam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Tag;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The screens as the app starts them: a fresh session, then each activity from the intent the one before started. */
final class Screens {
  private static final List<ActivityController<?>> OPEN = new ArrayList<>();

  private Screens() {
  }

  static Context ctx() {
    return RuntimeEnvironment.getApplication();
  }

  /** A new run of the app: fresh servers and session, no favourites, saved news, flags or filter. */
  static void freshApp() throws Exception {
    TestSupport.freshStart();
    API.getSession(ctx());
    BaseActivity.clearFavorites(ctx());
    BaseActivity.clearSavedNews(ctx());
    BaseActivity.clearNewsFlags(ctx());
    BaseActivity.clearFilter(ctx());
  }

  /** Destroys what the test opened, as leaving the app does (observers unregistered). */
  static void closeAll() {
    for (ActivityController<?> c : OPEN)
      c.pause().stop().destroy();
    OPEN.clear();
  }

  /** The tag as a search for its name finds it. */
  static Tag tag(String name) throws Exception {
    return API.getTags(ctx(), name, 0, 1).get(0);
  }

  /** Builds the activity for an intent, up to resumed. */
  static <T extends Activity> T open(Class<T> cls, Intent intent) {
    ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
    OPEN.add(c);
    return c.get();
  }

  /** Opens an activity with the given "argN" arguments, as makeIntent passes them. */
  static <T extends Activity> T open(Class<T> cls, android.os.Parcelable arg0) {
    return open(cls, new Intent(ctx(), cls).putExtra("arg0", arg0));
  }

  /** The intent the activity started last, which must be for cls. */
  static Intent started(Activity from, Class<?> cls) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertNotNull("nothing started", intent);
    assertEquals(cls.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** Opens the activity that from started. */
  static <T extends Activity> T next(Activity from, Class<T> cls) {
    return open(cls, started(from, cls));
  }

  /** A tap on the link the text holds at the given span index. */
  static void tapLink(android.widget.TextView text, int index) {
    android.text.Spanned spanned = (android.text.Spanned) text.getText();
    spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class)[index].onClick(text);
  }

  /** The flow of latest news, loaded, and the news page its item at index opens. */
  static NewsActivity openNews(Tag tag, int index) throws Exception {
    FlowActivity flow = open(FlowActivity.class, tag);
    android.widget.ListView list = flow.findViewById(R.id.list);
    TestSupport.waitFor(() -> list.getCount() > index);
    list.performItemClick(list.getAdapter().getView(index, null, list), index, 0);
    return next(flow, NewsActivity.class);
  }
}
