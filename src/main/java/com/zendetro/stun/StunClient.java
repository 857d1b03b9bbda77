/*
 * Asks a STUN server for this host's public UDP address. binding builds a 20-byte request with a
 * random transaction id and sends it from a short-lived socket. It resends after each 250 ms
 * timeout, up to two tries (500 ms), and hands the received bytes to parse. parse reads the first
 * IPv4 MAPPED_ADDRESS or XOR_MAPPED_ADDRESS attribute from the answer into the DiscoveryInfo.
 */
package com.zendetro.stun;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * STUN 客户端（RFC 5389/3489）：通过 UDP 向服务器发送 Binding 请求，取得本机的公网映射地址。
 * 调用方在 UI 线程上运行它并在失败时换第二台服务器，所以每台服务器最多等 0.5 秒。
 */
public class StunClient {

	private static final int MAGIC_COOKIE = 0x2112A442;
	private static final int BINDING_REQUEST = 0x0001;
	private static final int BINDING_RESPONSE = 0x0101;
	private static final int MAPPED_ADDRESS = 0x0001;
	private static final int XOR_MAPPED_ADDRESS = 0x0020;
	private static final int TRIES = 2;
	private static final int WAIT_MS = 250;

	private final String host;
	private final int port;

	public StunClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Sends a binding request from localAddress (any when null) and reads the mapped address of
	 * the answer; a server that does not answer in time throws.
	 */
	public DiscoveryInfo binding(InetAddress localAddress) throws IOException {
		// A null or blank host fails before any socket is opened.
		if (host == null || host.trim().equals("")) {
			throw new UnknownHostException("no STUN server");
		}
		byte[] request = new byte[20];
		// Bytes 0 to 7 are the message type, a body length of 0 because the request has no
		// attributes, and the magic cookie. The transaction id fills bytes 8 to 19.
		ByteBuffer.wrap(request).putShort((short) BINDING_REQUEST).putShort((short) 0).putInt(MAGIC_COOKIE);
		byte[] id = new byte[12];
		// The random id lets parse reject answers that belong to other requests.
		new SecureRandom().nextBytes(id);
		System.arraycopy(id, 0, request, 8, 12);

		// Port 0 takes any free port, and a null address binds to all local addresses.
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(localAddress, 0));
		try {
			// Connecting makes receive accept datagrams only from the server.
			socket.connect(new InetSocketAddress(InetAddress.getByName(host), port));
			socket.setSoTimeout(WAIT_MS);
			// Datagrams longer than 548 bytes are cut to this size.
			DatagramPacket answer = new DatagramPacket(new byte[548], 548);
			for (int i = 0; ; i++) {
				socket.send(new DatagramPacket(request, request.length));
				try {
					socket.receive(answer);
					break;
				} catch (SocketTimeoutException e) {
					// The first timeout resends the same request, and the timeout on the last try
					// is rethrown.
					if (i + 1 == TRIES) {
						throw e;
					}
				}
			}
			DiscoveryInfo info = new DiscoveryInfo(socket.getLocalAddress().getHostAddress(), socket.getLocalPort());
			// Only the bytes actually received are passed on.
			parse(Arrays.copyOf(answer.getData(), answer.getLength()), id, info);
			return info;
		} finally {
			socket.close();
		}
	}

	/** Takes the public address from a binding response to this request; anything else leaves it empty. */
	static void parse(byte[] answer, byte[] id, DiscoveryInfo info) {
		ByteBuffer b = ByteBuffer.wrap(answer);
		if (answer.length < 20 || b.getShort(0) != BINDING_RESPONSE
				|| !Arrays.equals(id, Arrays.copyOfRange(answer, 8, 20))) {
			return;
		}
		// The end is set by the header's body length but never passes the bytes received.
		int end = Math.min(answer.length, 20 + (b.getShort(2) & 0xffff));
		for (int at = 20; at + 4 <= end; ) {
			int type = b.getShort(at) & 0xffff;
			int length = b.getShort(at + 2) & 0xffff;
			// 值：保留字节、地址族（1 为 IPv4）、端口、地址
			if ((type == MAPPED_ADDRESS || type == XOR_MAPPED_ADDRESS) && length == 8 && at + 12 <= end && answer[at + 5] == 1) {
				int xor = type == XOR_MAPPED_ADDRESS ? MAGIC_COOKIE : 0;
				// The XOR port uses the cookie's top 16 bits, so 0x3113 becomes 0x3113 ^ 0x2112 =
				// 0x1001, which is 4097.
				int publicPort = (b.getShort(at + 6) ^ (xor >>> 16)) & 0xffff;
				int address = b.getInt(at + 8) ^ xor;
				info.setPublic((address >>> 24) + "." + (address >>> 16 & 0xff) + "." + (address >>> 8 & 0xff) + "." + (address & 0xff), publicPort);
				return;
			}
			// Attribute values are padded to a multiple of 4, so a length of 5 advances 4 + 8 = 12
			// bytes.
			at += 4 + (length + 3) / 4 * 4;
		}
	}
}
