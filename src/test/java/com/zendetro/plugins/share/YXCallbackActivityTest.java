/*
 * Checks that a Yixin share result, delivered by starting YXCallbackActivity, is written to the
 * web view of whichever activity YixinSharingPlugin.activity holds. The first test goes through
 * the share action, and the second sets the static field itself to move the answer between two
 * activities. yixin builds the callback and runs the looper before it returns.
 */
package com.zendetro.plugins.share;

import android.content.Intent;
import android.webkit.WebView;

import com.ralviria.pinganyun.MainActivity;
import com.zendetro.mobile.util.CustomizedLayoutActivity;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YXCallbackActivityTest {

	private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

	/** Started as the Yixin app starts it: a send-message call with these extras. */
	private static YXCallbackActivity yixin(String... extras) {
		Intent intent = new Intent().putExtra("type", "1").putExtra("transaction", "t1");
		// Arguments alternate name and value, so their count must be even.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		YXCallbackActivity callback = Robolectric.buildActivity(YXCallbackActivity.class, intent).setup().get();
		// Runs posted work, so the page script and any finish are done before the caller checks
		// them.
		ShadowLooper.idleMainLooper();
		return callback;
	}

	private static String page(WebView view) {
		return shadowOf(view).getLastEvaluatedJavascript();
	}

	@Test
	public void shareResultReachesThePage() throws Exception {
		PluginResult r = main.pluginManager.exec("YixinSharingPlugin", "share", "cb1", "[\"yx0123\",\"平安云分享\"]");
		assertEquals(Status.OK, r.getStatus());
		assertEquals("yx0123", YixinSharingPlugin.appId);
		assertTrue(yixin("errCode", "0").isFinishing());
		assertEquals("YixinSharing.callback.win(0,'分享成功');YixinSharing.callback.win = {};", page(main.appView));
	}

	@Test
	public void eachCodeItsTextOtherCodesNothingRequestsShowTheirTitle() {
		YixinSharingPlugin.activity = main;
		// errStr is not shown: the page gets the fixed text for -1.
		yixin("errCode", "-1", "errStr", "fail");
		assertEquals("YixinSharing.callback.win(-1,'分享失败');YixinSharing.callback.win = {};", page(main.appView));
		yixin("errCode", "-2");
		assertEquals("YixinSharing.callback.win(-2,'用户取消');YixinSharing.callback.win = {};", page(main.appView));

		CustomizedLayoutActivity other = Robolectric.buildActivity(CustomizedLayoutActivity.class).setup().get();
		YixinSharingPlugin.activity = other;
		yixin("errCode", "-3");
		assertEquals("YixinSharing.callback.win(-3,'发送失败');YixinSharing.callback.win = {};", page(other.appView));
		// Code 1 has no text, so the activity finishes but the page keeps the earlier script.
		assertTrue(yixin("errCode", "1").isFinishing());
		assertEquals("YixinSharing.callback.win(-3,'发送失败');YixinSharing.callback.win = {};", page(other.appView));

		// With a title and no errCode, the title is shown as a toast and the activity stays open.
		assertFalse(yixin("title", "来自易信的消息").isFinishing());
		assertEquals("来自易信的消息", ShadowToast.getTextOfLatestToast());
	}
}
