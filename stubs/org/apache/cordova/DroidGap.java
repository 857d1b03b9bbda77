// Stand-in of the Cordova 2.x host: an activity holding one WebView that shows the page and runs the plug-ins.
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralviria.pinganyunn.R;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginManager;

public class DroidGap extends Activity implements CordovaInterface {

	public WebView appView;

	public PluginManager pluginManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		setContentView(appView);
		pluginManager = new PluginManager(this, R.xml.config);
	}

	public Activity getActivity() {
		return this;
	}

	/** Kept among the intent's extras, where the host reads its settings. */
	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	/** The splash time and pictures are the host's; the page is loaded as with loadUrl(url). */
	public void loadUrl(String url, int time, String splash, String splashLand) {
		loadUrl(url);
	}

	public void sendJavascript(final String js) {
		runOnUiThread(new Runnable() {
			public void run() {
				appView.evaluateJavascript(js, null);
			}
		});
	}

	@Override
	public void onDestroy() {
		pluginManager.onDestroy();
		super.onDestroy();
	}
}
