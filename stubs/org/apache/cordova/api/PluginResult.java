// Stand-in of the Cordova 2.x host API: a plug-in's answer, its message kept as the JSON text the page receives.
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only a status and the message's JSON text, strings quoted; Cordova's class has more
 * statuses and a keep-callback flag.
 */
public class PluginResult {

	public enum Status {
		OK, ERROR, IO_EXCEPTION, JSON_EXCEPTION
	}

	private final Status status;
	private final String message;

	public PluginResult(Status status) {
		this(status, status.name(), true);
	}

	public PluginResult(Status status, String message) {
		this(status, message, true);
	}

	public PluginResult(Status status, boolean message) {
		this(status, String.valueOf(message), false);
	}

	public PluginResult(Status status, int message) {
		this(status, String.valueOf(message), false);
	}

	public PluginResult(Status status, JSONArray message) {
		this(status, message.toString(), false);
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, message.toString(), false);
	}

	private PluginResult(Status status, String message, boolean quote) {
		this.status = status;
		this.message = quote ? JSONObject.quote(message) : message;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
