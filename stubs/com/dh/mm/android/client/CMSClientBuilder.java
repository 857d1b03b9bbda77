// Stand-in of the Dahua CMS client SDK: the client that logs in to the CMS and reads its organisation. The CMS
// behind it is the data file stubs/cms.json (another one named by -Dcms.data): its address, port, users
// (name: password) and the root department's devices, each with its channels.
package com.dh.mm.android.client;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class CMSClientBuilder {

	private JSONObject cms;
	private DHCFLGetFileResponse.Department root;
	private IGetOrganizationListener organizationListener;
	private NetEventListener netEventListener;

	/** 0 when the CMS is at this address and port and knows this user with this password; -1 for no CMS there, 1 for a wrong user or password. */
	public int login(String ip, int port, String user, String password, int timeout) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("cms.data", "stubs/cms.json"))), StandardCharsets.UTF_8));
		if (!data.getString("address").equals(ip) || data.getInt("port") != port) {
			return -1;
		}
		if (!password.equals(data.getJSONObject("users").optString(user, null))) {
			return 1;
		}
		cms = data;
		DHClientManager.instance().client = this;
		return 0;
	}

	/** 0, or 531 when the root department holds no device. */
	public int getDeviceList() throws JSONException {
		return cms.getJSONObject("root").getJSONArray("devices").length() == 0 ? 531 : 0;
	}

	public void connectToDMS() throws JSONException {
		root = new DHCFLGetFileResponse.Department(cms.getJSONObject("root"));
	}

	/** The root department, once connected to the DMS. */
	public DHCFLGetFileResponse.Department getMDepartments() {
		return root;
	}

	public void setGetOrganizationListener(IGetOrganizationListener listener) {
		organizationListener = listener;
	}

	public void setNetEventListener(NetEventListener listener) {
		netEventListener = listener;
	}
}
