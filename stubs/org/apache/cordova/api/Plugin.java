// Stand-in of the Cordova 2.x host API: the base class of a native plug-in.
package org.apache.cordova.api;

import org.json.JSONArray;

public abstract class Plugin {

	public CordovaInterface cordova;

	public CordovaInterface ctx;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public boolean isSynch(String action) {
		return false;
	}

	public void onDestroy() {
	}
}
