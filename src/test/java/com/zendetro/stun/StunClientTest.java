/*
 * Feeds StunClient.parse a hand-built binding answer and checks that it sets the public address
 * only for a success answer carrying the request's transaction id.
 */
package com.zendetro.stun;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** stund's answers: PlaybackActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class StunClientTest {

	@Test
	public void readsXorMappedAddressesAndOnlyAnswersToItsRequest() {
		byte[] id = new byte[12];
		id[3] = 9;
		// A 20-byte header (success type, 12-byte body, cookie, id), then XOR-MAPPED-ADDRESS with
		// family 1, IPv4; the port is XORed with the cookie's high 16 bits and the address with
		// the whole cookie.
		ByteBuffer answer = ByteBuffer.allocate(32).putShort((short) 0x0101).putShort((short) 12).putInt(0x2112A442).put(id)
				.putShort((short) 0x0020).putShort((short) 8).putShort((short) 1).putShort((short) (40000 ^ 0x2112))
				.putInt(0xC0000201 ^ 0x2112A442);
		DiscoveryInfo info = new DiscoveryInfo("127.0.0.1", 5000);
		StunClient.parse(answer.array(), id, info);
		assertEquals("192.0.2.1:40000", info.getPublicIpAddress() + ":" + info.getPublicPort());
		info = new DiscoveryInfo("127.0.0.1", 5000);
		StunClient.parse(answer.array(), new byte[12], info);
		answer.putShort(0, (short) 0x0111); // an error answer
		StunClient.parse(answer.array(), id, info);
		assertEquals("", info.getPublicIpAddress());
	}
}
