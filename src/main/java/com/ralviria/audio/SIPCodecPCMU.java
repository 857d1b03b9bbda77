/*
 * Converts whole arrays between 16-bit PCM and μ-law bytes through the two static per-sample
 * routines. Each call stops at the shorter array, so elements past that point in the longer one
 * are left as they were.
 */
package com.ralviria.audio;

// G.711 μ-law: one 16-bit sample to one byte and back.
public class SIPCodecPCMU {

	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	public void pcmToCodec(short[] pcm, byte[] codec) {
		int n = Math.min(pcm.length, codec.length);
		for (int i = 0; i < n; i++) {
			codec[i] = linearToUlaw(pcm[i]);
		}
	}

	public void codecToPcm(byte[] codec, short[] pcm) {
		int n = Math.min(pcm.length, codec.length);
		for (int i = 0; i < n; i++) {
			pcm[i] = ulawToLinear(codec[i]);
		}
	}

	static byte linearToUlaw(int sample) {
		// The sign bit of a 16-bit sample is bit 15, and shifting by 8 moves it to bit 7, where
		// the byte format keeps it.
		int sign = (sample >> 8) & 0x80;
		if (sign != 0) {
			sample = -sample;
		}
		// The clip keeps sample + BIAS at or below 32767 (32635 + 132), so the highest set bit is
		// at most bit 14 and the exponent stays within 7.
		if (sample > CLIP) {
			sample = CLIP;
		}
		sample += BIAS;
		int exponent = 7;
		// This counts down from bit 14 to the highest set bit. Zero becomes 132, whose top bit is
		// 7, so the exponent reaches 0 and the mantissa is (132 >> 3) & 15 = 0, which gives the
		// byte ~0 = 0xFF.
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (sample >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | exponent << 4 | mantissa);
	}

	static short ulawToLinear(byte ulaw) {
		int u = ~ulaw & 0xff;
		int exponent = (u >> 4) & 0x07;
		// This rebuilds the segment's midpoint and removes the bias again, so 0xFF gives u = 0 and
		// (0 + 132) - 132 = 0.
		int sample = ((((u & 0x0f) << 3) + BIAS) << exponent) - BIAS;
		return (short) ((u & 0x80) != 0 ? -sample : sample);
	}
}
