/*
 * Robolectric tests of the ad banner and of single ads. The banner helper attaches a view for a
 * position and waits for its listener's first callback. The ad helper prepares an HTML ad
 * directly, with the context of a fresh header banner. Tests check the listener callbacks in
 * order, the prepared HTML and its base URL, the expand and collapse moves of the page, and counts
 * in the reports the ad server got. Tests that swap the shared rule restore it in a finally block.
 */
package com.torroza.android;

import static com.torroza.android.rules.TestSdk.isReported;
import static com.torroza.android.rules.TestSdk.reported;
import static com.torroza.android.rules.TestSdk.rule;
import static com.torroza.android.rules.TestSdk.tag;
import static com.torroza.android.rules.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torroza.android.reports.AdReport;
import com.torroza.android.rules.AdTag;
import com.torroza.android.rules.Rule;
import com.torroza.android.rules.TestSdk;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorrozaAdViewTest {

	private Activity m_Activity;
	/**
	 * Listener callbacks are appended in the order they arrive; JUnit makes a new instance for
	 * each test, so the list starts empty.
	 */
	private final List<String> m_Calls = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		m_Activity = TestSdk.start();
	}

	/** A banner view of the position on screen, once its listener heard from it. */
	private TorrozaAdView banner(String position) throws Exception {
		TorrozaAdView view = new TorrozaAdView(m_Activity, position);
		view.setListener(new TorrozaListener() {
			public void onDisplayAd(TorrozaAdView v) { m_Calls.add("display"); }
			public void onFailedToReceiveAd(TorrozaAdView v) { m_Calls.add("failed"); }
			public void onReceiveAd(TorrozaAdView v) { m_Calls.add("receive"); }
		});
		// Attaching the view starts its ad request; the wait covers the asynchronous fetch.
		m_Activity.setContentView(view);
		waitFor(() -> !m_Calls.isEmpty());
		return view;
	}

	/** An HTML ad of the banner's position with the page given, as if fetched from the URL. */
	private TorrozaAd ad(String url, String html) throws Exception {
		// The second constructor argument is left null; only the tag and the HTML are set before
		// prepare.
		TorrozaAd ad = new TorrozaAd(banner("header").m_Layout.getAd().m_TorrozaContext, null);
		ad.m_Tag = new AdTag();
		ad.m_Tag.networkId = "TORROZA";
		ad.m_Tag.adRequestUrl = url;
		ad.prepare(html);
		return ad;
	}

	/**
	 * The two declarations are on separate lines, split by a newline.
	 */
	private static final String MM4RM = "<script type=\"text/javascript\">var _mm4rm_source = \"local\";\n"
			+ "var _mm4rm_click = \"http://adserver.example/click\";</script>";

	@Test
	public void mm4rmDeclarationsOnSeparateLinesAreRead() throws Exception {
		TorrozaAd ad = ad("http://adserver.example/ad/banner", MM4RM);
		assertEquals("http://adserver.example/click", ad.getMM4RMClick());
		// The prepared HTML holds the "#mm4rm=click" marker, while the click URL stays readable
		// through getMM4RMClick.
		assertTrue(ad.getHtml(), ad.getHtml().contains("\"#mm4rm=click\";"));
	}

	@Test
	public void adOfATagUrlWithoutPathIsLaidOut() throws Exception {
		TorrozaAd ad = ad("http://adserver.example", "<a href=\"http://example.org/\">Ad</a>");
		WebView web = (WebView) ((ViewGroup) ad.getLayout(m_Activity).getView()).getChildAt(0);
		// A request URL with no path is used as the base URL unchanged.
		assertEquals("http://adserver.example", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void collapseBeforeTheExpandedAdIsOnScreenRestoresTheBanner() throws Exception {
		TorrozaAdLayout layout = (TorrozaAdLayout) ad("http://adserver.example/ad/banner", MM4RM).getLayout(m_Activity).getView();
		m_Activity.setContentView(layout);
		WebView web = (WebView) layout.getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, "http://adserver.example/ad");
		// another full-screen ad is on show, so the expanded ad waits for its turn
		assertTrue(TorrozaActivity.lock());
		try {
			// Expand moves the page out of the banner layout even while the full-screen ad waits
			// for its turn; collapse must put it back.
			client.onLoadResource(web, "http://adserver.example/ad#mm4rm=expand");
			waitFor(() -> web.getParent() != layout);
			client.onLoadResource(web, "http://adserver.example/ad#mm4rm=collapse");
			waitFor(() -> web.getParent() == layout);
		} finally {
			// Released in finally so the lock does not block other tests.
			TorrozaActivity.unlock();
		}
	}

	@Test
	public void bannerIsFetchedShownAndReported() throws Exception {
		// Earlier reports may already contain the text, so isReported must see the count rise
		// above this figure.
		int before = reported("\"code\":1,");
		TorrozaAdView view = banner("header");
		WebView web = AdPages.page(view);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Ad for " + TestSdk.DCN + " at header"));
		assertEquals("http://adserver.example/ad", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		// Only "receive" is heard until the page has loaded.
		assertEquals(Arrays.asList("receive"), m_Calls);

		AdPages.load(view);
		assertEquals(Arrays.asList("receive", "display"), m_Calls);
		// The banner's first child holds the layout's view.
		assertEquals(view.m_Layout.getView(), ((ViewGroup) view.getChildAt(0)).getChildAt(0));
		// Triggers sending the pending reports, which the wait then looks for.
		AdReport.checkSendReport();
		waitFor(() -> isReported("\"code\":1,", before));
	}

	@Test
	public void clickIsCountedAndReported() throws Exception {
		TorrozaAdView view = banner("header");
		// A one-element array lets the lambda change the count.
		int[] clicks = {0};
		view.setOnClickListener(v -> clicks[0]++);
		WebView web = AdPages.load(view);
		int before = reported("\"clicks\":2");

		// Each overridden URL load counts as a click, so two give "clicks":2.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/landing");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/landing");
		assertEquals(2, clicks[0]);
		AdReport.checkSendReport();
		waitFor(() -> isReported("\"clicks\":2", before));
	}

	@Test
	public void noFillIsReportedAsAFailure() throws Exception {
		int before = reported("\"tagId\":\"901\"");
		// Rule.rule is static, so the replaced rule is put back even when the banner call throws.
		Rule old = TestSdk.useRule(rule(TestSdk.DCN, "nofill", tag("901", "http://adserver.example/ad/none")));
		try {
			banner("nofill");
		} finally {
			TestSdk.setRule(old);
		}
		assertEquals(Arrays.asList("failed"), m_Calls);
		waitFor(() -> isReported("\"tagId\":\"901\"", before));
	}

	@Test
	public void timeoutMovesOnToTheNextTag() throws Exception {
		// The socket is bound but never accepts, so a request to tag 902 gets no answer and times
		// out; tag 903 then fills the banner.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("adserver.example"))) {
			int before = reported("\"code\":-2,");
			Rule old = TestSdk.useRule(rule(TestSdk.DCN, "slow",
					tag("902", "http://adserver.example:" + silent.getLocalPort() + "/ad/banner"),
					tag("903", "http://adserver.example/ad/banner")));
			try {
				TorrozaAdView view = banner("slow");
				// The timed-out tag does not call onFailedToReceiveAd; only the fill from the next
				// tag is heard.
				assertEquals(Arrays.asList("receive"), m_Calls);
				AdPages.load(view);
			} finally {
				TestSdk.setRule(old);
			}
			AdReport.checkSendReport();
			waitFor(() -> isReported("\"code\":-2,", before));
		}
	}

	@Test
	public void positionMissingFromTheRuleFails() throws Exception {
		// The rule has no footer position, so the banner fails.
		banner("footer");
		assertEquals(Arrays.asList("failed"), m_Calls);
	}
}
