// Stand-in of the Cordova 2.x host API: runs the plug-ins that res/xml/config.xml names, one instance each per activity.
package org.apache.cordova.api;

import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class PluginManager {

	private final CordovaInterface cordova;
	private final Map<String, String> classes = new HashMap<String, String>();
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

	public PluginManager(CordovaInterface cordova, int configXml) {
		this.cordova = cordova;
		try {
			XmlResourceParser xml = cordova.getResources().getXml(configXml);
			for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
				if (e == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
					classes.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("res/xml/config.xml", e);
		}
	}

	/** Runs an action of the named plug-in as the page's cordova.exec does, args being the JSON array text. */
	public PluginResult exec(String service, String action, String callbackId, String args) throws Exception {
		Plugin plugin = plugins.get(service);
		if (plugin == null) {
			plugin = (Plugin) Class.forName(classes.get(service)).getDeclaredConstructor().newInstance();
			plugin.cordova = cordova;
			plugin.ctx = cordova;
			plugins.put(service, plugin);
		}
		return plugin.execute(action, new JSONArray(args), callbackId);
	}

	public void onDestroy() {
		for (Plugin plugin : plugins.values()) {
			plugin.onDestroy();
		}
	}
}
