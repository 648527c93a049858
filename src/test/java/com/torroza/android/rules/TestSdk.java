package com.torroza.android.rules;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/** What the SDK tests share: the stand-in ad server, the publisher's settings and waiting. */
public final class TestSdk {

	public static final String DCN = "local-dcn-0001";

	private TestSdk() {
	}

	public static Activity start() throws Exception {
		StubServers.start();
		TorrozaAdManager.setDCN(DCN);
		// the memory test of interstitials reads Robolectric's empty memory figures
		TorrozaAdManager.setVideoHeuristic(0);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the first ad view starts the SDK, which downloads the rule
		new TorrozaAdView(activity, "header");
		waitFor(() -> Rule.rule != null);
		return activity;
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
		}
		fail("timed out");
	}

	/** Puts a rule in force and returns the one it replaces. */
	public static Rule useRule(String json) throws Exception {
		Rule old = Rule.rule;
		Rule.set(json == null ? null : Rule.fromJson(json));
		return old;
	}

	public static void setRule(Rule rule) {
		Rule.set(rule);
	}

	/** A rule of one position, padded past the 200 characters of a real answer. */
	public static String rule(String dcn, String position, String... tags) {
		return "{\"dcn\":\"" + dcn + "\",\"ttl\":3600000,\"padding\":\"" + "-".repeat(200) + "\",\"positions\":[{\"name\":\""
				+ position + "\",\"adTags\":[" + String.join(",", tags) + "]}]}";
	}

	public static String tag(String tagId, String url) {
		return "{\"tagId\":\"" + tagId + "\",\"networkId\":\"TORROZA\",\"adRequestUrl\":\"" + url + "\"}";
	}

	/** How often the text occurs in the reports the stand-in ad server got for DCN. */
	public static int reported(String text) throws Exception {
		try (InputStream in = new URL("http://adserver.example/adReport?dcn=" + DCN).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).split(java.util.regex.Pattern.quote(text), -1).length - 1;
		}
	}

	public static boolean isReported(String text, int before) {
		try {
			return reported(text) > before;
		} catch (Exception e) {
			return false;
		}
	}
}
