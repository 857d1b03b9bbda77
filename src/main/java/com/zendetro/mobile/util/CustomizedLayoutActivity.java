/*
 * An activity whose whole content is a WebView. Native code runs script in the page through
 * sendJavascript.
 */
package com.zendetro.mobile.util;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 自定义布局中嵌入页面的Activity，原生代码通过sendJavascript调用页面
 */
public class CustomizedLayoutActivity extends Activity {

	public WebView appView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		setContentView(appView);
	}

	public void sendJavascript(final String js) {
		// WebView methods must run on the UI thread, so calls from other threads are posted there.
		runOnUiThread(new Runnable() {
			public void run() {
				appView.evaluateJavascript(js, null);
			}
		});
	}
}
