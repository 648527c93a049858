/*
 * Robolectric tests of the share chooser. setUp installs two fake target apps through the package
 * manager. open builds the share screen, with or without a news item, and reads the labels of the
 * dialog's rows. choose taps a row and returns the intent it starts once the share template has
 * arrived from the server. The Facebook and Twitter tests then run those screens and check what
 * the social server received. A final test stops the servers to show that nothing is sent when the
 * template cannot be fetched.
 */
package com.solvarex.share;

import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.ShareActivity;
import com.solvarex.appyglam.TestSupport;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Tag;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.SocialServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  private Application app;
  private ShareActivity share;
  private AlertDialog dialog;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    TestSupport.freshStart();
    API.getSession(app);
    // installed: a mail client and a chat app, both taking text to send
    install("Mail", "com.example.mail", "mailto");
    install("Chat", "com.example.chat", null);
  }

  /**
   * Registers an activity named package.Send with a text/plain SEND filter, plus a VIEW filter for
   * the scheme when one is given; only Mail gets mailto, which is what separates the two lists of
   * targets.
   */
  private void install(String label, String pkg, String viewScheme) throws Exception {
    ComponentName c = new ComponentName(pkg, pkg + ".Send");
    // The label set here is what the chooser rows show.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(c).nonLocalizedLabel = label;
    IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
    send.addDataType("text/plain");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, send);
    if (viewScheme != null) {
      IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
      view.addDataScheme(viewScheme);
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, view);
    }
  }

  private List<String> open(News news) {
    Intent intent = new Intent(app, ShareActivity.class);
    // Without a news item the app itself is shared; with one, the item travels as "arg0".
    if (news != null)
      intent.putExtra("arg0", news);
    share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    // The share screen shows its targets in an AlertDialog; the latest dialog is taken to be that
    // one.
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter items = dialog.getListView().getAdapter();
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < items.getCount(); i++)
      labels.add(((TextView) items.getView(i, null, dialog.getListView()).findViewById(R.id.label)).getText().toString());
    return labels;
  }

  /** Taps a target: the intent it is sent, once the template has come. */
  private Intent choose(List<String> labels, String label) throws Exception {
    // indexOf returns -1 for a label that is not in the list.
    shadowOf(dialog).clickOnItem(labels.indexOf(label));
    // peekNextStartedActivity does not consume the intent, so getNextStartedActivity can still
    // return it on the next line.
    waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
    return shadowOf(share).getNextStartedActivity();
  }

  private News news() throws Exception {
    // Tag 10 named Football is the feed the news item is taken from.
    ArrayList<Tag> football = new ArrayList<>(List.of(Tag.makeTag(app, 10, "Football", null)));
    return API.getFlow(app, football, null, 0, 1).get(0); // 1012, "Coach leaves the club"
  }

  @Test
  public void shareTheAppByMail() throws Exception {
    List<String> labels = open(null);
    // Chat has no mailto filter, so it is missing when the app itself is shared.
    assertEquals("mail clients and the app's own screens", List.of("Facebook", "Mail", "Twitter"), labels);
    Intent mail = choose(labels, "Mail");
    assertEquals(new ComponentName("com.example.mail", "com.example.mail.Send"), mail.getComponent());
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("AppyGlam for Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("All the news that matters, on your phone.", mail.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareANewsOnFacebook() throws Exception {
    List<String> labels = open(news());
    // With a news item, every text/plain SEND target is listed, Chat included.
    assertEquals(List.of("Chat", "Facebook", "Mail", "Twitter"), labels);
    Intent intent = choose(labels, "Facebook");
    assertEquals(FacebookActivity.class.getName(), intent.getComponent().getClassName());
    // Posts are appended, so the index taken before the share points at this test's post.
    int before = SocialServer.FACEBOOK_POSTS.size();
    FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
    waitFor(facebook::isFinishing);
    Map<String, String> post = SocialServer.FACEBOOK_POSTS.get(before);
    // Any trailing period is stripped before comparing, since the ticker of the same news ends
    // with one.
    assertEquals("Coach leaves the club", post.get("name").replaceAll("\\.$", ""));
    assertEquals("City Wire", post.get("caption"));
    assertEquals("http://media.service.example/img/stadium.png", post.get("picture"));
    assertEquals(app.getString(R.string.stream_published), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareANewsOnTwitterAfterAFailedSignIn() throws Exception {
    List<String> labels = open(news());
    Intent intent = choose(labels, "Twitter");
    TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
    TextView message = twitter.findViewById(R.id.message);
    assertTrue(message.getText().toString().startsWith("Coach leaves the club"));
    ((TextView) twitter.findViewById(R.id.username)).setText("reader");
    twitter.findViewById(R.id.connect).performClick(); // no password
    // A sign-in without a password ends in the connect error toast, and sending stays disabled.
    waitFor(() -> app.getString(R.string.twitter_connect_error).equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(twitter.findViewById(R.id.send).isEnabled());

    ((TextView) twitter.findViewById(R.id.password)).setText("secret");
    twitter.findViewById(R.id.connect).performClick();
    // Sending becomes enabled only after a sign-in that succeeds.
    waitFor(() -> twitter.findViewById(R.id.send).isEnabled());
    int before = SocialServer.TWEETS.size();
    twitter.findViewById(R.id.send).performClick();
    waitFor(twitter::isFinishing);
    // The tweet's status is exactly the text of the message field.
    assertEquals(message.getText().toString(), SocialServer.TWEETS.get(before).get("status"));
    assertEquals("reader", SocialServer.TWEETS.get(before).get("user"));
  }

  @Test
  public void aShareWithoutItsTemplateFails() throws Exception {
    List<String> labels = open(news());
    // With the servers stopped the template cannot be fetched; the finally block starts them again
    // for the other tests.
    stubs.StubServers.stop();
    try {
      shadowOf(dialog).clickOnItem(labels.indexOf("Mail"));
      waitFor(() -> ShadowToast.getLatestToast() != null);
      // The failure shows only as a toast; no target activity is started.
      assertEquals("nothing sent", null, shadowOf(share).getNextStartedActivity());
    } finally {
      stubs.StubServers.start();
    }
  }
}
