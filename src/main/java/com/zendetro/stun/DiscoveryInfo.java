/*
 * Holds the result of one STUN binding: the local address and port fixed at construction, and the
 * public address and port that parse fills in.
 */
package com.zendetro.stun;

/**
 * STUN 探测结果：本地地址和端口，服务器看到的公网（映射）地址和端口；没有映射地址时公网地址为空串
 */
public class DiscoveryInfo {

	private final String localIpAddress;
	private final int localPort;
	/**
	 * This starts empty and port 0, and stays so when the answer has no usable address.
	 */
	private String publicIpAddress = "";
	private int publicPort;

	public DiscoveryInfo(String localIpAddress, int localPort) {
		this.localIpAddress = localIpAddress;
		this.localPort = localPort;
	}

	/**
	 * Package-private, so only code in this package can set the public address.
	 */
	void setPublic(String ipAddress, int port) {
		publicIpAddress = ipAddress;
		publicPort = port;
	}

	public String getLocalIpAddress() {
		return localIpAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getPublicIpAddress() {
		return publicIpAddress;
	}

	public int getPublicPort() {
		return publicPort;
	}
}
