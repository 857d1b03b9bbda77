/*
 * Drives the live-view and local-playback screen through Robolectric and checks what it plays,
 * records, uploads, lists and reports. Before each test a CloudServer, a Stund and a loopback
 * HttpServer start, and WsUtil.serviceURL is pointed at that server, which records every SOAP body
 * in calls and then forwards it to the previous URL. The screen's web-service traffic therefore
 * passes through calls, and directions() and the voiceControl waits read it there. open() builds
 * the screen from the page's extras and emits a surface change so playback can begin. The other
 * helpers read log lines, views and dialogs, or poll the main looper while background threads
 * post.
 */
package com.ralviria.pinganyun.standard;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralviria.mobile.util.WsUtil;
import com.ralviria.pinganyun.DbUtil;
import com.ralviria.pinganyun.MainActivity;
import com.ralviria.pinganyunn.R;
import com.sun.net.httpserver.HttpServer;
import com.zendetro.stun.Stund;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.LibVLC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	/**
	 * The quality test expects the screen to reopen these with hd in place of the trailing sd, and
	 * the relay one only after the direct one fails.
	 */
	private static final String DIRECT = "rtsp://127.0.0.1:10554/HX0001/sd", RELAY = "rtsp://127.0.0.1:10555/relay/HX0001/sd";

	/**
	 * A fresh one per test; its PORT accepts RTSP connections and its voices map holds uploaded
	 * wave files keyed by file name.
	 */
	private CloudServer cloud;
	private Stund stund;
	/**
	 * Bound in start() to a system-chosen loopback port, whose URL replaces WsUtil.serviceURL for
	 * the test.
	 */
	private HttpServer ws;
	/** The SOAP requests sent (relayed to the stand-in). */
	private final List<String> calls = new CopyOnWriteArrayList<String>();

	/** Old screens must not hear this test's events. */
	private static void forget() throws Exception {
		((List<?>) ReflectionHelpers.getField(EventHandler.getInstance(), "handlers")).clear();
		// The LibVLC singleton is destroyed too, so a player left by an earlier screen does not
		// carry into the next test.
		LibVLC.getInstance().destroy();
	}

	@Before
	public void start() throws Exception {
		// Runs before the servers start, so nothing a previous test's screen registered hears this
		// one.
		forget();
		cloud = CloudServer.start();
		stund = new Stund();
		// The real service URL is captured before it is overwritten, so the handler can still
		// forward to it.
		String service = WsUtil.serviceURL;
		// Port 0 lets the system pick a free port, read back from getAddress() when the new URL is
		// built.
		ws = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ws.createContext("/", ex -> {
			// The body is read whole, kept as UTF-8 text for the later searches, and forwarded
			// unchanged.
			byte[] body = ex.getRequestBody().readAllBytes();
			calls.add(new String(body, "UTF-8"));
			// Each exchange opens a new connection; setDoOutput(true) makes HttpURLConnection send
			// the body as a POST.
			HttpURLConnection c = (HttpURLConnection) new URL(service).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body);
			byte[] answer = c.getInputStream().readAllBytes();
			// The answer is returned with status 200 and its exact length, so the screen reads a
			// fixed-length body.
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		ws.start();
		// From here on the screen reaches the service only through this recording server.
		WsUtil.serviceURL = "http://127.0.0.1:" + ws.getAddress().getPort() + "/";
	}

	@After
	public void stop() throws Exception {
		// Reverse of start(): handlers are cleared first so no late event reaches a closed screen,
		// then the servers stop.
		forget();
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		ws.stop(0);
		stund.close();
		cloud.stop();
	}

	/** HX0001's live view as the page opens it, some extras replaced. */
	private static ActivityController<PlayActivity> open(String... extras) {
		// Key and value pairs in order; extras are put after these, and putExtra replaces an
		// existing key, so open("voicePlayFlag", "0") turns voicePlayFlag from 1 to 0.
		String[] page = { "playType", "0", "videoTitle", "cam", "did", "HX0001", "account", "13800000001", "loginSession", "S-2002", "channelNo", "1",
				"cloudsControlFlag", "Y", "voicePlayFlag", "1", "derictPlayUrl", DIRECT, "relayPlayUrl", RELAY, "stunIp", "127.0.0.1",
				"voiceBaseUrl", "http://127.0.0.1:18080/" };
		Intent intent = new Intent();
		for (String[] set : new String[][] { page, extras }) {
			// Steps by two to read each pair, so an odd-length array would throw
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < set.length; i += 2) {
				intent.putExtra(set[i], set[i + 1]);
			}
		}
		// setup() runs create, start, postCreate, resume and visible in turn.
		ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
		// Playback needs a surface: emitting a 640x360 change tells the screen's holder callback
		// that it is ready.
		shadowOf((SurfaceView) controller.get().findViewById(R.id.playSurface)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 360);
		// Runs whatever the screen posted to the main looper in response.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * Message of the newest LibVLC log entry, of the form readMedia url public ip:port direct or
	 * relay; throws if nothing was logged.
	 */
	private static String lastRead() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LibVLC");
		return logs.get(logs.size() - 1).msg;
	}

	/** Waits up to 3 s for what threads post. */
	private static void await(BooleanSupplier done) throws Exception {
		// 150 rounds of 20 ms bound the wait to about 3 s, and each round runs the main looper so
		// messages posted by threads are delivered. A timeout returns quietly, so callers assert
		// afterwards.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	private static String text(PlayActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void click(PlayActivity screen, int... ids) {
		for (int id : ids) {
			// performClick runs each listener at once, in the order the ids are given.
			screen.findViewById(id).performClick();
		}
	}

	private static String dialog() {
		// Text of the newest dialog's message; throws if no dialog has been shown.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void liveViewPlaysTheLocalUrlSnapsRecordsAndReportsItsTrafficOnce() throws Exception {
		// MainActivity is built first so the traffic report has main.appView to reach.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Baseline of 1000 received bytes, from which the screen measures its traffic.
		ShadowTrafficStats.setTotalRxBytes(1000);
		String local = "rtsp://127.0.0.1:" + CloudServer.PORT + "/HX0001"; // a port that accepts
		// Size and a frame for the local stream, so snapshots and recordings have a picture to
		// capture.
		ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
		ShadowMediaMetadataRetriever.addFrame(local, 0, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
		// localPlayUrl is tried first and is played because its port accepts; voicePlayFlag 0
		// hides the talk button.
		ActivityController<PlayActivity> controller = open("localPlayUrl", local, "voicePlayFlag", "0");
		PlayActivity screen = controller.get();
		assertEquals(View.GONE, screen.findViewById(R.id.speak).getVisibility());
		assertTrue(lastRead().matches("readMedia " + local + " public 127\\.0\\.0\\.1:\\d+ direct"));

		// In the default snapshot mode btn_record acts as the shutter and stores one type-0 row.
		click(screen, R.id.btn_record);
		assertEquals(1, DbUtil.query("0", "HX0001").length());
		// btn_photo switches to video mode and btn_record starts recording; a second btn_photo
		// while recording is refused with the toast.
		click(screen, R.id.btn_photo, R.id.btn_record, R.id.btn_photo);
		assertEquals("正在录制中，不可切换为抓屏模式", ShadowToast.getTextOfLatestToast());
		// Pressing btn_record again ends the recording, stored as one type-1 row once the looper
		// runs.
		click(screen, R.id.btn_record);
		ShadowLooper.idleMainLooper();
		assertEquals(1, DbUtil.query("1", "HX0001").length());

		// Each pair is a total byte count and its label, the traffic being total minus the 1000
		// baseline: 1512-1000 = 512 B; 1573864-1000 = 1572864 = 1.50 MB; 4000-1000 = 3000 B =
		// 3000/1024 = 2.93 KB.
		for (String[] c : new String[][] { { "1512", "流量：512.0B" }, { "1573864", "流量：1.50MB" }, { "4000", "流量：2.93KB" } }) {
			ShadowTrafficStats.setTotalRxBytes(Integer.parseInt(c[0])); // sampled once a second
			await(() -> text(screen, R.id.data_flow_tv).equals(c[1]));
			assertEquals(c[1], text(screen, R.id.data_flow_tv));
		}
		// Two back presses leave the screen; await lets the threads' finish messages through.
		back(screen);
		await(screen::isFinishing);
		// Pause and stop trigger the traffic report; the sleep and idle let the posting thread
		// deliver it.
		controller.pause().stop();
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		// The total of exactly 3000 bytes, in both the web view call and today's mobile row, shows
		// the traffic was counted once and not doubled.
		assertTrue(shadowOf(main.appView).getLastEvaluatedJavascript().matches("updateDataflow\\('HX0001',\\d+,3000\\.0\\)"));
		assertEquals(3000.0, DbUtil.queryDataFlowToday(ConnectivityManager.TYPE_MOBILE).get("dataflow"));
	}

	@Test
	public void homeKeepsTheLiveViewAndLeavingWritesOneRowWithTheAfternoonHour() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Current UTC hour: epoch milliseconds over 3600000 ms per hour, modulo 24.
		int utc = (int) (System.currentTimeMillis() / 3600000 % 24);
		// Offset that makes local time 15:xx, kept in -12..+11 hours; for utc 3, (15-3+36)%24-12 =
		// -12 and 3-12 wraps to 15; for utc 20, (15-20+36)%24-12 = -5 and 20-5 = 15.
		TimeZone.setDefault(new SimpleTimeZone(((15 - utc + 36) % 24 - 12) * 3600000, "PM")); // now 15:xx
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			ActivityController<PlayActivity> controller = open();
			PlayActivity screen = controller.get();
			// Pausing and stopping, as pressing home does, must leave the screen and player
			// running.
			controller.pause().stop();
			Thread.sleep(300);
			ShadowLooper.idleMainLooper();
			assertFalse(screen.isFinishing());
			// Coming back resumes the same player.
			controller.start().resume();
			assertTrue(LibVLC.getInstance().isPlaying());
			back(screen);
			await(screen::isFinishing);
			// destroy ends the lifecycle; the sleep gives the row time to be written.
			controller.pause().stop().destroy();
			Thread.sleep(300);
			// Reads every traffic row's creation time straight from the app's database file under
			// external storage.
			Cursor rows = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory() + "/189eys/pinganyun.db", null, 0).rawQuery("select createdtime from data_flow", null);
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			// Characters 11 and 12 hold the hour; with the clock at 15:xx they must read at least
			// 12, which a 12-hour clock showing 03 would not.
			assertTrue(rows.getString(0), Integer.parseInt(rows.getString(0).substring(11, 13)) >= 12);
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void fullScreenKeepsOneTickThreadAndLeavingWithoutNetworkEndsIt() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Size only, so the direct stream can be shown full screen.
		ShadowMediaMetadataRetriever.addMetadata(DIRECT, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(DIRECT, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
		PlayActivity screen = open().get();
		// Five clicks on the surface, noted as in and out of full screen; however often it is
		// entered, one tick thread for this screen must remain.
		click(screen, R.id.playSurface, R.id.playSurface, R.id.playSurface, R.id.playSurface, R.id.playSurface); // in and out of full screen
		await(() -> ticking(screen) == 1);
		assertEquals(1, ticking(screen));
		// With no active network, leaving must still end the tick thread.
		shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		back(screen);
		await(() -> ticking(screen) == 0);
		assertTrue(screen.isFinishing());
		assertEquals(0, ticking(screen));
	}

	/**
	 * Counts live threads whose class is nested in PlayActivity and whose outer instance, the
	 * this$0 field, is this screen, so threads of other screens are not counted.
	 */
	private static long ticking(PlayActivity screen) {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getEnclosingClass() == PlayActivity.class && ReflectionHelpers.getField(t, "this$0") == screen).count();
	}

	/**
	 * The same key-down event is sent twice; the tests expect the screen to finish after the
	 * second.
	 */
	private static void back(PlayActivity screen) {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
	}

	@Test
	public void talkDuringAVideoRecordingKeepsItWritesTheLastBufferAndListsOnTheUiThread() throws Exception {
		AtomicInteger reads = new AtomicInteger();
		// Each read blocks 100 ms and reports a full buffer, so reads counts captured buffers; the
		// byte contents are left as passed in.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				LockSupport.parkNanos(100000000); // a buffer fills in 100 ms
				reads.incrementAndGet();
				return size;
			}
		});
		// An older voice row, so the list must show two entries after the new upload.
		DbUtil.insertVoice("HX0001", 1, "old.wav", "/old.wav", 0, "2020-01-01-10-00-00");
		PlayActivity screen = open().get();
		// Switches to video mode, starts recording, then opens the talk panel while the recording
		// runs.
		click(screen, R.id.btn_photo, R.id.btn_record, R.id.speak);
		View talk = screen.findViewById(R.id.btnSpeaking);
		// Holding btnSpeaking starts capture; it is released after at least two reads, in the
		// middle of the next buffer.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		await(() -> reads.get() >= 2);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)); // mid-buffer
		// The recording must survive the talk, so switching modes is still refused.
		click(screen, R.id.btn_photo);
		assertEquals("正在录制中，不可切换为抓屏模式", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.btn_record);
		// Polls calls without idling the looper, so the upload's UI message stays queued until
		// after the layout pass.
		for (int i = 0; i < 150 && !calls.toString().contains("voiceControl"); i++) {
			Thread.sleep(20); // the upload; the UI thread runs nothing meanwhile
		}
		ListView list = screen.findViewById(R.id.vioce_list_ly);
		// The list is laid out before its adapter change arrives, and the count must still reach
		// 2.
		list.layout(0, 0, 123, 45); // a layout pass before the handler runs
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getCount());
		// A 44-byte header plus one byte per 16-bit sample, so half the captured PCM bytes; reads
		// includes the buffer in progress at release, which must be written too.
		assertEquals(44 + reads.get() * AudioRecord.getMinBufferSize(8000, 2, 2) / 2, cloud.voices.values().iterator().next().length);
	}

	@Test
	public void holdToTalkUploadsAMuLawWaveListsItAndPlaysItBack() throws Exception {
		AtomicInteger buffers = new AtomicInteger(3); // 3 buffers, then nothing
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				// After three filled buffers each read waits 1 ms and returns
				// ERROR_INVALID_OPERATION, ending input without blocking.
				if (buffers.getAndDecrement() <= 0) {
					LockSupport.parkNanos(1000000);
					return AudioRecord.ERROR_INVALID_OPERATION;
				}
				// Fills each buffer with the little-endian sample pattern 0, 1000, -1000, 32767,
				// repeated.
				ByteBuffer pcm = ByteBuffer.wrap(b, offset, size).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < size / 2; i++) {
					pcm.putShort(new short[] { 0, 1000, -1000, 32767 }[i % 4]);
				}
				return size;
			}
		});
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every byte the screen plays through AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		PlayActivity screen = open().get();
		click(screen, R.id.speak);
		View talk = screen.findViewById(R.id.btnSpeaking);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// buffers drops below 0 once the first empty read runs, so all three filled buffers have
		// been captured.
		await(() -> buffers.get() < 0);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		await(() -> calls.toString().contains("voiceControl"));

		// n bytes of μ-law data: three minimum-size buffers at 8000 Hz, one byte per 16-bit
		// sample.
		int n = 3 * AudioRecord.getMinBufferSize(8000, 2, 2) / 2;
		ByteBuffer wave = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// Expected header: RIFF size 36+n, a 16-byte fmt chunk with format 7 (μ-law), one channel,
		// 8000 Hz, 8000 bytes per second, block align 1 and 8 bits, then a data chunk of n bytes.
		wave.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 7).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		// The expected μ-law byte for each of the four samples, in the same repeating order.
		for (int i = 0; i < n; i++) {
			wave.put(new byte[] { (byte) 0xff, (byte) 0xce, 0x4e, (byte) 0x80 }[i % 4]);
		}
		// The upload's id is the stored file name without .wav.
		String id = DbUtil.queryVoice("HX0001").get(0).get("filename").replace(".wav", "");
		assertArrayEquals(wave.array(), cloud.voices.get(id + ".wav"));
		// The first SOAP call names the file, its URL under voiceBaseUrl plus
		// tykdFtpServer/voice/, and its data length n.
		assertTrue(calls.get(0).contains("<FileID>" + id + "</FileID><FileURL>http://127.0.0.1:18080/tykdFtpServer/voice/" + id + ".wav</FileURL><FileLength>" + n + "<"));

		ListView list = screen.findViewById(R.id.vioce_list_ly);
		assertEquals(1, list.getCount());
		// Tapping the first row plays the saved wave back.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Waits for more than 2*(44+n) bytes of playback before the decoded samples are searched.
		await(() -> played.size() > 2 * (44 + n));
		// the μ-law decoded to 16-bit PCM: 0, 988, -988, 32124
		assertTrue(Arrays.toString(played.toByteArray()).contains("0, 0, -36, 3, 36, -4, 124, 125"));
	}

	@Test
	public void localPlaybackFollowsSeeksPausesMutesAndEnds() throws Exception {
		String path = "/sdcard/189eys/video/cam-1";
		ShadowMediaMetadataRetriever.addMetadata("file://" + path, MediaMetadataRetriever.METADATA_KEY_DURATION, "25000");
		// playType 1 plays a local file; the relay URL is empty.
		PlayActivity screen = open("playType", "1", "derictPlayUrl", path, "relayPlayUrl", "").get();
		AudioManager audio = screen.getSystemService(AudioManager.class);
		// Volume 5 is the level unmuting must restore.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		SeekBar bar = screen.findViewById(R.id.play_progressbar);
		// Progress counts milliseconds, so three seconds of looper time gives 3000 and 00:00:03 of
		// 00:00:25.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(3000, bar.getProgress());
		assertEquals("00:00:03/00:00:25", text(screen, R.id.progress_tv));

		// Rewinding from 3 s stops at 0, and repeated fast-forwards stop at the 25 s end.
		click(screen, R.id.btn_rew);
		assertEquals("00:00:00/00:00:25", text(screen, R.id.progress_tv));
		click(screen, R.id.btn_ff, R.id.btn_ff, R.id.btn_ff);
		assertEquals("00:00:25/00:00:25", text(screen, R.id.progress_tv));
		// A user seek to 20000 ms; 2 s while paused must not advance, and 1 s of play after
		// resuming gives 21 s.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
		click(screen, R.id.btn_pause);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		click(screen, R.id.btn_pause);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("00:00:21/00:00:25", text(screen, R.id.progress_tv));

		// btn_volume1 toggles mute: down to 0, then back to the saved 5.
		click(screen, R.id.btn_volume1);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(screen, R.id.btn_volume1);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Four more seconds from 21 s reach the 25 s end, which shows the end dialog and closes
		// the screen.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals("本地录像播放完毕", dialog());
		await(screen::isFinishing);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void urlsFallLocalDirectRelayThenCloseAndQualityReopens() throws Exception {
		PlayActivity screen = open("localPlayUrl", "rtsp://127.0.0.2:" + CloudServer.PORT + "/HX0001", "cloudsControlFlag", "N").get();
		assertTrue(lastRead().matches("readMedia " + DIRECT + " public 127\\.0\\.0\\.1:\\d+ direct"));
		assertEquals(View.GONE, screen.findViewById(R.id.btn_up).getVisibility());
		// The quality button reopens the stream with hd in place of sd.
		click(screen, R.id.btn_quality);
		ShadowLooper.idleMainLooper();
		assertTrue(lastRead().startsWith("readMedia rtsp://127.0.0.1:10554/HX0001/hd "));
		// An error moves to the relay URL, keeping hd, in relay mode.
		EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError, null);
		ShadowLooper.idleMainLooper();
		assertTrue(lastRead().matches("readMedia rtsp://127.0.0.1:10555/relay/HX0001/hd .* relay"));
		// An error on the relay shows the timeout dialog and finishes the screen.
		EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError, null);
		ShadowLooper.idleMainLooper();
		assertEquals("连接设备超时", dialog());
		await(screen::isFinishing);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void swipesSendTheirDirectionThenAStop() throws Exception {
		// HX0002 is opened as a device without PTZ control.
		PlayActivity screen = open().get(), noPtz = open("did", "HX0002").get();
		// left, right, up, down, a diagonal (horizontal wins), too short, too soon after the last
		int[][] swipes = { { 300, 100, 100, 120 }, { 100, 100, 300, 120 }, { 100, 300, 120, 100 }, { 100, 100, 120, 300 }, { 100, 100, 200, 200 },
				{ 100, 100, 140, 140 }, { 300, 100, 100, 100 } };
		for (int i = 0; i < swipes.length; i++) {
			// The first six swipes reset lastFlingTime so the time throttle does not apply; the
			// seventh keeps the sixth's time and must be dropped.
			screen.lastFlingTime = i < 6 ? 0 : screen.lastFlingTime;
			// Each swipe is a start point with action 0 and an end point with action 1.
			screen.onFling(MotionEvent.obtain(0, 0, 0, swipes[i][0], swipes[i][1], 0), MotionEvent.obtain(0, 0, 1, swipes[i][2], swipes[i][3], 0), 0, 0);
		}
		click(noPtz, R.id.btn_left);
		// Codes in send order: 3 left, 4 right, 1 up, 2 down, the diagonal as 4, then 3 from the
		// other screen's btn_left; the short and throttled swipes send nothing.
		assertEquals("341243", directions());
		// Each of the six directions is followed later by a stop code 0.
		await(() -> directions().length() == 12);
		assertEquals("341243000000", directions());
		// The unsupported toast comes after the HX0002 request returns, so the looper is given
		// time.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertEquals("该设备不支持云台控制", ShadowToast.getTextOfLatestToast());
	}

	private String directions() {
		// Joins every single-digit PtzDirection value in the recorded bodies, in send order.
		return Pattern.compile("<PtzDirection>(\\d)<").matcher(calls.toString()).results().map(r -> r.group(1)).collect(Collectors.joining());
	}

	@Test
	public void millisToStringGivesHoursMinutesSeconds() {
		// 3725000 ms = 1 h 2 min 5 s; 360000000 ms = 100 h, so the hours field grows past two
		// digits.
		assertEquals("01:02:05", PlayActivity.millisToString(3725000));
		assertEquals("100:00:00", PlayActivity.millisToString(360000000));
	}
}
