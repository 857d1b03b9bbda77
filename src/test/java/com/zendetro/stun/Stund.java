package com.zendetro.stun;

import java.io.IOException;

/** Debian's STUN server (stund on 127.0.0.1:3478, 127.0.0.2 its second address) for a test or a run. */
public class Stund implements AutoCloseable {

	private final Process process;

	public Stund() throws Exception {
		process = new ProcessBuilder("stund", "-h", "127.0.0.1", "-a", "127.0.0.2")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; ; i++) {
			try {
				new StunClient("127.0.0.1", 3478).binding(null);
				return;
			} catch (IOException e) {
				if (i == 40) {
					close();
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	@Override
	public void close() {
		process.destroy();
	}
}
