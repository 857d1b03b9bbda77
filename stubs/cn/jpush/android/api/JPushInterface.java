// Stand-in of the JPush SDK: the push service's settings, kept here and logged; registering broadcasts a registration id.
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps each setting in public static fields and logs it, where the real SDK passes settings to
 * its push service; init makes up a registration id and broadcasts it at once.
 */
public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_UNREGISTER = "cn.jpush.android.intent.UNREGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static final String TAG = "JPushInterface";

	public static String registrationId;
	public static boolean debugMode;
	public static String alias;
	public static Set<String> tags;
	public static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<Integer, BasicPushNotificationBuilder>();
	public static int latestNotificationNumber;
	public static Set<Integer> pushDays;
	public static int pushStartHour;
	public static int pushEndHour;
	public static boolean stopped;

	public static void init(Context context) {
		if (registrationId == null) {
			// A random 32-hex-digit id made once per process, not one issued by the JPush server.
			registrationId = UUID.randomUUID().toString().replace("-", "");
		}
		Log.d(TAG, "init " + context.getPackageName() + ", registration id " + registrationId);
		Intent registered = new Intent(ACTION_REGISTRATION_ID);
		registered.addCategory(context.getPackageName());
		registered.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.sendBroadcast(registered);
	}

	public static void setDebugMode(boolean debug) {
		Log.d(TAG, "setDebugMode " + debug);
		debugMode = debug;
	}

	public static void activityStarted(Activity activity) {
		Log.d(TAG, "activityStarted " + activity.getLocalClassName());
	}

	public static void activityStopped(Activity activity) {
		Log.d(TAG, "activityStopped " + activity.getLocalClassName());
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		Log.d(TAG, "setAliasAndTags " + alias + " " + tags);
		JPushInterface.alias = alias;
		JPushInterface.tags = tags;
	}

	public static void setPushNotificationBuilder(int id, BasicPushNotificationBuilder builder) {
		Log.d(TAG, "setPushNotificationBuilder " + id + " " + builder.getClass().getSimpleName());
		builders.put(id, builder);
	}

	public static void setLatestNotifactionNumber(Context context, int number) {
		Log.d(TAG, "setLatestNotifactionNumber " + number);
		latestNotificationNumber = number;
	}

	public static void setPushTime(Context context, Set<Integer> days, int startHour, int endHour) {
		Log.d(TAG, "setPushTime " + days + " " + startHour + "-" + endHour);
		pushDays = days;
		pushStartHour = startHour;
		pushEndHour = endHour;
	}

	public static void stopPush(Context context) {
		Log.d(TAG, "stopPush");
		stopped = true;
	}

	public static void resumePush(Context context) {
		Log.d(TAG, "resumePush");
		stopped = false;
	}
}
