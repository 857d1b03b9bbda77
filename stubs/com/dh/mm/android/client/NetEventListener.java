// Stand-in of the Dahua CMS client SDK: the listener of network events, kept by the client.
package com.dh.mm.android.client;

public interface NetEventListener {
}
