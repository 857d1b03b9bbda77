/*
 * Cordova plugin that shares a text through the Yixin SDK. It stores the app id and current
 * activity in static fields, registers the app, and sends a text message request. The result only
 * says whether the request was handed to the SDK.
 */
package com.zendetro.plugins.share;

import android.app.Activity;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.api.YXMessage;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 易信分享：参数为 [appId, 分享的文字]。结果由易信回调 YXCallbackActivity 送回页面。
 */
public class YixinSharingPlugin extends Plugin {

	/** YXCallbackActivity 读取 */
	public static String appId;
	/**
	 * This is overwritten on every call with the activity that hosts the plugin.
	 */
	public static Activity activity;

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		try {
			// A missing first or second argument throws JSONException, which returns a
			// JSON_EXCEPTION result.
			appId = args.getString(0);
			activity = ctx.getActivity();
			IYXAPI api = YXAPIFactory.createYXAPI(activity, appId);
			api.registerApp();
			SendMessageToYX.Req req = new SendMessageToYX.Req();
			// The current time in milliseconds serves as the request's transaction string.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = new YXMessage();
			req.message.description = args.getString(1);
			return new PluginResult(api.sendRequest(req) ? Status.OK : Status.ERROR);
		} catch (JSONException e) {
			return new PluginResult(Status.JSON_EXCEPTION, e.getMessage());
		}
	}
}
