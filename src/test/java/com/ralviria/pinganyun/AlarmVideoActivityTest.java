/*
 * Drives AlarmVideoActivity on Robolectric with shadowed video metadata and libvlc events passed
 * through EventHandler. open() registers a 5-second 640x360 video for the rtsp URL, starts the
 * screen and fires a surface change so playback setup can run. Time moves only when a test idles
 * the main looper for a given span, and instrumenting the package makes the activity's clock
 * follow that. Tests cover the position bar and end dialog, the double-tap full-screen toggle, and
 * back-button handling while buffering.
 */
package com.ralviria.pinganyun;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralviria.pinganyunn.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.EventHandler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralviria.pinganyun") // its System.currentTimeMillis() on Robolectric's clock
public class AlarmVideoActivityTest {

	private static final String URL = "rtsp://127.0.0.1:554/alarm/1.mp4";

	/** Opens the screen on a 5-second 640x360 video, its surface created as a device would. */
	private static AlarmVideoActivity open() {
		// The duration is given in milliseconds as a string; the seek bar's maximum below is taken
		// from it.
		ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
		Intent intent = new Intent().putExtra("videoUrl", URL).putExtra("videoTitle", "cam").putExtra("did", "d1");
		AlarmVideoActivity screen = Robolectric.buildActivity(AlarmVideoActivity.class, intent).setup().get();
		SurfaceView surface = screen.findViewById(R.id.playSurface);
		// Fires surfaceChanged on the fake holder as a real surface would; idling the looper then
		// runs any work that callback posts.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 360);
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/**
	 * Sends a libvlc event with its float under the key data through the EventHandler singleton,
	 * then drains the main looper so the screen has reacted.
	 */
	private static void event(int event, float data) {
		Bundle b = new Bundle();
		b.putFloat("data", data);
		EventHandler.getInstance().callback(event, b);
		ShadowLooper.idleMainLooper();
	}

	private static String dialogText() {
		// The latest dialog's message view holds the buffering or end-of-playback text.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** stop() runs on its own thread: wait for what it posts. */
	private static void click(View button, AlarmVideoActivity screen, String toast) throws Exception {
		button.performClick();
		// Up to 100 rounds of 20 ms, stopping once the activity is finishing or the expected toast
		// has shown.
		for (int i = 0; i < 100 && !screen.isFinishing() && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void playsFollowsThePositionSeeksAndEnds() {
		AlarmVideoActivity screen = open();
		SeekBar bar = screen.findViewById(R.id.play_seekbar);
		assertEquals(5000, bar.getMax());
		View surface = screen.findViewById(R.id.playSurface);
		// A 640x360 video laid into a 320-wide area gives 320x180.
		assertEquals(320, surface.getLayoutParams().width);
		assertEquals(180, surface.getLayoutParams().height);
		// Two seconds of looper time move the bar to 2000 ms.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(2000, bar.getProgress());
		// A user seek to 4000 ms; one more second reaches the 5000 ms end and raises the end
		// dialog.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("历史录像播放完毕", dialogText());
	}

	@Test
	public void twoTapsWithin500msToggleFullScreen() {
		AlarmVideoActivity screen = open();
		View surface = screen.findViewById(R.id.playSurface);
		View title = screen.findViewById(R.id.big_title_rl);
		// Two taps 400 ms apart, within 500 ms, enter full screen: title hidden, landscape
		// requested.
		surface.performClick();
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		surface.performClick();
		assertEquals(View.GONE, title.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		// These taps are 700 ms apart, so full screen stays on.
		surface.performClick();
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		surface.performClick();
		assertEquals(View.GONE, title.getVisibility());
		// Two taps with no time between them bring back portrait and the title.
		surface.performClick();
		surface.performClick();
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
	}

	@Test
	public void backOnlyWarnsWhileBuffering() throws Exception {
		AlarmVideoActivity screen = open();
		View back = screen.findViewById(R.id.btn_bck);
		// The buffering percent comes from the event's data float and shows with one decimal, 40
		// giving 40.0%.
		event(EventHandler.MediaPlayerBuffering, 40);
		assertEquals("数据缓冲中，40.0%", dialogText());
		// Back while buffering only shows a toast and leaves the activity running.
		click(back, screen, "数据缓冲中，请稍候退出");
		assertEquals("数据缓冲中，请稍候退出", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		event(EventHandler.MediaPlayerBuffering, 100);
		// At 100% buffering back closes the screen; the empty toast text means the wait ends only
		// on isFinishing().
		click(back, screen, "");
		assertTrue(screen.isFinishing());
	}
}
