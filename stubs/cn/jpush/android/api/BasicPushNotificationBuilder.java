// Stand-in of the JPush SDK: how a notification of the push service looks (icon, flags, sound and vibration).
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

	public int statusBarDrawable;

	public int notificationFlags;

	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
