/*
 * Writes a WAV header to a stream, with every multi-byte field in little-endian order through
 * writeShort and writeInt. The total audio length is fixed when the object is built, so the caller
 * must know it before the header is written.
 */
package com.ralviria.audio;

import java.io.IOException;
import java.io.OutputStream;

// The 44-byte RIFF/WAVE header: a 16-byte fmt chunk, then the data chunk's head. riffSize is
// the audio bytes + 36.
public class WaveHeader {

	private final short format;
	private final short channels;
	private final int sampleRate;
	private final short bitsPerSample;
	private final int riffSize;

	public WaveHeader(short format, short channels, int sampleRate, short bitsPerSample, int riffSize) {
		this.format = format;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.riffSize = riffSize;
	}

	public void write(OutputStream out) throws IOException {
		// Bytes per sample frame: mono 16-bit gives 1 * 16 / 8 = 2, and at 8000 Hz the byte rate
		// written below is then 16000.
		int blockAlign = channels * bitsPerSample / 8;
		out.write(new byte[] { 'R', 'I', 'F', 'F' });
		writeInt(out, riffSize);
		out.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' });
		// This is the size of the PCM fmt chunk body that follows, which is 2 + 2 + 4 + 4 + 2 + 2
		// bytes.
		writeInt(out, 16);
		writeShort(out, format);
		writeShort(out, channels);
		writeInt(out, sampleRate);
		writeInt(out, sampleRate * blockAlign);
		writeShort(out, blockAlign);
		writeShort(out, bitsPerSample);
		out.write(new byte[] { 'd', 'a', 't', 'a' });
		// The data chunk size is the audio byte count, the same count that riffSize carries plus
		// 36.
		writeInt(out, riffSize - 36);
	}

	/**
	 * The low half goes first, so 0x12345678 is written as 78 56 34 12.
	 */
	private static void writeInt(OutputStream out, int v) throws IOException {
		writeShort(out, v);
		writeShort(out, v >> 16);
	}

	private static void writeShort(OutputStream out, int v) throws IOException {
		// OutputStream.write(int) keeps only the low 8 bits, so v and then v >> 8 gives the two
		// bytes low first.
		out.write(v);
		out.write(v >> 8);
	}
}
