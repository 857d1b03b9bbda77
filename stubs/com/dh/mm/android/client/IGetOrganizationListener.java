// Stand-in of the Dahua CMS client SDK: the listener of the organisation, kept by the client.
package com.dh.mm.android.client;

public interface IGetOrganizationListener {
}
