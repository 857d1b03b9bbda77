package com.ralviria.audio;

public class BufferUtils {

	// Two bytes make one sample: length bytes from offset give length / 2 shorts.
	public static short[] byteToShortArray(byte[] bytes, int offset, int length, boolean littleEndian) {
		short[] shorts = new short[length / 2];
		for (int i = 0; i < shorts.length; i++) {
			int a = bytes[offset + 2 * i] & 0xff;
			int b = bytes[offset + 2 * i + 1] & 0xff;
			shorts[i] = (short) (littleEndian ? (b << 8 | a) : (a << 8 | b));
		}
		return shorts;
	}

	// Little-endian, as AudioTrack takes 16-bit PCM.
	public static byte[] shortsToBytes(short[] shorts) {
		byte[] bytes = new byte[shorts.length * 2];
		for (int i = 0; i < shorts.length; i++) {
			bytes[2 * i] = (byte) shorts[i];
			bytes[2 * i + 1] = (byte) (shorts[i] >> 8);
		}
		return bytes;
	}
}
