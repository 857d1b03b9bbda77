/*
 * Bridges Cordova JavaScript calls to the JPush SDK. execute picks a branch by the action name,
 * reads its arguments from the JSONArray, calls the matching JPushInterface method and answers
 * with a PluginResult holding a status message, or a JSON object for getNotification. The first
 * execute call also builds a JpushReceiver and registers it on the application context, so from
 * then on push broadcasts reach the page through MainActivity. onDestroy only detaches that
 * receiver from the activity, and the receiver unregisters itself at a later broadcast.
 */
package com.zendetro.mobile.jpush;

import android.app.Notification;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.ralviria.pinganyun.MainActivity;

import java.util.LinkedHashSet;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class JpushPlugin extends Plugin {
	private static final String LOGTAG = JpushPlugin.class.getCanonicalName();
	/**
	 * Created by the first execute call and shared by all later calls; non-null means the
	 * broadcast receiver is already registered.
	 */
	private JpushReceiver receiver = null;
	/**
	 * The hosting activity, cast from the Cordova context and handed to the receiver so broadcasts
	 * can be turned into JavaScript calls.
	 */
	MainActivity gap = null;
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result = null;
		
		// The receiver is built once per plugin instance; without this check every call would
		// register another receiver, and each broadcast would be handled several times.
		if (receiver == null) {
			Log.d(LOGTAG, "createReceiver");
			gap = (MainActivity) ctx.getActivity();
			receiver = new JpushReceiver(this, gap);
			Log.d(LOGTAG, "createReceiver finish");
			IntentFilter filter = new IntentFilter();
			Log.d(LOGTAG, "create filter");
			filter.addCategory("com.ralviria.pinganyun");
			filter.addAction("cn.jpush.android.intent.NOTIFICATION_RECEIVED_PROXY");
			filter.addAction(JPushInterface.ACTION_MESSAGE_RECEIVED);
			filter.addAction(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
			filter.addAction(JPushInterface.ACTION_REGISTRATION_ID);
			filter.addAction(JPushInterface.ACTION_UNREGISTER);
			filter.addAction(JPushInterface.ACTION_NOTIFICATION_OPENED);
			Log.d(LOGTAG, "create filter finish");
			// Registered on the application context rather than the activity, so the registration
			// lives as long as the application.
			gap.getApplicationContext().registerReceiver(receiver, filter);
			Log.d(LOGTAG, "registerReceiver");
			
		}
		// Resource ids are looked up by name on every call, and getIdentifier returns 0 for a name
		// it cannot find; these ids are used only by the setNotificationLayOut branch.
		int notificationIcon = ctx.getActivity().getResources().getIdentifier("jpush_notification_icon", "drawable", ctx.getActivity().getPackageName());  
		int notificationLayout = ctx.getActivity().getResources().getIdentifier("customer_notitfication_layout", "layout", ctx.getActivity().getPackageName());
		int iconId = ctx.getActivity().getResources().getIdentifier("icon", "id", ctx.getActivity().getPackageName());
		int textId = ctx.getActivity().getResources().getIdentifier("text", "id", ctx.getActivity().getPackageName());
		int titleId = ctx.getActivity().getResources().getIdentifier("title", "id", ctx.getActivity().getPackageName());
	    
	    // Any exception in a branch, such as a JSONException from a missing or mistyped argument,
	    // becomes an ERROR result instead of reaching Cordova.
	    try {
	    	if ("init".equals(action)) {
		    	//init
	    		JPushInterface.init(ctx.getActivity().getApplicationContext());
				result = new PluginResult(PluginResult.Status.OK, "Jpush 初始化完成");
	    	} else if ("setDebugMode".equals(action)) {
	    		//setDebugMode
	    		String flag = data.getString(0);
	    		// The flag is matched exactly: debug turns SDK logging on and release turns it
	    		// off.
	    		if ("debug".equals(flag)) {
	    			JPushInterface.setDebugMode(true);
	    			result = new PluginResult(PluginResult.Status.OK, "Jpush 打开日志");
	    		} else if ("release".equals(flag)) {
	    			JPushInterface.setDebugMode(false);
	    			result = new PluginResult(PluginResult.Status.OK, "Jpush 关闭日志");
	    		}
	    	} else if ("startStat".equals(action)) {
	    		//startStat
	    		JPushInterface.activityStarted(ctx.getActivity());
	    		result = new PluginResult(PluginResult.Status.OK, "Jpush 统计——应用已经被打开");
	    	} else if ("stopStat".equals(action)) {
	    		//stopStat
	    		JPushInterface.activityStopped(ctx.getActivity());
	    		result = new PluginResult(PluginResult.Status.OK, "Jpush 统计——应用已经被关闭");
	    	} else if ("setAliasAndTags".equals(action)) {
	    		//setAliasAndTags
	    		String alias = data.getString(0);
				// The literal string null sent from JavaScript stands for no alias, so the SDK
				// receives a Java null.
				if ("null".equals(alias)) {
					alias = null;
				} 
				
				LinkedHashSet<String> tags = null;
				// Tags are optional; with a single argument, tags stays null and only the alias is
				// passed.
				if (data.length() > 1) {
					// 最多添加 100个tag
					JSONArray tagsData = data.getJSONArray(1);
					tags = new LinkedHashSet<String>(tagsData.length());
					// The loop stops at 100 entries, so 150 tags keep the first 100; duplicate
					// tags collapse in the set, which keeps insertion order.
					for (int i = 0; i < (tagsData.length() > 100 ? 100 : tagsData.length()); i++) {
						String tag = tagsData.getString(i);
						tags.add(tag);
					}
				}
				
				//调用JPush API设置Alias和Tags
				JPushInterface.setAliasAndTags(ctx.getActivity().getApplicationContext(), alias, tags);
				
				result = new PluginResult(PluginResult.Status.OK, "Jpush 別名与标签已设置");
				
	    	} else if ("setNotificationLayOut".equals(action)) {
	    		//setNotificationLayOut
	    		String style = data.getString(0);
	    		
	    		// default installs a basic builder under id 1 and customize installs a
	    		// layout-based builder under id 2; both use the drawable looked up above.
	    		if ("default".equals(style)) {
	    			BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(ctx.getActivity().getApplicationContext());
	            	builder.statusBarDrawable = notificationIcon;
	            	builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为点击后自动消失
	            	builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;  //设置为铃声与震动都要
	            	JPushInterface.setPushNotificationBuilder(1, builder);
	            	result = new PluginResult(PluginResult.Status.OK, "Jpush 通知栏样式设置为默认");
	    		} else if ("customize".equals(style)) {
	    			// The layout and the icon, title and text view ids come from the names
	    			// resolved above, and any missing one is 0.
	    			CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(ctx.getActivity().getApplicationContext(), notificationLayout, iconId, titleId, textId);
	    			builder.statusBarDrawable = notificationIcon;
	    			builder.layoutIconDrawable = notificationIcon;
	    			JPushInterface.setPushNotificationBuilder(2, builder);
	    			result = new PluginResult(PluginResult.Status.OK, "Jpush 通知栏样式设置为自定义");
	    		}
	    	} else if ("setLatestNotificationNumber".equals(action)) {
	    		//setLatestNotificationNumber
	    		int num = data.getInt(0);
	    		JPushInterface.setLatestNotifactionNumber(ctx.getActivity().getApplicationContext(), num);
	    		result = new PluginResult(PluginResult.Status.OK, "Jpush 通知条数已经设置为" + num);
	    	} else if ("setPushTime".equals(action)) {
	    		//setPushTime
		    	LinkedHashSet<Integer> days = new LinkedHashSet<Integer>();
				JSONArray array = data.getJSONArray(0);
				// An empty array leaves days empty, and repeated days collapse in the set;
				// arguments 1 and 2 are passed to setPushTime unchanged as the start and end hour.
				if(array.length() != 0) {
					for (int i = 0; i < array.length(); i++) {
						days.add(array.getInt(i));
					}
				}
				
				int startHour = data.getInt(1);
				int endHour = data.getInt(2);
				
				JPushInterface.setPushTime(ctx.getActivity().getApplicationContext(), days, startHour, endHour);
				
				result = new PluginResult(PluginResult.Status.OK, "Jpush 推送时间已经设置");
				
	    	} else if ("stopPush".equals(action)) {
	    		//stopPush
	    		JPushInterface.stopPush(ctx.getActivity().getApplicationContext());
	    		result = new PluginResult(PluginResult.Status.OK, "Jpush 已停止");
	    	} else if ("resumePush".equals(action)) {
	    		//resumePush
	    		JPushInterface.resumePush(ctx.getActivity().getApplicationContext());
	    		result = new PluginResult(PluginResult.Status.OK, "Jpush 已恢复");
	    	} else if ("getNotification".equals(action)) {
				//被打开消息
				SharedPreferences sharedPrefs = this.ctx.getActivity().getSharedPreferences("notification_preferences", Context.MODE_PRIVATE);
				int id = sharedPrefs.getInt("notificationId", 0);
				String content = sharedPrefs.getString("notificationContent", null);
				String extra = sharedPrefs.getString("extra", null);
				JSONObject json = new JSONObject();
				json.put("id", id);
				json.put("content", content);
				json.put("extra", extra);
				
				// The stored values are reset after they are read, so a second call returns id 0
				// and null fields until new values are stored; commit writes synchronously.
				SharedPreferences.Editor editor = sharedPrefs.edit(); 
				editor.putInt("notificationId", 0);
				editor.putString("notificationContent",  null);
				editor.putString("extra",  null);
				editor.commit();
				
			    result = new PluginResult(PluginResult.Status.OK, json);
			}
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	result = new PluginResult(PluginResult.Status.ERROR, "Jpush 出现异常");
	    }
	    
	    return result;
	}
	
	/**
	 * Only clears the receiver's references; the receiver stays registered and unregisters itself
	 * at its next broadcast once a newer receiver is latest.
	 */
	@Override  
    public void onDestroy() {  

		if (receiver != null) {
			receiver.clear();
		}
	    super.onDestroy();  
    }
}
