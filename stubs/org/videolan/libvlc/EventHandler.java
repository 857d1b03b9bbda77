// Stand-in of LibVLC's EventHandler: hands each player event to the registered handlers as a
// message whose data holds "event" (and what came with it, e.g. "data").
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {

	public static final int MediaPlayerBuffering = 259;
	public static final int MediaPlayerPlaying = 260;
	public static final int MediaPlayerPaused = 261;
	public static final int MediaPlayerStopped = 262;
	public static final int MediaPlayerEndReached = 265;
	public static final int MediaPlayerEncounteredError = 266;
	public static final int MediaPlayerPositionChanged = 268;
	public static final int MediaPlayerVout = 274;
	public static final int MediaPlayerRecordFinished = 276;

	private static final EventHandler instance = new EventHandler();

	private final ArrayList<Handler> handlers = new ArrayList<Handler>();

	public static EventHandler getInstance() {
		return instance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!handlers.contains(handler))
			handlers.add(handler);
	}

	public synchronized void removeHandler(Handler handler) {
		handlers.remove(handler);
	}

	/** Sends the event (with the values of b) to every handler; b may be null. */
	public synchronized void callback(int event, Bundle b) {
		for (Handler h : handlers) {
			Bundle data = b == null ? new Bundle() : new Bundle(b);
			data.putInt("event", event);
			Message msg = Message.obtain(h);
			msg.setData(data);
			h.sendMessage(msg);
		}
	}
}
