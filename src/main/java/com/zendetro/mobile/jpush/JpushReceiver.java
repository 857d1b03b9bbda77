/*
 * Turns JPush broadcasts into calls of the page's jpushReceiverCallback JavaScript function.
 * onReceive picks a branch by the intent action, reads the registration id, message or
 * notification fields from the extras and sends a script string through MainActivity. Once clear
 * has dropped the activity, an opened notification instead starts MainActivity with the
 * notification fields as extras. The static latest field lets a cleared receiver that a newer one
 * has replaced unregister itself at its next broadcast.
 */
package com.zendetro.mobile.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.ralviria.pinganyun.MainActivity;

public class JpushReceiver extends BroadcastReceiver  {
	private JpushPlugin plugin;
	private MainActivity activity;
	
	/**
	 * Name of the JavaScript function that every script string calls; the constructor fixes it.
	 */
	private String jsFunction;
	
	 private final static String TAG = "JpushReceiver";

	/** The newest page's receiver; an older one, left by a destroyed page, leaves at its next broadcast. */
	private static JpushReceiver latest;
	
	/**
	 * Each new receiver becomes latest, which marks any older receiver for removal.
	 */
	public JpushReceiver(JpushPlugin plugin, MainActivity activity) {
		this.plugin = plugin;
		this.activity = activity;
		this.jsFunction = "jpushReceiverCallback";
		latest = this;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
        // A cleared receiver that is still latest stays registered, so opened notifications can
        // still launch the activity after its page is gone.
        if (activity == null && latest != this) {
        	context.getApplicationContext().unregisterReceiver(this);
        	return;
        }
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "接收Registration Id : " + regId);
           
            if (activity != null) {
            	// Builds a call such as jpushReceiverCallback('...') with one single-quoted
            	// argument; escaping stops quotes or line breaks in the text from ending the
            	// literal.
            	StringBuffer sb = new StringBuffer(jsFunction); 
                sb.append("('").append(escapeJs("接收Registration Id : " + regId)).append("');"); 
                activity.sendJavascript(sb.toString());
            }
        } else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "接收UnRegistration Id : " + regId);
           
        
            if (activity != null) {
            	StringBuffer sb = new StringBuffer(jsFunction); 
                sb.append("('").append(escapeJs("接收UnRegistration Id : " + regId)).append("');"); 
                activity.sendJavascript(sb.toString());
            }
        } else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "接收UnRegistration Id : " + regId);
           
      
            if (activity != null) {
            	StringBuffer sb = new StringBuffer(jsFunction); 
                sb.append("('").append(escapeJs("接收UnRegistration Id : " + regId)).append("');"); 
                activity.sendJavascript(sb.toString());
            }
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            if (activity != null) {
            	String id = bundle.getString(JPushInterface.EXTRA_MSG_ID);
            	StringBuffer sb = new StringBuffer(jsFunction); 
            	// Custom messages pass two arguments: the message id, then the message text.
            	sb.append("('").append(escapeJs(id)).append("','").append(escapeJs(bundle.getString(JPushInterface.EXTRA_MESSAGE))).append("');"); 
            	
                activity.sendJavascript(sb.toString());
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "接收到推送下来的通知");

            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            String notificationContent = bundle.getString(JPushInterface.EXTRA_ALERT);
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Log.d(TAG, "接收到推送下来的通知的ID: " + notifactionId + "  " + notificationContent);
            if (activity != null) {
            	StringBuffer sb = new StringBuffer(jsFunction); 
            	// The int id is appended without escaping because it cannot break the literal; a
            	// null alert or extra is written as the text null by StringBuffer.append.
            	sb.append("('").append(notifactionId).append("','").append(escapeJs(notificationContent)).append("','").append(escapeJs(extra)).append("');"); 
                activity.sendJavascript(sb.toString());
            }
            
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            
        	int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            String notificationContent = bundle.getString(JPushInterface.EXTRA_ALERT);
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Log.d(TAG, "打开通知: " + notifactionId + "  " + notificationContent);
            // With no activity attached, MainActivity is started with the notification fields as
            // extras; FLAG_ACTIVITY_NEW_TASK is required when a non-activity context starts an
            // activity.
            if (activity == null) {
            	Intent i = new Intent();  
                i.setClassName("com.ralviria.pinganyun", "com.ralviria.pinganyun.MainActivity");
                i.putExtra("notificationId", notifactionId);
                i.putExtra("notificationContent", notificationContent);
                i.putExtra("extra", extra);
                
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);  
            }
    
            
        } else {
        	Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
	}
	
	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		// Null is returned unchanged, so the caller's append writes the word null.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added by later replacements are
		// not doubled again, and it's becomes it\'s; U+2028 and U+2029 are escaped because
		// JavaScript treats them as line terminators.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}
	
	/**
	 * Called from the plugin's onDestroy; after it, onReceive sends no JavaScript and unregisters
	 * this receiver once a newer one is latest.
	 */
	public void clear() {
		
		activity = null;
		plugin = null;
	}
	
	/**
	 * Lists every extra as key and value on its own line, reading the notification id as an int
	 * and every other key as a string.
	 */
	private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            }else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

}
