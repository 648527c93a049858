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

import com.torroza.android.reports.AdReport;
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
		m_Activity.setContentView(view);
		waitFor(() -> !m_Calls.isEmpty());
		return view;
	}

	@Test
	public void bannerIsFetchedShownAndReported() throws Exception {
		int before = reported("\"code\":1,");
		TorrozaAdView view = banner("header");
		WebView web = AdPages.page(view);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Ad for " + TestSdk.DCN + " at header"));
		assertEquals("http://adserver.example/ad", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(Arrays.asList("receive"), m_Calls);

		AdPages.load(view);
		assertEquals(Arrays.asList("receive", "display"), m_Calls);
		assertEquals(view.m_Layout.getView(), ((ViewGroup) view.getChildAt(0)).getChildAt(0));
		AdReport.checkSendReport();
		waitFor(() -> isReported("\"code\":1,", before));
	}

	@Test
	public void clickIsCountedAndReported() throws Exception {
		TorrozaAdView view = banner("header");
		int[] clicks = {0};
		view.setOnClickListener(v -> clicks[0]++);
		WebView web = AdPages.load(view);
		int before = reported("\"clicks\":2");

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/landing");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/landing");
		assertEquals(2, clicks[0]);
		AdReport.checkSendReport();
		waitFor(() -> isReported("\"clicks\":2", before));
	}

	@Test
	public void noFillIsReportedAsAFailure() throws Exception {
		int before = reported("\"tagId\":\"901\"");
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
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("adserver.example"))) {
			int before = reported("\"code\":-2,");
			Rule old = TestSdk.useRule(rule(TestSdk.DCN, "slow",
					tag("902", "http://adserver.example:" + silent.getLocalPort() + "/ad/banner"),
					tag("903", "http://adserver.example/ad/banner")));
			try {
				TorrozaAdView view = banner("slow");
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
		banner("footer");
		assertEquals(Arrays.asList("failed"), m_Calls);
	}
}
