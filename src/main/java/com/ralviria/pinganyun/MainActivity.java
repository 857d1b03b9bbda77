/*
 * Hosts the Cordova web page that forms the main screen, and also serves as the organisation and
 * network event listener. When it is opened with a notificationId extra, it first copies the
 * notification's id, content and extra into shared preferences, and then loads the bundled start
 * page.
 */
package com.ralviria.pinganyun;

import android.os.Bundle;

import com.dh.mm.android.client.IGetOrganizationListener;
import com.dh.mm.android.client.NetEventListener;

import org.apache.cordova.DroidGap;

public class MainActivity extends DroidGap implements IGetOrganizationListener, NetEventListener {

	public static MainActivity mainActivity;

	/** 抓拍图片和录像的目录，应用启动时设置 */
	public static String IMG_PATH;
	public static String VIDEO_PATH;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static field points to the most recently created instance, so a newer creation
		// replaces an older one.
		mainActivity = this;
		if (getIntent().hasExtra("notificationId")) {
			// commit writes synchronously, so the values are stored before the page below starts
			// loading.
			getSharedPreferences("notification_preferences", MODE_PRIVATE).edit().putInt("notificationId", getIntent().getIntExtra("notificationId", 0)).putString("notificationContent", getIntent().getStringExtra("notificationContent")).putString("extra", getIntent().getStringExtra("extra")).commit();
		}
		super.loadUrl("file:///android_asset/www/index.html");
	}
}
