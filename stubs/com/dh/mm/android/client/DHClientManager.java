// Stand-in of the Dahua CMS client SDK: the manager holding the client that last logged in.
package com.dh.mm.android.client;

import java.util.List;

public class DHClientManager {

	private static final DHClientManager INSTANCE = new DHClientManager();

	CMSClientBuilder client;

	private List<NetEventListener> dmsListeners;

	public static DHClientManager instance() {
		return INSTANCE;
	}

	public static CMSClientBuilder getCMSClientSingleInstance() {
		return INSTANCE.client;
	}

	public void setDMSListeners(List<NetEventListener> listeners) {
		dmsListeners = listeners;
	}
}
