/*
 * Robolectric tests of rule handling: fetching and reading a rule from the ad server, keeping the
 * old rule when the answer is short or malformed, building request parameters with an empty
 * Android id, and refusing a cached rule of another DCN. setUp puts an ad view on screen.
 * Rule.rule is static and shared, so tests that change it read or set it through TestSdk.
 */
package com.torroza.android.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.provider.Settings;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.TorrozaContext;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuleMgrTest {

	private Activity m_Activity;

	@Before
	public void setUp() throws Exception {
		m_Activity = TestSdk.start();
		// an ad view on screen, for whom rules are downloaded
		m_Activity.setContentView(new TorrozaAdView(m_Activity, "header"));
	}

	@Test
	public void rulesAreFetchedAndApplied() throws Exception {
		// With the rule cleared, the checks below can only pass on a rule that fetchRule brought
		// in.
		TestSdk.useRule(null);
		RuleMgr.fetchRule();
		assertEquals(TestSdk.DCN, Rule.rule.getDCN());
		// The time to live is 3,600,000 ms, one hour.
		assertEquals(3600000, Rule.rule.timeToLive());
		AdTag tag = Rule.rule.getPosition("header").adTags[0];
		assertEquals("101", tag.tagId);
		assertEquals("http://adserver.example/ad/banner", tag.adRequestUrl);
		// The site id reads as an empty string, not null.
		assertEquals("", tag.siteId);
		assertEquals(2, Rule.rule.getPosition("interstitial").adTags.length);
		assertNull(Rule.rule.getPosition("footer"));
	}

	@Test
	public void shortOrBadRuleIsNotApplied() throws Exception {
		// Kept to show, with assertSame, that the failed fetch left the same rule object in force.
		Rule before = Rule.rule;
		// the server answers a short error for an unknown DCN
		TorrozaAdManager.setDCN("");
		try {
			RuleMgr.fetchRule();
		} finally {
			// Restored in finally so later requests use the test DCN.
			TorrozaAdManager.setDCN(TestSdk.DCN);
		}
		assertSame(before, Rule.rule);
		// Each string must make fromJson throw a JSONException; fail reports which one did not.
		for (String bad : new String[] {"<html>busy</html>", "{\"dcn\":\"x\",\"ttl\":1}"}) {
			try {
				Rule.fromJson(bad);
				fail(bad);
			} catch (JSONException expected) {
			}
		}
	}

	@Test
	public void deviceWithAnEmptyAndroidIdSendsAllParameters() throws Exception {
		Settings.Secure.putString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		// Both cached id hashes are cleared by reflection, so they are worked out again from the
		// empty id.
		for (String cached : new String[] {"s_md5Uuid", "s_sha1Uuid"}) {
			Field field = TorrozaContext.class.getDeclaredField(cached);
			field.setAccessible(true);
			field.set(null, null);
		}
		String params = RuleMgr.getTorrozaRequestParams().toString();
		// The request still carries the sdk and version parameters.
		assertTrue(params, params.contains("&sdk=ANDROID&v="));
	}

	@Test
	public void cachedRuleOfAnotherDcnIsNotUsed() throws Exception {
		// A cached rule for "other-dcn", with its next fetch set far ahead, would be used without
		// a download if the DCN were ignored.
		m_Activity.getSharedPreferences("com.torroza.AdMaxRule", 0).edit()
				.putString("com.torroza.JSonRule", TestSdk.rule("other-dcn", "header"))
				.putLong("com.torroza.NextFetch", Long.MAX_VALUE / 2).commit();
		// a new start of the rule manager, which reads the cached rule
		Field preferences = RuleMgr.class.getDeclaredField("preferences");
		preferences.setAccessible(true);
		preferences.set(null, null);
		// Clears the rule, so that anything found afterwards was set by start.
		TestSdk.useRule(null);
		RuleMgr.start(m_Activity);
		// Right after start no rule is in force, so the cached one was refused.
		assertNull(Rule.rule);
		TestSdk.waitFor(() -> Rule.rule != null);
		assertEquals(TestSdk.DCN, Rule.rule.getDCN());
		// The interstitial position shows the rule came from the server, since the cached rule had
		// only a header.
		assertNotNull(Rule.rule.getPosition("interstitial"));
	}
}
