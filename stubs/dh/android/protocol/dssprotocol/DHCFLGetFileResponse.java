// Stand-in of the Dahua DSS protocol: the organisation the CMS gives, its department's devices and their channels.
package dh.android.protocol.dssprotocol;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the organisation from JSON: one department holding devices and their channels, with no
 * sub-departments read.
 */
public class DHCFLGetFileResponse {

	public static class Department {

		private final Stack<Device> devices = new Stack<Device>();

		public Department(JSONObject json) throws JSONException {
			JSONArray list = json.getJSONArray("devices");
			for (int i = 0; i < list.length(); i++) {
				devices.push(new Device(list.getJSONObject(i)));
			}
		}

		public Stack<Device> getDevice() {
			return devices;
		}
	}

	public static class Device {

		private final String id;
		private final String title;
		private final Stack<Channel> channels = new Stack<Channel>();

		Device(JSONObject json) throws JSONException {
			id = json.getString("id");
			title = json.getString("title");
			JSONArray list = json.getJSONArray("channels");
			for (int i = 0; i < list.length(); i++) {
				channels.push(new Channel(list.getJSONObject(i)));
			}
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Stack<Channel> getChannel() {
			return channels;
		}
	}

	public static class Channel {

		private final String title;
		private final int num;

		Channel(JSONObject json) throws JSONException {
			title = json.getString("title");
			num = json.getInt("num");
		}

		public String getTitle() {
			return title;
		}

		public int getNum() {
			return num;
		}
	}
}
