/*
 * Calls UpgradePlugin through the plugin manager and collects the upgradeResult scripts it sends
 * to the page, per device. The activity's appView is swapped for a WebView that records each
 * evaluateJavascript call in page. A CloudServer is started to answer the upgrade requests and
 * stopped before the last call, which shows the result sent when the server cannot be reached.
 * upgrade() waits for the expected number of scripts and sorts them, because results can arrive in
 * any order.
 */
package com.ralviria.pinganyun;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cloud.CloudServer;

import org.apache.cordova.api.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UpgradePluginTest {

	private final List<String> page = new ArrayList<String>();
	private MainActivity main;

	@Test
	public void eachDeviceResultReachesThePage() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Scripts are recorded instead of run, so the test can read exactly what reached the page.
		main.appView = new WebView(main) {
			@Override
			public void evaluateJavascript(String script, ValueCallback<String> callback) {
				page.add(script);
			}
		};
		CloudServer cloud = CloudServer.start();
		try {
			// HX0009 is another account's device
			assertEquals("OK [upgradeResult(\"it's \\\"x\\\"\",3,\"S-2002\"), upgradeResult(\"前门\",0,\"S-2002\")]",
					upgrade("S-2002", "['HX0001','HX0009']", "['前门','it\\'s \"x\"']", 2));
			// Under session S-1 both devices get 2.
			assertEquals("OK [upgradeResult(\"a\",2,\"S-1\"), upgradeResult(\"b\",2,\"S-1\")]",
					upgrade("S-1", "['HX0001','HX0002']", "['a','b']", 2));
			// names shorter than the ids: those before are queued, the call is an error
			assertEquals("ERROR [upgradeResult(\"a\",0,\"S-2002\")]", upgrade("S-2002", "['HX0001','HX0002']", "['a']", 1));
		} finally {
			cloud.stop();
		}
		// With the server stopped every device gets -1, and the call itself still returns OK.
		assertEquals("OK [upgradeResult(\"a\",-1,\"S-2002\"), upgradeResult(\"b\",-1,\"S-2002\")]",
				upgrade("S-2002", "['HX0001','HX0002']", "['a','b']", 2));
	}

	/** Runs the plug-in as the page does and gives its status and the page's calls once the expected number arrived, sorted. */
	private String upgrade(String session, String ids, String names, int calls) throws Exception {
		page.clear();
		// Arguments are a phone number, the session, the device ids and their display names, given
		// as a JSON array string.
		PluginResult result = main.pluginManager.exec("UpgradePlugin", "upgrade", "cb1",
				"['13800000001','" + session + "'," + ids + "," + names + "]");
		long end = System.currentTimeMillis() + 5000;
		// quiet drops by 10 per 10 ms round only after the expected calls have arrived, so about
		// 100 ms more is waited for any extra scripts, within a 5 s limit.
		for (long quiet = 100; quiet > 0 && System.currentTimeMillis() < end; quiet -= page.size() < calls ? 0 : 10) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		List<String> sorted = new ArrayList<String>(page);
		Collections.sort(sorted);
		return result.getStatus() + " " + sorted;
	}
}
