// Stand-in of LibVLC, the VLC player library: it decodes nothing, but like a player it keeps the
// media location, playing or paused, the time and the length, and reports through EventHandler.
// Length, video size and snapshot frames come from MediaMetadataRetriever on the media location.
package org.videolan.libvlc;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class LibVLC {

	private static final String TAG = "LibVLC";

	private static LibVLC instance;

	private final Handler clock = new Handler(Looper.getMainLooper());
	private String mrl;
	private boolean playing;
	private long time;
	private long length;
	private int videoWidth;
	private int videoHeight;
	private IVideoPlayer player;
	private String recording;

	/** While playing, the time moves one second a second until the known length. */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			synchronized (LibVLC.this) {
				if (!playing)
					return;
				time += 1000;
				if (length > 0 && time >= length) {
					time = length;
					playing = false;
					event(EventHandler.MediaPlayerEndReached, null);
				} else {
					event(EventHandler.MediaPlayerPositionChanged, null);
					clock.postDelayed(this, 1000);
				}
			}
		}
	};

	public static synchronized LibVLC getInstance() throws LibVlcException {
		if (instance == null)
			instance = new LibVLC();
		return instance;
	}

	/** A local path becomes a file URI; a URL stays as it is. */
	public static String nativeToURI(String path) {
		return path.contains("://") ? path : Uri.fromFile(new File(path)).toString();
	}

	public void setIomx(boolean enable) {
		// no hardware decoder to choose here
	}

	public void readMedia(String mrl, String publicIp, int publicPort, boolean direct) {
		readMedia(mrl, false, publicIp, publicPort, direct);
	}

	public synchronized void readMedia(String mrl, boolean noVideo, String publicIp, Integer publicPort, boolean direct) {
		Log.i(TAG, "readMedia " + mrl + " public " + publicIp + ":" + publicPort + (direct ? " direct" : " relay"));
		this.mrl = mrl;
		time = 0;
		length = 0;
		videoWidth = videoHeight = 0;
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			r.setDataSource(mrl, new HashMap<String, String>());
			length = number(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			videoWidth = (int) number(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			videoHeight = (int) number(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			r.release();
		} catch (Exception e) {
			Log.i(TAG, "no metadata for " + mrl + ": " + e);
		}
		start();
		vout();
	}

	private static long number(String s) {
		return s == null ? 0 : Long.parseLong(s.trim());
	}

	private void start() {
		playing = true;
		event(EventHandler.MediaPlayerPlaying, null);
		clock.removeCallbacks(tick);
		clock.postDelayed(tick, 1000);
	}

	/** The screen's surface gets the video once it is there and the media plays. */
	private void vout() {
		if (player != null && playing) {
			if (videoWidth * videoHeight != 0)
				player.setSurfaceSize(videoWidth, videoHeight, videoWidth, videoHeight, 1, 1);
			event(EventHandler.MediaPlayerVout, null);
		}
	}

	private static void event(int event, Bundle data) {
		EventHandler.getInstance().callback(event, data);
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	public synchronized void play() {
		if (mrl != null && !playing)
			start();
	}

	public synchronized void pause() {
		if (playing) {
			playing = false;
			clock.removeCallbacks(tick);
			event(EventHandler.MediaPlayerPaused, null);
		}
	}

	public synchronized void stop() {
		clock.removeCallbacks(tick);
		if (mrl != null) {
			playing = false;
			time = 0;
			event(EventHandler.MediaPlayerStopped, null);
		}
	}

	public synchronized void destroy() {
		clock.removeCallbacks(tick);
		playing = false;
		mrl = null;
		player = null;
		synchronized (LibVLC.class) {
			if (instance == this)
				instance = null;
		}
	}

	public synchronized long getTime() {
		return time;
	}

	public synchronized void setTime(long time) {
		this.time = time;
	}

	public synchronized long getLength() {
		return length;
	}

	public void attachSurface(Surface surface, IVideoPlayer player) {
		attachSurface(surface, player, 0, 0);
	}

	public synchronized void attachSurface(Surface surface, IVideoPlayer player, int width, int height) {
		this.player = player;
		vout();
	}

	public synchronized void detachSurface() {
		player = null;
	}

	/** Writes the frame at the current time as a picture of the asked size (PNG or JPEG by name). */
	public synchronized boolean takeSnapShot(String path, int width, int height) {
		if (mrl == null)
			return false;
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			r.setDataSource(mrl, new HashMap<String, String>());
			Bitmap frame = r.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
			r.release();
			if (frame == null)
				return false;
			if (width * height != 0)
				frame = Bitmap.createScaledBitmap(frame, width, height, true);
			FileOutputStream out = new FileOutputStream(path);
			try {
				return frame.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.i(TAG, "snapshot failed: " + e);
			return false;
		}
	}

	public synchronized boolean isRecordable() {
		return mrl != null;
	}

	/** Opens the recording file; the stream decodes to nothing here, so it stays empty. */
	public synchronized boolean StartRecording(String path) {
		if (mrl == null)
			return false;
		try {
			new FileOutputStream(path).close();
			recording = path;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized boolean StopRecording() {
		if (recording == null)
			return false;
		Bundle data = new Bundle();
		data.putString("data", recording);
		recording = null;
		event(EventHandler.MediaPlayerRecordFinished, data);
		return true;
	}
}
