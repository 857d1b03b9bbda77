/*
 * Drives the recorded-video playback screen through Robolectric with a Stund STUN server per test,
 * checking the address handed to the player, the fall-back to the relay URL, seek and buffering
 * rules, volume restore and traffic rows. open() registers a 60 s 640x360 clip under both URLs,
 * starts the screen from the page's extras, emits a surface and waits for a new LibVLC log line
 * showing the media was read. event() feeds player events into the LibVLC EventHandler and runs
 * the main looper, while await() keeps idling until the screen finishes or shows a given toast.
 * sampling() counts the screen's own traffic threads, to check that exactly one runs and that it
 * ends with the screen.
 */
package com.ralviria.pinganyun.standard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralviria.pinganyun.DbUtil;
import com.ralviria.pinganyun.MainActivity;
import com.ralviria.pinganyunn.R;
import com.zendetro.stun.Stund;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.LibVLC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {

	/**
	 * Both URLs are given the same clip, so either can be read.
	 */
	private static final String DIRECT = "rtsp://127.0.0.1/direct.mp4";
	private static final String RELAY = "rtsp://127.0.0.1/relay.mp4";

	/**
	 * Created before and closed after each test; the screen's STUN queries reach it on port 3478.
	 */
	private Stund stund;

	@Before
	public void startStund() throws Exception {
		stund = new Stund();
	}

	@After
	public void stopStund() {
		stund.close();
	}

	/** A 60-second 640x360 recording behind both URLs; the page's extras, some replaced. */
	private static PlaybackActivity open(String... extras) throws Exception {
		// Log size before opening, so the wait below can tell when a new read was logged.
		int reads = ShadowLog.getLogsForTag("LibVLC").size();
		for (String url : new String[] { DIRECT, RELAY }) {
			ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
			ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
			ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
			// A frame at 2000000 µs, so a snapshot taken at 2 s has a picture.
			ShadowMediaMetadataRetriever.addFrame(url, 2000000, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
		}
		Intent intent = new Intent().putExtra("videoTitle", "cam").putExtra("did", "d2").putExtra("derictPlayUrl", DIRECT)
				.putExtra("relayPlayUrl", RELAY).putExtra("stunIp", "127.0.0.1").putExtra("stunPort", "3478")
				.putExtra("subStunIp", "127.0.0.2").putExtra("subStunPort", "3478");
		// Later pairs replace earlier extras with the same key.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		PlaybackActivity screen = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
		shadowOf((SurfaceView) screen.findViewById(R.id.playSurface)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 360);
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("LibVLC").size() == reads; i++) {
			Thread.sleep(20); // the media opens once STUN has answered
		}
		LibVLC.getInstance().isPlaying(); // and has been read whole
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** What the player was last asked to open. */
	private static String lastRead() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LibVLC");
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * Sends a player event with a float under data and runs the main looper so the screen handles
	 * it at once.
	 */
	private static void event(int event, float data) {
		Bundle b = new Bundle();
		b.putFloat("data", data);
		EventHandler.getInstance().callback(event, b);
		ShadowLooper.idleMainLooper();
	}

	private static String time(PlaybackActivity screen) {
		return ((TextView) screen.findViewById(R.id.progress_tv)).getText().toString();
	}

	/** Lets the threads that stop() and the closing timers start post their messages. */
	private static void await(PlaybackActivity screen, String toast) throws Exception {
		// Up to 200 rounds of 20 ms, about 4 s, idling the looper each time; stops early when the
		// screen finishes or the newest toast equals the given text.
		for (int i = 0; i < 200 && !screen.isFinishing() && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void playsWithTheStunAddressSnapsAndLeavesWithATrafficRow() throws Exception {
		// Baseline of 1000 received bytes.
		ShadowTrafficStats.setTotalRxBytes(1000);
		PlaybackActivity screen = open();
		assertTrue(lastRead().matches("readMedia " + DIRECT + " public 127\\.0\\.0\\.1:\\d+ direct"));
		// 5000 total minus the 1000 baseline is the 4000 bytes the traffic row must hold.
		ShadowTrafficStats.setTotalRxBytes(5000);
		Thread.sleep(1100); // the traffic is sampled once a second on a thread of its own
		// Two seconds of looper time puts progress at 2000 ms of the 60 s clip.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(2000, ((SeekBar) screen.findViewById(R.id.play_progressbar)).getProgress());
		assertEquals("00:00:02/00:01:00", time(screen));

		// The snapshot is stored as a type-0 row for d2, its file under IMG_PATH at the full 640
		// px width.
		screen.findViewById(R.id.btn_photo).performClick();
		JSONObject photos = DbUtil.query("0", "d2");
		// Rows come grouped in arrays under keys; the first group's first row is used.
		String path = photos.getJSONArray(photos.keys().next()).getJSONObject(0).getString("filePath");
		assertTrue(path.startsWith(MainActivity.IMG_PATH));
		assertEquals(640, BitmapFactory.decodeFile(path).getWidth());
		// Playing also turns on the enable_iomx preference.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("enable_iomx", false));

		// Two back presses to leave.
		for (int i = 0; i < 2; i++) {
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		await(screen, "");
		assertTrue(screen.isFinishing());
		// The row is looked up under the type of the active network.
		int type = screen.getSystemService(ConnectivityManager.class).getActiveNetworkInfo().getType();
		assertEquals(4000.0, DbUtil.queryDataFlowToday(type).get("dataflow"));
	}

	@Test
	public void stunFallsToTheSecondServerAndKYSkipsIt() throws Exception {
		open("stunPort", "3999");
		assertTrue(lastRead().matches(".* public 127\\.0\\.0\\.1:\\d+ direct"));
		// With terminalFactory KY no STUN query is made and the player gets null for both address
		// parts.
		open("terminalFactory", "KY");
		assertTrue(lastRead().endsWith(" public null:null direct"));
	}

	@Test
	public void stunIsAskedWhileTheScreenComesUp() throws Exception {
		// A STUN server that passes stund's answer on only once the main thread is free again
		CountDownLatch free = new CountDownLatch(1);
		// free opens only when the main looper runs this posted task.
		new Handler(Looper.getMainLooper()).post(free::countDown);
		// The socket given to the screen as both STUN servers; ask forwards each query to Stund on
		// port 3478.
		DatagramSocket late = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		DatagramSocket ask = new DatagramSocket();
		new Thread(() -> {
			byte[] b = new byte[548];
			// Closing the sockets in finally makes receive throw, which ends this thread through
			// the empty catch.
			try {
				// One query at a time: receive it, wait for free, pass it to port 3478 through
				// ask, and send the answer back to the querying address.
				for (;;) {
					DatagramPacket p = new DatagramPacket(b, b.length);
					late.receive(p);
					SocketAddress client = p.getSocketAddress();
					free.await();
					ask.send(new DatagramPacket(b, p.getLength(), InetAddress.getLoopbackAddress(), 3478));
					ask.receive(p);
					late.send(new DatagramPacket(b, p.getLength(), client));
				}
			} catch (Exception closed) {
			}
		}).start();
		try {
			String port = String.valueOf(late.getLocalPort());
			// Both servers point at the forwarding socket, so the address can only come through
			// it.
			open("stunPort", port, "subStunIp", "127.0.0.1", "subStunPort", port);
			assertTrue(lastRead().matches(".* public 127\\.0\\.0\\.1:\\d+ direct"));
		} finally {
			late.close();
			ask.close();
		}
	}

	@Test
	public void anErrorMovesToTheRelayAndAnErrorThereOrWithoutARelayCloses() throws Exception {
		PlaybackActivity screen = open();
		// The first error reopens the relay URL in relay mode.
		event(EventHandler.MediaPlayerEncounteredError, 0);
		assertTrue(lastRead().startsWith("readMedia " + RELAY) && lastRead().endsWith(" relay"));
		// A second error closes the screen.
		event(EventHandler.MediaPlayerEncounteredError, 0);
		await(screen, "");
		assertTrue(screen.isFinishing());
		screen = open("relayPlayUrl", "rtsp://0.0.0.0/relay.mp4");
		event(EventHandler.MediaPlayerEncounteredError, 0);
		assertEquals("连接设备超时", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		await(screen, "");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void rewindAndForwardMove10sClampedAndWaitWhileBuffering() throws Exception {
		PlaybackActivity screen = open();
		// From 3 s, rewinding 10 s clamps to 0.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		screen.findViewById(R.id.btn_rew).performClick();
		assertEquals("00:00:00/00:01:00", time(screen));
		SeekBar bar = screen.findViewById(R.id.play_progressbar);
		// A seek to 55 s; forward 10 s clamps to the 60 s end.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 55000, true);
		screen.findViewById(R.id.btn_ff).performClick();
		assertEquals("00:01:00/00:01:00", time(screen));

		// While buffering at 40, rewind is refused with a toast and the time stays put; leaving
		// with btn_bck is refused with another toast and the screen stays.
		event(EventHandler.MediaPlayerBuffering, 40);
		screen.findViewById(R.id.btn_rew).performClick();
		assertEquals("数据缓冲中，请稍候操作", ShadowToast.getTextOfLatestToast());
		assertEquals("00:01:00/00:01:00", time(screen));
		screen.findViewById(R.id.btn_bck).performClick();
		await(screen, "数据缓冲中，请稍候退出");
		assertEquals("数据缓冲中，请稍候退出", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void leavingWhileMutedAndBufferingRestoresTheVolumeAndCloses() throws Exception {
		PlaybackActivity screen = open();
		AudioManager audio = screen.getSystemService(AudioManager.class);
		// 7 is the level leaving must restore.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		screen.findViewById(R.id.btn_volume).performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Leaving muted and mid-buffer: stopping must put the volume back to 7 and finish the
		// screen.
		event(EventHandler.MediaPlayerBuffering, 40);
		screen.onPause();
		screen.onStop();
		await(screen, "");
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(screen.isFinishing());
	}

	/** The traffic-sampling threads this test's screen started that still run. */
	private static long sampling(Set<Thread> before) throws Exception {
		// The 1.5 s sleep lets ended threads leave the live set; then new threads whose class name
		// starts with PlaybackActivity's, its nested and anonymous classes, are counted.
		Thread.sleep(1500); // each wakes once a second
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getName().startsWith(PlaybackActivity.class.getName())).count();
	}

	@Test
	public void oneThreadSamplesTheTrafficAndEndsWithTheScreen() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		PlaybackActivity screen = open();
		for (int i = 0; i < 4; i++) { // double taps into full screen and out again
			screen.findViewById(R.id.playSurface).performClick();
		}
		// One thread despite entering and leaving full screen twice.
		assertEquals(1, sampling(before));
		screen.findViewById(R.id.btn_bck).performClick();
		await(screen, "");
		assertTrue(screen.isFinishing());
		// btn_bck must end that thread with the screen.
		assertEquals(0, sampling(before));
	}
}
