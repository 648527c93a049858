/*
 * Drives the about screen under Robolectric: it checks the version line, then clicks the contact
 * and terms buttons and reads the intents they start. The terms intent is fed to WebViewActivity,
 * whose page shows in an AlertDialog. The test finds that dialog's WebView, calls its client by
 * hand in the WebView's place, and follows the title, an outbound link and the close button.
 */
package com.solvarex.appyglam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.ext.net.HttpClient;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.solvarex.appyglam.cms.API;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    TestSupport.freshStart();
    API.getSession(app);
  }

  /**
   * Depth-first search of the view tree for the first WebView, returning null if there is none; a
   * view that is not a ViewGroup ends its branch because the loop guard fails at once.
   */
  private static WebView webView(View view) {
    if (view instanceof WebView)
      return (WebView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = webView(((ViewGroup) view).getChildAt(i));
      if (found != null)
        return found;
    }
    return null;
  }

  @Test
  public void versionContactAndTermsInTheWebDialog() throws Exception {
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    // The expected text takes the year from the clock, so the check does not go stale, and it
    // takes the package id from API rather than from a literal.
    assertEquals("Version 4.0 (" + API.getPackageId() + "-1, final) © " + Calendar.getInstance().get(Calendar.YEAR),
        ((TextView) about.findViewById(R.id.version)).getText().toString());
    about.findViewById(R.id.contact).performClick();
    Intent contact = shadowOf(about).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, contact.getAction());
    assertEquals("mailto:contact@service.example", contact.getDataString());

    about.findViewById(R.id.cgu).performClick();
    Intent terms = shadowOf(about).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
    assertEquals("cgu", terms.getStringExtra(WebViewActivity.EXTRA_NAME));

    // the dialog loads the page, titled once it is there; its links go to the browser
    WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.webview_loading), shadowOf(dialog).getTitle().toString());
    WebView web = webView(dialog.getWindow().getDecorView());
    assertEquals("http://www.service.example/pages/terms.html", shadowOf(web).getLastLoadedUrl());
    // Fetching the URL outside the WebView proves the dialog points at a page that is served,
    // since the Robolectric WebView itself loads nothing.
    assertEquals(200, HttpClient.doGet(shadowOf(web).getLastLoadedUrl()).getResponseCode()); // the page is there
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); // as the WebView does
    assertEquals(app.getString(R.string.dialog_cgu_title), shadowOf(dialog).getTitle().toString());
    // A true return means the client keeps the link out of the WebView; the page activity then
    // starts a view intent carrying that URL.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.service.example/pages/faq.html"));
    assertEquals("http://www.service.example/pages/faq.html", shadowOf(page).getNextStartedActivity().getDataString());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Running the main looper lets anything the click posted take effect before finishing is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(page.isFinishing());
  }
}
