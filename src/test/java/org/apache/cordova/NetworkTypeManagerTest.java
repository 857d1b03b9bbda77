/*
 * Runs the NetworkTypeManager plugin against a loopback CloudServer and a Robolectric
 * TelephonyProvider under the telephony authority, so the APN rows, the preferred APN and the
 * phone-number page all live in the test process. setPreferAPN succeeds only after the profiles
 * are inserted. getPhoneNumber reaches the page through the wap profile and leaves ctnet preferred
 * afterwards. prefer returns the preferred APN name as a JSON-quoted message.
 */
package org.apache.cordova;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.ralviria.pinganyun.MainActivity;

import cloud.CloudServer;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import telephony.TelephonyProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeManagerTest {

	/** The phone-number page, reached through the WAP proxy only (the name is never resolved). */
	private static final String PAGE = "[\"http://wap.gateway/phone\"]";

	private CloudServer cloud;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		cloud = CloudServer.start();
		Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		cloud.stop();
		// Clears the proxy properties in case a test stops before the plugin resets them, so later
		// tests in the same JVM connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private PluginResult exec(String action, String args) throws Exception {
		return main.pluginManager.exec("NetworkTypeManager", action, "cb1", args);
	}

	private String prefer() throws Exception {
		return exec("getPreferAPN", "[]").getMessage();
	}

	private void insertProfiles() throws Exception {
		exec("insertWapItemValue", "[]");
		exec("insertNetItemValue", "[]");
	}

	@Test
	public void pageFetchesThePhoneNumberOverTheWapProfile() throws Exception {
		// Messages are JSON strings, so each is wrapped in an array to decode it; the wap row is
		// inserted first and gets id 1, the net row id 2.
		assertEquals("content://telephony/carriers/1", new JSONArray("[" + exec("insertWapItemValue", "[]").getMessage() + "]").get(0));
		assertEquals("content://telephony/carriers/2", new JSONArray("[" + exec("insertNetItemValue", "[]").getMessage() + "]").get(0));
		assertEquals("true", exec("setPreferAPN", "[\"ctwap\"]").getMessage());
		assertEquals("\"ctwap\"", prefer());
		PluginResult r = exec("getPhoneNumber", PAGE);
		assertEquals(Status.OK, r.getStatus());
		// CloudServer's /phone answers the number only to a request with an absolute URI, as a
		// proxy sends it, so a non-empty number shows that the wap proxy was used.
		assertEquals("\"18912345678\"", r.getMessage());
		// Afterwards ctnet is preferred, although ctwap was preferred before the call.
		assertEquals("\"ctnet\"", prefer());
	}

	@Test
	public void profilesAreInsertedNamedAndPreferred() throws Exception {
		// With no rows yet, neither name can be preferred, so the answer is false.
		assertEquals("false", exec("setPreferAPN", "[\"ctwap\"]").getMessage());
		assertEquals("false", exec("setPreferAPN", "[\"ctnet\"]").getMessage());
		insertProfiles();
		// Inserting the profiles leaves ctwap preferred.
		assertEquals("\"ctwap\"", prefer());
		Cursor c = main.getContentResolver().query(Uri.parse(NetworkTypeManager.allApnUri), null, null, null, null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				rows.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
			}
		}
		c.close();
		// Only the wap row has a proxy; the proxy and port of ctnet are null.
		assertEquals("_id=1 name=ctwap apn=ctwap user=ctwap@mycdma.cn password=vnet.mobi proxy=10.0.0.200 port=80 "
				+ "_id=2 name=ctnet apn=ctnet user=ctnet@mycdma.cn password=vnet.mobi proxy=null port=null ", rows.toString());

		assertEquals("true", exec("setPreferAPN", "[\"ctwap\"]").getMessage());
		assertEquals("\"ctwap\"", prefer());
		PluginResult net = exec("setPreferAPN", "[\"ctnet\"]");
		assertEquals(Status.OK, net.getStatus());
		assertEquals("true", net.getMessage());
		assertEquals("\"ctnet\"", prefer());

		ContentValues other = new ContentValues();
		other.put("name", "cmnet");
		other.put("apn", "cmnet");
		main.getContentResolver().insert(Uri.parse(NetworkTypeManager.allApnUri), other);
		ContentValues apn = new ContentValues();
		apn.put("apn_id", "3");
		// Pointing the preference at row 3, which is neither ctwap nor ctnet, gives the name
		// unknown, and the phone-number fetch then fails.
		main.getContentResolver().update(Uri.parse(NetworkTypeManager.preferApnUri), apn, null, null);
		assertEquals("\"unknown\"", prefer());
		assertEquals(Status.ERROR, exec("getPhoneNumber", PAGE).getStatus());

		// An unknown action is not an error: it answers OK with an empty string.
		PluginResult unknown = exec("noSuchAction", "[]");
		assertEquals(Status.OK, unknown.getStatus());
		assertEquals("\"\"", unknown.getMessage());
	}

	/** Sleeps 3 s for real, as the code does after switching to wap. */
	@Test
	public void phoneNumberFromNetGoesOverWapThroughTheLocalProxyAndBack() throws Exception {
		insertProfiles();
		exec("setPreferAPN", "[\"ctnet\"]");
		assertEquals("\"18912345678\"", exec("getPhoneNumber", PAGE).getMessage());
		// No proxy is left set after the fetch, and the preference is back on ctnet.
		assertNull(System.getProperty("http.proxyHost"));
		assertEquals("\"ctnet\"", prefer());
	}

	/** Ten real probes 1 s apart, as the code does. */
	@Test
	public void netWithTheProbeDownIsAnIoException() throws Exception {
		insertProfiles();
		exec("setPreferAPN", "[\"ctwap\"]");
		cloud.stop();
		// With the probe server down, the switch reports an IO exception, yet the preference has
		// already moved to ctnet.
		assertEquals(Status.IO_EXCEPTION, exec("setPreferAPN", "[\"ctnet\"]").getStatus());
		assertEquals("\"ctnet\"", prefer());
	}

	@Test
	public void checkNetWifiNamesTheConnection() throws Exception {
		insertProfiles();
		exec("setPreferAPN", "[\"ctwap\"]");
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		network(cm, ConnectivityManager.TYPE_MOBILE, true);
		network(cm, ConnectivityManager.TYPE_WIFI, true);
		// With both connected, mobile wins and the answer is the preferred APN name.
		assertEquals("\"ctwap\"", exec("checkNetWifi", "[]").getMessage());
		network(cm, ConnectivityManager.TYPE_MOBILE, false);
		assertEquals("\"wifi\"", exec("checkNetWifi", "[]").getMessage());
		network(cm, ConnectivityManager.TYPE_WIFI, false);
		// With neither connected, the answer is -1.
		assertEquals("\"-1\"", exec("checkNetWifi", "[]").getMessage());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no mobile radio
		network(cm, ConnectivityManager.TYPE_WIFI, true);
		assertEquals("\"wifi\"", exec("checkNetWifi", "[]").getMessage());
	}

	private static void network(ConnectivityManager cm, int type, boolean on) {
		// Marks the type connected or disconnected in both its detailed and its plain state, with
		// subtype 0 and the network available.
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void mobileTypeFollowsTheSimOperator() throws Exception {
		TelephonyManager tm = (TelephonyManager) main.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Each operator code with the reply it maps to; unknown and empty codes give 0. These
		// replies are unquoted, so the plugin answers numbers here rather than strings.
		String[][] cases = { { "46000", "2" }, { "46002", "2" }, { "46001", "1" }, { "46003", "3" }, { "31026", "0" }, { "", "0" } };
		for (String[] c : cases) {
			shadowOf(tm).setSimOperator(c[0]);
			// The operator code is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], exec("getMobileType", "[]").getMessage());
		}
	}
}
