/*
 * Drives the JPush Cordova plugin through MainActivity's plugin manager under Robolectric and
 * checks both its replies and the static settings it leaves in JPushInterface. exec flattens each
 * PluginResult into one comparable string. page sends a push broadcast, lets the main looper
 * deliver it and reads the last script the web view evaluated. Tests that send push events call
 * init first.
 */
package com.zendetro.mobile.jpush;

import android.app.Notification;
import android.content.Intent;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.ralviria.pinganyun.MainActivity;
import com.ralviria.pinganyunn.R;

import java.util.Arrays;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JpushPluginTest {

	/**
	 * Built fresh for each test, because JUnit makes a new instance per test method; the last test
	 * reassigns it so that exec and page reach the newest activity.
	 */
	private MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

	/**
	 * Joins status and message with a space, for example OK followed by the JSON-quoted reply
	 * text, so one assertEquals checks both.
	 */
	private String exec(String action, String args) throws Exception {
		PluginResult r = main.pluginManager.exec("JpushPlugin", action, "cb", args);
		return r.getStatus() + " " + r.getMessage();
	}

	private String page(Intent event) {
		RuntimeEnvironment.getApplication().sendBroadcast(event.addCategory("com.ralviria.pinganyun"));
		// Broadcasts are delivered on the main looper, so without idling it the receiver would not
		// have run and the script read below would be an older one.
		ShadowLooper.idleMainLooper();
		return shadowOf(main.appView).getLastEvaluatedJavascript();
	}

	@Test
	public void initRegistersAndThePageGetsTheRegistrationId() throws Exception {
		// init replies at once, but the registration text reaches the page only after the looper
		// runs, hence the idle before reading the script.
		assertEquals("OK \"Jpush 初始化完成\"", exec("init", "[]"));
		ShadowLooper.idleMainLooper();
		assertEquals("jpushReceiverCallback('接收Registration Id : " + JPushInterface.registrationId + "');",
				shadowOf(main.appView).getLastEvaluatedJavascript());
	}

	@Test
	public void eachActionAnswersAndTheServiceHoldsTheSetting() throws Exception {
		assertEquals("OK \"Jpush 打开日志\"", exec("setDebugMode", "[\"debug\"]"));
		assertTrue(JPushInterface.debugMode);
		assertEquals("OK \"Jpush 关闭日志\"", exec("setDebugMode", "[\"release\"]"));
		assertFalse(JPushInterface.debugMode);
		assertEquals("OK \"Jpush 统计——应用已经被打开\"", exec("startStat", "[]"));
		assertEquals("OK \"Jpush 统计——应用已经被关闭\"", exec("stopStat", "[]"));

		// 105 tags, five more than the service ends up holding: exactly 100 remain, and t99 still
		// being there shows that the first hundred are the ones kept.
		JSONArray tags = new JSONArray();
		for (int i = 0; i < 105; i++) {
			tags.put("t" + i);
		}
		// The alias given as the text null is stored as a Java null.
		assertEquals("OK \"Jpush 別名与标签已设置\"", exec("setAliasAndTags", "[\"null\"," + tags + "]"));
		assertNull(JPushInterface.alias);
		assertEquals(100, JPushInterface.tags.size());
		assertTrue(JPushInterface.tags.contains("t99"));
		// A call with only an alias clears the tags set just before.
		exec("setAliasAndTags", "[\"cam1\"]");
		assertEquals("cam1", JPushInterface.alias);
		assertNull(JPushInterface.tags);

		// The icon is looked up by name; an id of 0 would mean the drawable is missing.
		int icon = main.getResources().getIdentifier("jpush_notification_icon", "drawable", main.getPackageName());
		assertNotEquals(0, icon);
		assertEquals("OK \"Jpush 通知栏样式设置为默认\"", exec("setNotificationLayOut", "[\"default\"]"));
		// Builder id 1 holds the default style and id 2 the custom one.
		assertEquals(icon, JPushInterface.builders.get(1).statusBarDrawable);
		assertEquals(Notification.FLAG_AUTO_CANCEL, JPushInterface.builders.get(1).notificationFlags);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, JPushInterface.builders.get(1).notificationDefaults);
		assertEquals("OK \"Jpush 通知栏样式设置为自定义\"", exec("setNotificationLayOut", "[\"customize\"]"));
		CustomPushNotificationBuilder custom = (CustomPushNotificationBuilder) JPushInterface.builders.get(2);
		assertEquals(Arrays.asList(R.layout.customer_notitfication_layout, R.id.icon, R.id.title, R.id.text, icon, icon),
				Arrays.asList(custom.layout, custom.iconId, custom.titleId, custom.textId, custom.statusBarDrawable, custom.layoutIconDrawable));

		assertEquals("OK \"Jpush 通知条数已经设置为3\"", exec("setLatestNotificationNumber", "[3]"));
		assertEquals(3, JPushInterface.latestNotificationNumber);
		// Days come as an array, then the start and end hour, so [1,2,3],8,22 leaves days [1, 2,
		// 3] and hours 8-22.
		assertEquals("OK \"Jpush 推送时间已经设置\"", exec("setPushTime", "[[1,2,3],8,22]"));
		assertEquals("[1, 2, 3] 8-22", JPushInterface.pushDays + " " + JPushInterface.pushStartHour + "-" + JPushInterface.pushEndHour);
		assertEquals("OK \"Jpush 已停止\"", exec("stopPush", "[]"));
		assertTrue(JPushInterface.stopped);
		assertEquals("OK \"Jpush 已恢复\"", exec("resumePush", "[]"));
		assertFalse(JPushInterface.stopped);

		// A missing mode, tags that are not an array, a non-numeric count and a missing end hour
		// all give the same generic error; the action name is the assertion message so that a
		// failure names the call.
		for (String[] bad : new String[][] { { "setDebugMode", "[]" }, { "setAliasAndTags", "[\"a\",\"notags\"]" },
				{ "setLatestNotificationNumber", "[\"x\"]" }, { "setPushTime", "[[1],8]" } }) {
			assertEquals(bad[0], "ERROR \"Jpush 出现异常\"", exec(bad[0], bad[1]));
		}
	}

	@Test
	public void pushEventsReachThePageEscaped() throws Exception {
		exec("init", "[]");
		// Quote and line break are escaped for the single-quoted script literal, so the Java text
		// it\\'s\\nhere is the script it\'s\nhere.
		assertEquals("jpushReceiverCallback('m7','it\\'s\\nhere');", page(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.putExtra(JPushInterface.EXTRA_MSG_ID, "m7").putExtra(JPushInterface.EXTRA_MESSAGE, "it's\nhere")));
		// A received notification passes id, alert and extra, and the backslash inside the extra's
		// JSON is doubled as well.
		assertEquals("jpushReceiverCallback('5','门\\'开\\r\\n了','{\"did\":\"c\\\\1\"}');", page(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 5).putExtra(JPushInterface.EXTRA_ALERT, "门'开\r\n了")
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"did\":\"c\\1\"}")));
		assertEquals("jpushReceiverCallback('接收UnRegistration Id : r1');", page(new Intent(JPushInterface.ACTION_UNREGISTER)
				.putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "r1")));
		// opened while the page is up: nothing is started
		page(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 5));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void notificationOpenedAfterDestroyStartsMainActivityAndIsAnsweredOnce() throws Exception {
		for (int page = 0; page < 2; page++) { // a page, then another: one start, not one per page
			ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
			main = first.get();
			exec("init", "[]");
			ShadowLooper.idleMainLooper();
			// After each destroy no page is live, so the notification opened below has to start
			// one.
			first.pause().stop().destroy();
		}
		page(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 9)
				.putExtra(JPushInterface.EXTRA_ALERT, "有人移动").putExtra(JPushInterface.EXTRA_EXTRA, "{\"did\":\"d1\"}"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The new page is started with the very intent the plugin built.
		main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		// The opened notification is handed over once, with its id, content and extra string; the
		// next read gives only id 0.
		assertEquals("OK {\"id\":9,\"content\":\"有人移动\",\"extra\":\"{\\\"did\\\":\\\"d1\\\"}\"}", exec("getNotification", "[]"));
		assertEquals("OK {\"id\":0}", exec("getNotification", "[]"));
	}
}
