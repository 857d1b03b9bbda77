/*
 * Sends a device-upgrade request to a web service for each device id passed in from JavaScript.
 * Each device gets its own task on a pool of up to ten threads, and each task reports its outcome
 * by calling the page's upgradeResult function. execute stores the account and session on the
 * plugin, and each UpgradeDevRunnable copies them when it is built. The action argument is not
 * read.
 */
package com.ralviria.pinganyun;

import android.app.Activity;
import android.util.Log;

import com.ralviria.mobile.util.WsUtil;
import com.phonegap.api.Plugin;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradePlugin extends Plugin {
	
	Activity activity;
	private String TAG = UpgradePlugin.class.getCanonicalName();
	
	private String loginSession;
	private String account;
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		
		
		activity = cordova.getActivity();
		
		 try {
			// Upgrades run in the background, and execute returns OK at once. So OK only means the
			// requests were queued, not that any device was upgraded; bad arguments give ERROR.
			ExecutorService pool = Executors.newFixedThreadPool(10);
			// Account and session must be set before the loop, because each runnable's field
			// initializers read them at construction.
			this.account = data.getString(0);
			this.loginSession = data.getString(1);
			JSONArray devIDs = data.getJSONArray(2);
			// devNames is read by the same index as devIDs, so if it is shorter, getString throws
			// and ERROR is returned, though tasks already queued still run.
			JSONArray devNames = data.getJSONArray(3);
			for (int i = 0; i < devIDs.length(); i++) {
				UpgradeDevRunnable upgradeRunnable = new UpgradeDevRunnable();
				upgradeRunnable.setDev(devIDs.getString(i),devNames.getString(i));
				pool.execute(upgradeRunnable);
			}
			// shutdown lets queued tasks finish but takes no new ones, and execute does not wait
			// for them.
			pool.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			return new PluginResult(PluginResult.Status.ERROR, e.getLocalizedMessage());
		}
		return  new PluginResult(PluginResult.Status.OK);
		
	}
	class UpgradeDevRunnable implements Runnable {
		
		private String did;
		private String devName;
		// this call's account and session, kept from a later call's
		private String account = UpgradePlugin.this.account;
		private String loginSession = UpgradePlugin.this.loginSession;
		
		@Override
		public void run() {
			try {
				JSONObject params = new JSONObject();
				
				JSONObject accountParm = new JSONObject();
				accountParm.put("value", account);
				accountParm.put("type", "string");
				
				JSONObject loginSessionParm = new JSONObject();
				loginSessionParm.put("value", loginSession);
				loginSessionParm.put("type", "string");
				
				JSONObject upgradeDevVersionReq = new JSONObject();
				
				JSONObject devIdParm = new JSONObject();
				devIdParm.put("value", did);
				devIdParm.put("type", "string");
				
				upgradeDevVersionReq.put("Account", accountParm);
				upgradeDevVersionReq.put("LoginSession", loginSessionParm);
				upgradeDevVersionReq.put("DevID", devIdParm);

				params.put("upgradeDevVersionReq", upgradeDevVersionReq);
				
				Map<String, Object> response = WsUtil.callWs(WsUtil.serviceURL, WsUtil.nameSpace,
						"upgradeDevVersion", 110, params,"");

				if (response != null) {
					// The response is read as nested maps: Body, then upgradeDevVersionRes, then
					// Result.
					Map<?,?> body = (Map<?,?>) response.get("Body");
					// A missing key or a non-numeric Result throws and lands in the catch, which
					// reports -1 for this device.
					Integer res = Integer.valueOf(((Map<?,?>) body.get("upgradeDevVersionRes")).get("Result").toString());
					// values are quoted as JS string literals so quotes in names cannot break the script
					MainActivity.mainActivity.sendJavascript("upgradeResult("
							+ JSONObject.quote(devName) + ","+res+"," + JSONObject.quote(loginSession) + ")");
				} else {
					// With no response the device gets -1, the same value the catch sends.
					MainActivity.mainActivity.sendJavascript("upgradeResult("
							+ JSONObject.quote(devName) + ",-1," + JSONObject.quote(loginSession) + ")");
				}
			} catch (Exception e) {
				MainActivity.mainActivity.sendJavascript("upgradeResult("
						+ JSONObject.quote(devName) + ",-1," + JSONObject.quote(loginSession) + ")");
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}
		/**
		 * Must be called before the task is queued, since run reads did and devName.
		 */
		public void setDev(String did,String devName)
		{
			this.did = did;
			this.devName = devName;
		}
	}
}
