/*
 * Calls PreviewPlugin's getDeviceList through the plugin manager with an address, port, user admin
 * and password, and checks the channel list it returns. One success case flattens the devices of
 * the root department into one entry per channel. Errors cover a wrong password, another address,
 * a non-numeric port, and a root department with no devices, loaded by pointing the cms.data
 * system property at a temporary JSON file.
 */
package com.ralviria.pinganyun.dh;

import com.ralviria.pinganyun.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PreviewPluginTest {

	/**
	 * JUnit builds a new test instance for each test, so each test gets its own MainActivity.
	 */
	private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

	private PluginResult list(String ip, String port, String password) throws Exception {
		return main.pluginManager.exec("PreviewPlugin", "getDeviceList", "cb1", new JSONArray(new String[] { ip, port, "admin", password }).toString());
	}

	@Test
	public void listsEveryChannelOfTheRootDepartmentsDevices() throws Exception {
		PluginResult r = list("127.0.0.1", "9000", "admin123");
		assertEquals(Status.OK, r.getStatus());
		JSONArray channels = new JSONArray(r.getMessage());
		// One entry per channel across the root department's devices: five in all.
		assertEquals(5, channels.length());
		JSONObject fourth = channels.getJSONObject(3);
		assertEquals("1000001", fourth.getString("id"));
		assertEquals("东门", fourth.getString("deviceTitle"));
		// channelNum counts from 0 while the title counts from 1: channel 3 is titled 通道4.
		assertEquals("通道4", fourth.getString("channelsTile"));
		assertEquals(3, fourth.getInt("channelNum"));
		// Keys are in the order id, deviceTitle, channelsTile, channelNum, since the whole string
		// is compared.
		assertEquals("{\"id\":\"1000002\",\"deviceTitle\":\"仓库\",\"channelsTile\":\"通道1\",\"channelNum\":0}", channels.getJSONObject(4).toString());
	}

	@Test
	public void loginFailureEmptyOrganisationAndBadPortAreErrors() throws Exception {
		PluginResult wrongPassword = list("127.0.0.1", "9000", "admin");
		assertEquals(Status.ERROR, wrongPassword.getStatus());
		// The error message is a JSON string, hence the quotes around it.
		assertEquals("\"登录服务器失败\"", wrongPassword.getMessage());
		assertEquals("\"登录服务器失败\"", list("127.0.0.2", "9000", "admin123").getMessage());

		PluginResult badPort = list("127.0.0.1", "http", "admin123");
		assertEquals(Status.ERROR, badPort.getStatus());
		// The error text for a bad port contains the value that was given.
		assertTrue(badPort.getMessage(), badPort.getMessage().contains("http"));

		File empty = File.createTempFile("cms", ".json");
		// Same address, port and user as before, but the root department has an empty device list.
		Files.write(empty.toPath(), "{address:'127.0.0.1',port:9000,users:{admin:'admin123'},root:{devices:[]}}".getBytes());
		System.setProperty("cms.data", empty.getPath());
		try {
			PluginResult none = list("127.0.0.1", "9000", "admin123");
			assertEquals(Status.ERROR, none.getStatus());
			assertEquals("\"没有设备\"", none.getMessage());
		} finally {
			// Clearing the property in finally returns later tests to the default data even when
			// an assertion fails.
			System.clearProperty("cms.data");
			empty.delete();
		}
	}
}
