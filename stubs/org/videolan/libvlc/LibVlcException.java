// Stand-in of LibVLC's LibVlcException: what getting the player may throw.
package org.videolan.libvlc;

public class LibVlcException extends Exception {

	public LibVlcException(String message) {
		super(message);
	}
}
