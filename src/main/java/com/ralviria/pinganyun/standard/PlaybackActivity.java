/*
 * Plays a recorded video from a URL through LibVLC on a SurfaceView, with pause, 10-second seek,
 * snapshot, mute and double-tap full screen. onCreate reads the Intent extras, builds the views
 * and starts a STUN lookup thread. onStart waits for that thread to end, then opens the direct
 * URL, or the relay URL when the direct one is unusable. Player events from LibVLC reach
 * VideoEventHandler, which posts numbered messages to `handler` on the main thread; these update
 * the progress bar and dialogs and trigger the relay fallback. stop() tears the player down on a
 * worker thread, writes the device-wide traffic total into a data_flow row, and finishes the
 * activity through message 84.
 */
package com.ralviria.pinganyun.standard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.mobile.util.ScreenAdpter;
import com.ralviria.pinganyun.ClientApplication;
import com.ralviria.pinganyun.DbUtil;
import com.ralviria.pinganyun.MainActivity;
import com.ralviria.pinganyunn.R;
import com.zendetro.stun.DiscoveryInfo;
import com.zendetro.stun.StunClient;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.Util;
import org.videolan.vlc.WeakHandler;

@SuppressWarnings("deprecation")
public class PlaybackActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, IVideoPlayer {

	private static final String TAG = PlaybackActivity.class.getCanonicalName();
	/**
	 * sdf builds snapshot file names and has no colons in its pattern; sdf2 formats the
	 * createdtime value of the data_flow row written in stop().
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Device-wide received plus sent byte total at construction; message 81 subtracts it, so
	 * totalDataflow counts bytes moved by the whole device since then, not only by this player.
	 */
	private long initDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
	private long lastDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
	private long totalDataflow;
	/**
	 * 0 while the direct URL is in use or nothing has been opened, 1 once the relay URL has been
	 * opened; loadMedia reads it to choose between switching to the relay and closing.
	 */
	private Integer playUrlType = 0;

	private RelativeLayout videoRl; // 视频显示区域

	private RelativeLayout bigTitleRl;
	private TextView bigTitleTv; // 顶部Title
	private RelativeLayout bckRl;
	private ImageButton btnBck; // 返回，退出按钮

	private RelativeLayout bottomRl;
	private ImageButton btnPhoto; // 抓拍照片
	private ImageButton btnPause; // 暂停、播放切换
	private ImageButton btnRew; // 回退键
	private ImageButton btnFf; // 快进键
	private ImageButton btnVolume; // 静音、开声切换

	private RelativeLayout progressRl; // 进度条区域
	private SeekBar progressBar;
	private TextView progressTv;

	private SurfaceView playSurface;

	private long exitTime = 0;

	private boolean mIsClosing = false;
	/**
	 * Null until the first toggle; playForFullScreen treats null like false, so the first double
	 * tap always enters full screen.
	 */
	private Boolean isFullScreen = null;
	/**
	 * Set by player events; the video-output event only hides the dialog and counts playTime while
	 * this is true.
	 */
	private boolean mIsPlaying = true;
	private boolean isPause = false;
	private boolean isMute = false;
	/**
	 * Music stream volume captured at creation and again just before muting; unmuting and onStop
	 * restore it.
	 */
	private int mVolume;

	/**
	 * Playback position in ms, saved when pausing (button or onPause) and passed to setTime before
	 * play resumes.
	 */
	private int timeShift = 0;
	/**
	 * Counts end-reached events so that message 89, which closes the screen, is posted only for
	 * the first one.
	 */
	private int endTimes = 0;
	/**
	 * Counts video-output events while playing; only the first posts 87, which sets the seek bar
	 * maximum once.
	 */
	private int playTime = 0;
	/**
	 * Latest buffering percent reported by LibVLC. isBuffering is true while it is in [0, 100);
	 * while true, seeking, fast-forward, rewind and stop() are refused.
	 */
	private float buffering = 0;
	private boolean isBuffering = false;
	/**
	 * Selects a SURFACE_* case in changeSurfaceSize; it is only assigned here, so the best-fit
	 * case is the one taken.
	 */
	private int mCurrentSize = 0;

	private ProgressDialog mProgressDialog;

	/**
	 * Main-thread handler. Worker threads and VideoEventHandler touch the UI only by posting the
	 * message codes handled below.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent once on the first video frame. It sets the bar maximum to the media length in
			// ms, so bar progress and LibVLC setTime share one unit.
			case 87:
				if (mLibVLC != null && mLibVLC.isPlaying()) {
					int len = (int) mLibVLC.getLength();
					progressBar.setMax(len);
					progressBar.setProgress(0);
					showVideoTime(0, len);
				}
				break;
			// End of the recording. isBuffering is cleared so that stop() is not refused; stop()
			// then runs after 3 s on a worker thread, leaving the dialog visible meanwhile.
			case 89:
				showProgressDialog("历史录像播放完毕");
				isBuffering = false;

				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(3000);
							PlaybackActivity.this.stop();
						} catch (Exception e) {
						}
					}
				}.start();
				break;
			// Each position change moves the bar and the time label to the current ms and clears
			// isBuffering, since playback is advancing.
			case 88:
				isBuffering = false;
				if (mLibVLC != null && mLibVLC.isPlaying()) {
					try {
						int time = (int) mLibVLC.getTime();
						int len = (int) mLibVLC.getLength();
						progressBar.setProgress(time);
						showVideoTime(time, len);
					} catch (Exception e) {
					}
				}
				break;
			// Traffic tick from the thread started in initComponents.
			case 81:
				long curDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
				totalDataflow = curDataflow - initDataflow;
				lastDataflow = curDataflow;
				break;

			// Sent by stop() before teardown; it replaces any open dialog with the closing
			// message.
			case 83:
				hideProgressDialog();
				showProgressDialog(getString(R.string.closing));
				break;
			case 118:
				changeSurfaceSize();
				// falls through
			case 84:
				hideProgressDialog();
				finish();
				break;
			// Player error; loadMedia decides between the relay URL and closing.
			case 119:
				loadMedia();
				break;
			// The float is concatenated as is; for example, buffering 42.5 shows "数据缓冲中，42.5%".
			case 130:// MediaPlayerBuffering
				showProgressDialog("数据缓冲中，" + buffering + "%");
				break;
			case 131:
				hideProgressDialog();
				break;
			// Sent when stop() is refused because isBuffering is set.
			case 132:
				Toast.makeText(PlaybackActivity.this, "数据缓冲中，请稍候退出", Toast.LENGTH_SHORT).show();
				break;
			// filePath was set by the snapshot branch of onClick just before this message was
			// posted.
			case 100:
				Toast.makeText(PlaybackActivity.this, "图片保存在" + filePath, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	private LibVLC mLibVLC;
	private SurfaceHolder mSurfaceHolder;
	// size of the video
	private int mVideoHeight;
	private int mVideoWidth;
	private int mVideoVisibleHeight;
	private int mVideoVisibleWidth;
	private int mSarNum;
	private int mSarDen;

	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;

	private String publicIpAddress = null;
	private Integer publicPort = null;
	/**
	 * Receives only 118 from setSurfaceSize, so changeSurfaceSize runs on the thread that created
	 * this handler.
	 */
	private final Handler mHandler = new VideoPlayerHandler(this);
	private final VideoEventHandler mEventHandler = new VideoEventHandler(this);
	private String terminalFactory;
	private String stunIp;
	private Integer stunPort;
	private String subStunIp;
	private Integer subStunPort;
	private Thread stunThread;
	private volatile Thread trafficThread;

	/**
	 * Static and bound to the activity only through WeakHandler; messages are dropped once
	 * getOwner returns null.
	 */
	private static class VideoPlayerHandler extends WeakHandler<PlaybackActivity> {
		public VideoPlayerHandler(PlaybackActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PlaybackActivity activity = getOwner();
			if (activity == null) // WeakReference could be GC'ed early
				return;

			switch (msg.what) {
			case 118:
				activity.changeSurfaceSize();
				break;
			}
		}
	};

	/**
	 * Registered with the EventHandler singleton in onStart and removed in stop(). It reads the
	 * event code from bundle key "event" and any payload from "data". Being an inner class, it
	 * reads and writes the activity's fields directly.
	 */
	private class VideoEventHandler extends WeakHandler<PlaybackActivity> {
		public VideoEventHandler(PlaybackActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PlaybackActivity activity = getOwner();
			if (activity == null) {
				return;
			}

			int event = msg.getData().getInt("event");
			switch (event) {
			case EventHandler.MediaPlayerPlaying:
				Log.e(TAG, "MediaPlayerPlaying");
				mIsPlaying = true;
				break;
			case EventHandler.MediaPlayerPaused:
				Log.i(TAG, "MediaPlayerPaused");
				mIsPlaying = false;
				break;
			case EventHandler.MediaPlayerStopped:
				Log.i(TAG, "MediaPlayerStopped");
				mIsPlaying = false;
				break;
			case EventHandler.MediaPlayerEndReached:
				Log.i(TAG, "MediaPlayerEndReached");
				mIsPlaying = false;
				endTimes++;
				// A second end-reached event (for example after a seek back and another end) does
				// not post 89 again.
				if (endTimes == 1) {
					handler.sendEmptyMessage(89);
				}
				break;
			case EventHandler.MediaPlayerEncounteredError:
				// 播放出错，尝试切换播放地址
				mIsPlaying = false;
				handler.sendEmptyMessage(119);
				break;
			case EventHandler.MediaPlayerPositionChanged:
				handler.sendEmptyMessage(88);
				break;
			case EventHandler.MediaPlayerVout:
				// Output events that arrive while paused or stopped neither hide the dialog nor
				// count toward playTime.
				if (mIsPlaying) {
					hideProgressDialog();
					playTime++;
					if (playTime == 1) {
						handler.sendEmptyMessage(87);
					}
				}
				Log.e(TAG, "MediaPlayerVout");
				break;
			case EventHandler.MediaPlayerRecordFinished:
				// Shares filePath with the snapshot branch, so a later message 100 would show this
				// path until the next snapshot overwrites it.
				filePath = msg.getData().getString("data");
				Toast.makeText(getApplicationContext(), "录像完毕，视频文件保存在" + filePath, Toast.LENGTH_SHORT).show();
				break;
			case EventHandler.MediaPlayerBuffering:
				buffering = msg.getData().getFloat("data");
				Log.e(TAG, "MediaPlayerBuffering " + buffering);
				// For example, 37.0 shows the buffering dialog and sets isBuffering; 100.0 or a
				// negative value hides it and clears the flag.
				if (buffering >= 0 && buffering < 100) {
					handler.sendEmptyMessage(130);
					isBuffering = true;
				} else {
					handler.sendEmptyMessage(131);
					isBuffering = false;
				}
				break;
			default:
				Log.e(TAG, String.format("Event not handled (0x%x)", msg.getData().getInt("event")));
				break;
			}

			super.handleMessage(msg);
		}
	};
	String fileName = null;
	String filePath = null;
	/**
	 * Only drags by the user act; programmatic setProgress calls from messages 87 and 88 pass
	 * fromUser false and are ignored, so they do not trigger a seek.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Bar progress is in ms because message 87 set the maximum to getLength(), so progress
			// goes straight to setTime.
			if (fromUser && !isBuffering && mLibVLC != null) {
				mLibVLC.setTime(progress);
				showVideoTime(progress, (int) mLibVLC.getLength());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getValue must run before initComponents, which writes mVideoTitle into the title view;
		// getVolume saves the starting volume for onStop.
		super.onCreate(savedInstanceState);

		showProgressDialog(null);

		setContentView(R.layout.playback);
		getValue();
		getVolume();
		initComponents();

		mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
		// Starts the 200 ms tap-reset loop; onDestroy removes it.
		handler.post(clickResetRunnable);

		PixelFormat info = new PixelFormat();
		PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
		// Stores enable_iomx = true in the default shared preferences before onStart obtains the
		// LibVLC instance.
		enableIOMX(true);

		// Terminal factory KY skips STUN, leaving publicIpAddress and publicPort null for
		// readMedia. Otherwise the primary server is tried first. The secondary is used when the
		// primary throws or returns a blank public address. If both fail, the values keep the
		// primary's result (possibly blank) or stay null. This runs on a thread of its own, and
		// onStart opens media with them once it has ended.
		stunThread = new Thread() {
			@Override
			public void run() {
				// A null terminalFactory does not equal "KY", so STUN still runs.
				if (!"KY".equals(terminalFactory)) {
					try {
						StunClient stun = new StunClient(stunIp, stunPort);
						DiscoveryInfo di = stun.binding(null);
						publicIpAddress = di.getPublicIpAddress();
						publicPort = di.getPublicPort();
						System.out.println(di.getLocalIpAddress() + " : " + di.getLocalPort() + "    "
								+ di.getPublicIpAddress() + " : " + di.getPublicPort());

						// If getPublicIpAddress returns null, trim throws and the outer catch
						// tries the secondary server instead.
						if (di.getPublicIpAddress().trim().equals("")) {
							try {
								stun = new StunClient(subStunIp, subStunPort);
								di = stun.binding(null);
								publicIpAddress = di.getPublicIpAddress();
								publicPort = di.getPublicPort();
								System.out.println(di.getLocalIpAddress() + " : " + di.getLocalPort() + "    "
										+ di.getPublicIpAddress() + " : " + di.getPublicPort());
							} catch (Exception ex1) {
								ex1.printStackTrace();
							}
						}
					} catch (Exception ex) {
						try {
							StunClient stun = new StunClient(subStunIp, subStunPort);
							DiscoveryInfo di = stun.binding(null);

							publicIpAddress = di.getPublicIpAddress();
							publicPort = di.getPublicPort();
							System.out.println(di.getLocalIpAddress() + " : " + di.getLocalPort() + "    "
									+ di.getPublicIpAddress() + " : " + di.getPublicPort());
						} catch (Exception ex1) {
							ex1.printStackTrace();
						}
					}
				}
			}
		};
		stunThread.start();

	};

	/**
	 * Back needs two presses within 2000 ms: with exitTime 0, a press at t = 0 only shows a toast,
	 * one at t = 1500 calls stop(), and one at t = 2500 would show the toast again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次返回", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				if (!mIsClosing) {
					stop();
				}
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Called before the surface callbacks, so mLibVLC is set when surfaceChanged runs. Playback is
	 * opened on a worker that joins stunThread, so publicIpAddress and publicPort hold their final
	 * values when readMedia runs. If neither URL passes the checks, nothing is opened and the
	 * loading dialog stays up.
	 */
	protected void onStart() {
		super.onStart();
		playUrlType = 0;
		try {
			mLibVLC = Util.getLibVlcInstance();
		} catch (LibVlcException e) {
			Log.i(TAG, "LibVLC.getInstance() error:" + e.toString());
			e.printStackTrace();
			return;
		}
		EventHandler.getInstance().addHandler(mEventHandler);
		new Thread() {
			@Override
			public void run() {
				try {
					stunThread.join();
				} catch (InterruptedException e) {
				}
				if (mLibVLC != null) {
					try {
						if (directPlayUrl != null && !"".equals(directPlayUrl) && !directPlayUrl.contains("0.0.0.0")) {
							Log.d(TAG, "使用directPlayUrl播放视频==" + directPlayUrl);

							String pathUri = LibVLC.nativeToURI(directPlayUrl);

							mLibVLC.readMedia(pathUri, false, publicIpAddress, publicPort, true);
						} else if (relayPlayUrl != null && !"".equals(relayPlayUrl) && !relayPlayUrl.contains("0.0.0.0")) {
							Log.d(TAG, "使用relayPlayUrl播放视频==" + relayPlayUrl);

							String pathUri = LibVLC.nativeToURI(relayPlayUrl);

							mLibVLC.readMedia(pathUri, false, publicIpAddress, publicPort, false);
							playUrlType = 1;
						}
					} catch (Exception e) {
						Log.i(TAG, e.toString());
					}
				}
			}
		}.start();

	}

	/**
	 * Saves the position before pausing so that onResume can seek back to it.
	 */
	public void onPause() {
		super.onPause();
		if (mLibVLC != null) {
			try {
				timeShift = (int) mLibVLC.getTime();
				mLibVLC.pause();
				playSurface.setKeepScreenOn(false);
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
		}
	}

	/**
	 * Runs on every resume, including the first, where timeShift is still 0.
	 */
	protected void onResume() {
		super.onResume();
		if (mLibVLC != null) {
			try {
				mLibVLC.setTime(timeShift);
				progressBar.setProgress(timeShift);
				mLibVLC.play();
				playSurface.setKeepScreenOn(true);
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
		}
	}

	/**
	 * For example, 65000 and 3723000 display as "00:01:05/01:02:03".
	 */
	private void showVideoTime(int nowTime, int totalTime) {
		progressTv.setText(millisToString(nowTime) + "/" + millisToString(totalTime));
	}

	/**
	 * Returns early when the decor view has not been laid out or no video size has arrived yet.
	 * The surface buffer is then fixed to the decoded size, and the view is sized by ScreenAdpter
	 * from the video container's layout size and the decoded size.
	 */
	private void changeSurfaceSize() {
		// get screen size
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// getWindow().getDecorView() should be called after
		// setContentView() called
		int dw = getWindow().getDecorView().getWidth();
		int dh = getWindow().getDecorView().getHeight();
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// sanity check
		if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
			Log.e(TAG, "Invalid surface size");
			return;
		}

		// density is the sample aspect ratio, and videoAR holds the display aspect ratio.
		// Example: visible 1280 x 720 with SAR 1 gives 1280 / 720 = 1.78.
		double density = (double) mSarNum / (double) mSarDen;
		double videoWidth = mVideoVisibleWidth * density;
		double videoAR;

		if (density == 1.0) {
			videoWidth = mVideoVisibleWidth;
			videoAR = mVideoVisibleWidth / (double) mVideoVisibleHeight;
		} else {
			videoWidth = mVideoVisibleWidth * density;
			videoAR = videoWidth / (double) mVideoVisibleHeight;
		}

		// set display size
		int width = mVideoWidth;
		int height = mVideoHeight;

		switch (mCurrentSize) {
		case SURFACE_BEST_FIT:
			if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
				int d = dw;
				dw = dh;
				dh = d;
			}
			// For example, dw 1080 and dh 1920 give screenAR 0.5625; with videoAR 1.78 that is
			// less, so height = 1080 / 1.78 ≈ 606.
			double screenAR = (double) dw / (double) dh;
			if (screenAR < videoAR)
				height = (int) (dw / videoAR);
			else
				height = (int) (dh * videoAR);
			break;
		case SURFACE_FIT_HORIZONTAL:
			if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
				int d = dw;
				dw = dh;
				dh = d;
			}
			height = (int) (dw / videoAR);
			break;
		case SURFACE_FIT_VERTICAL:
			if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
				int d = dw;
				dw = dh;
				dh = d;
			}
			height = (int) (dh * videoAR);
			break;
		case SURFACE_FILL:
			break;
		case SURFACE_16_9:
			double ar = 16.0 / 9.0;
			if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
				int d = dw;
				dw = dh;
				dh = d;
			}

			if ((double) dw / dh < ar)
				height = (int) (dw / ar);
			else
				height = (int) (dh * ar);
			break;
		case SURFACE_4_3:
			double ar2 = 4.0 / 3.0;
			if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
				int d = dw;
				dw = dh;
				dh = d;
			}
			if ((double) dw / dh < ar2)
				height = (int) (dw / ar2);
			else
				height = (int) (dh * ar2);
			break;
		case SURFACE_ORIGINAL:
			height = mVideoVisibleHeight;
			width = (int) videoWidth;
			break;
		}

		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ScreenAdpter.Result result = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width,
				videoRl.getLayoutParams().height, mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams params1 = playSurface.getLayoutParams();
		params1.height = result.height;
		params1.width = result.width;
		playSurface.setLayoutParams(params1);
		playSurface.invalidate();
	}

	/**
	 * Leaving full screen restores the bars, requests portrait, reruns initComponents to recompute
	 * the container height, and resizes the surface through ScreenAdpter. Entering full screen
	 * hides the bars, requests landscape, and sizes both container and surface to the display
	 * metrics read right after the request.
	 */
	private void playForFullScreen() {
		if (isFullScreen != null && isFullScreen) {
			bckRl.setVisibility(View.VISIBLE);
			bigTitleRl.setVisibility(View.VISIBLE);
			progressRl.setVisibility(View.VISIBLE);
			isFullScreen = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			initComponents();

			ScreenAdpter.Result result = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width,
					videoRl.getLayoutParams().height, mVideoWidth, mVideoHeight);
			ViewGroup.LayoutParams params1 = playSurface.getLayoutParams();
			params1.height = result.height;
			params1.width = result.width;
			playSurface.setLayoutParams(params1);

		} else {
			bckRl.setVisibility(View.GONE);
			bigTitleRl.setVisibility(View.GONE);
			progressRl.setVisibility(View.GONE);

			isFullScreen = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ViewGroup.LayoutParams params1 = videoRl.getLayoutParams();
			params1.height = dm.heightPixels;
			params1.width = dm.widthPixels;
			videoRl.setLayoutParams(params1);

			ViewGroup.LayoutParams params = playSurface.getLayoutParams();
			params.height = dm.heightPixels;
			params.width = dm.widthPixels;
			playSurface.setLayoutParams(params);

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Passes the new surface size to LibVLC; it expects mLibVLC to have been set in onStart.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mLibVLC.attachSurface(mSurfaceHolder.getSurface(), this, width, height);
	}

	private String mVideoTitle;
	private String relayPlayUrl;
	private String directPlayUrl;

	private String did;

	/**
	 * The direct URL comes from extra key "derictPlayUrl". A missing or non-numeric port extra
	 * makes Integer.valueOf throw, and the port falls back to 3478.
	 */
	private void getValue() {
		mVideoTitle = getIntent().getStringExtra("videoTitle");
		relayPlayUrl = getIntent().getStringExtra("relayPlayUrl");
		directPlayUrl = getIntent().getStringExtra("derictPlayUrl");
		did = getIntent().getStringExtra("did");
		stunIp = getIntent().getStringExtra("stunIp");
		try {
			stunPort = Integer.valueOf(getIntent().getStringExtra("stunPort"));
		} catch (Exception ex) {
			stunPort = 3478;
		}

		subStunIp = getIntent().getStringExtra("subStunIp");
		try {
			subStunPort = Integer.valueOf(getIntent().getStringExtra("subStunPort"));
		} catch (Exception ex) {
			subStunPort = 3478;
		}

		terminalFactory = getIntent().getStringExtra("terminalFactory");
	}

	/**
	 * Called again by playForFullScreen, so it refinds every view and re-registers listeners on
	 * each call.
	 */
	private void initComponents() {

		videoRl = (RelativeLayout) findViewById(R.id.video_rl);
		playSurface = (SurfaceView) findViewById(R.id.playSurface);
		mSurfaceHolder = playSurface.getHolder();
		mSurfaceHolder.addCallback(this);

		playSurface.setKeepScreenOn(true);

		playSurface.setOnClickListener(this);

		bigTitleRl = (RelativeLayout) findViewById(R.id.big_title_rl);
		bigTitleTv = (TextView) findViewById(R.id.big_title_tv);
		bigTitleTv.setText(mVideoTitle);
		bigTitleTv.setTextColor(Color.WHITE);
		bigTitleTv.setTextSize(20);

		bckRl = (RelativeLayout) findViewById(R.id.bck_rl);
		btnBck = (ImageButton) findViewById(R.id.btn_bck);
		btnBck.setOnClickListener(this);

		bottomRl = (RelativeLayout) findViewById(R.id.bottom_rl);

		bckRl.setVisibility(View.VISIBLE);

		bigTitleRl.setVisibility(View.VISIBLE);

		btnFf = (ImageButton) findViewById(R.id.btn_ff);
		btnFf.setOnClickListener(this);
		btnFf.setVisibility(View.VISIBLE);

		btnPause = (ImageButton) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(this);

		btnPhoto = (ImageButton) findViewById(R.id.btn_photo);
		btnPhoto.setOnClickListener(this);
		btnPhoto.setVisibility(View.VISIBLE);

		btnRew = (ImageButton) findViewById(R.id.btn_rew);
		btnRew.setOnClickListener(this);
		btnRew.setVisibility(View.VISIBLE);

		btnVolume = (ImageButton) findViewById(R.id.btn_volume);
		btnVolume.setOnClickListener(this);

		playSurface = (SurfaceView) findViewById(R.id.playSurface);

		progressBar = (SeekBar) findViewById(R.id.play_progressbar);
		progressRl = (RelativeLayout) findViewById(R.id.process_rl);
		progressTv = (TextView) findViewById(R.id.progress_tv);
		progressBar.setOnSeekBarChangeListener(seekBarChangeListener);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The video area takes what is left of the display; for example, 1920 - 100 - 80 - 120 =
		// 1620 px for title, progress and bottom bars of those layout heights.
		int height = dm.heightPixels - bigTitleRl.getLayoutParams().height - progressRl.getLayoutParams().height
				- bottomRl.getLayoutParams().height;

		ViewGroup.LayoutParams params = videoRl.getLayoutParams();
		params.height = height;
		params.width = dm.widthPixels;
		videoRl.setLayoutParams(params);

		// Posts 81 once a second to refresh the traffic count until the activity finishes. Every
		// call of this method starts a new such thread, and the one before it ends.
		// playForFullScreen calls it again when leaving full screen.
		trafficThread = new Thread() {
			@Override
			public void run() {
				// trafficThread is volatile, so an older thread sees the replacement on its next
				// check and exits.
				while (trafficThread == this && !isFinishing()) {
					handler.sendEmptyMessage(81);
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {

					}
				}
			}
		};
		trafficThread.start();
	}

	/**
	 * Uses commit, which writes synchronously, so the value is stored before onCreate returns.
	 */
	private void enableIOMX(boolean enable) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ClientApplication.getAppContext());
		p.edit().putBoolean("enable_iomx", enable).commit();
	}

	private void loadMedia() {
		if (mLibVLC != null) {
			// Reached on a player error (message 119). Type 0 means the direct URL was in use, so
			// the relay URL is tried under the same usability rules as onStart. With no usable
			// relay, the activity closes after 1.5 s; after an error on the relay (type 1), 3 s.
			if (playUrlType == 0) {
				Log.d(TAG, "不能从directPlayUrl" + directPlayUrl + "播放视频，切换到relayPlayUrl");
				if (relayPlayUrl != null && !relayPlayUrl.trim().equals("") && !relayPlayUrl.contains("0.0.0.0")) {
					String pathUri = LibVLC.nativeToURI(relayPlayUrl);
					mLibVLC.readMedia(pathUri, false, publicIpAddress, publicPort, false);
					playUrlType = 1;
				} else {
					Log.d(TAG, "不能从relayPlayUrl" + relayPlayUrl + "播放视频，退出应用");
					hideProgressDialog();
					showProgressDialog("连接设备超时");

					// Closing happens off the main thread after the delay, so the timeout dialog
					// stays visible for 1.5 s.
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(1500);
								PlaybackActivity.this.stop();
							} catch (Exception e) {
							}
						}
					}.start();
				}
			} else if (playUrlType == 1) {
				Log.d(TAG, "不能从replayPlayUrl" + relayPlayUrl + "播放视频，退出应用");
				hideProgressDialog();
				showProgressDialog("连接设备超时");

				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(3000);
							PlaybackActivity.this.stop();
						} catch (Exception e) {
						}
					}
				}.start();
			}

		}
	}

	/**
	 * Reuses a single dialog and only changes its message; null selects the loadvideo string. Any
	 * exception from creating or showing it is ignored.
	 */
	private void showProgressDialog(String msg) {
		try {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
			}
			if (msg == null) {
				mProgressDialog.setMessage(getResources().getString(R.string.loadvideo));
			} else {
				mProgressDialog.setMessage(msg);
			}
			mProgressDialog.show();
		} catch (Exception e) {

		}

	}

	/**
	 * Nulling the field makes the next showProgressDialog create a fresh dialog.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Also stores the value in mVolume, so calling it before muting fixes the volume that unmute
	 * restores.
	 */
	private int getVolume() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		return mVolume;
	}

	/**
	 * Flags 0 change the music stream without showing the system volume UI.
	 */
	private void setVolume(int vol) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	}

	/**
	 * Each call starts its own thread. A second call, for example from onStop after a back press,
	 * finds mLibVLC null, skips the teardown and the row, and still posts 83 and 84.
	 */
	private void stop() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// While buffering, the close is refused with a toast (132) and nothing is torn
				// down, so the caller has to try again later. onStop clears the state first.
				if (isBuffering) {
					handler.sendEmptyMessage(132);
				} else {
					hideProgressDialog();
					handler.sendEmptyMessage(83);

					if (mLibVLC != null) {
						try {
							// The handler is removed before detach, stop and destroy so that no
							// event reaches VideoEventHandler for a destroyed player; nulling
							// mLibVLC makes later callbacks skip it.
							EventHandler.getInstance().removeHandler(mEventHandler);
							mLibVLC.detachSurface();
							mLibVLC.stop();
							mLibVLC.destroy();
							mLibVLC = null;

							// The row holds a random UUID, the device id with single quotes
							// doubled, totalDataflow, the active network's type and the sdf2 time.
							// With no active network, getType throws; the catch skips the row, and
							// 84 still finishes the activity.
							StringBuffer sql = new StringBuffer();
							Date date = new Date();
							String id = UUID.randomUUID().toString();
							ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
							// 设备号来自Intent，转义单引号
							String safeDid = String.valueOf(did).replace("'", "''");
							sql.append("INSERT INTO ").append("data_flow ")
									.append("(id, deviceid, dataflow, nettype, createdtime) values (").append("'" + id + "'")
									.append(",'" + safeDid + "'").append(",'" + totalDataflow + "'")
									.append(",'" + mNetworkInfo.getType() + "'").append(",'" + sdf2.format(date) + "')");
							Log.i(TAG, sql.toString());
							DbUtil.execMySQL(sql.toString());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					handler.sendEmptyMessage(84);
				}
			}
		}).start();

	}

	/**
	 * If the stream is at 0, for example after muting here, it is set back to the volume saved
	 * before muting.
	 */
	protected void onStop() {
		int volume = mVolume;
		if (getVolume() == 0) {
			setVolume(volume);
		}
		// Leaving the screen closes it even while buffering.
		isBuffering = false;
		stop();
		super.onStop();
	}

	/**
	 * Removing clickResetRunnable ends its 200 ms repost loop.
	 */
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(clickResetRunnable);
		mLibVLC = null;
	}

	public void surfaceCreated(SurfaceHolder holder) {

	}

	/**
	 * mLibVLC is null after stop() or onDestroy, so no detach is attempted then.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mLibVLC != null)
			mLibVLC.detachSurface();
	}

	/**
	 * Rewind clamps at 0 (7000 ms becomes 0) and fast-forward clamps at the length; both refuse
	 * while buffering. Pause saves the time and resumes at it. A snapshot goes to
	 * MainActivity.IMG_PATH as title-timestamp.jpg at the decoded size and is recorded through
	 * DbUtil. Muting saves the current volume first.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_bck:
			stop();
			break;
		case R.id.btn_rew:
			if (isBuffering) {
				Toast.makeText(getApplicationContext(), "数据缓冲中，请稍候操作", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "回退10秒", Toast.LENGTH_SHORT).show();
				long nowTime = mLibVLC.getTime() - 10000;
				long totalTime = mLibVLC.getLength();
				if (nowTime < 0) {
					nowTime = 0;
				}
				mLibVLC.setTime(nowTime);
				showVideoTime((int) nowTime, (int) totalTime);
			}
			break;
		case R.id.btn_pause:
			if (!isPause) {
				isPause = true;
				timeShift = (int) mLibVLC.getTime();
				mLibVLC.pause();
				playSurface.setKeepScreenOn(false);
				btnPause.setBackgroundResource(R.drawable.play1);
			} else {
				isPause = false;
				mLibVLC.setTime(timeShift);
				progressBar.setProgress(timeShift);
				mLibVLC.play();
				playSurface.setKeepScreenOn(true);
				btnPause.setBackgroundResource(R.drawable.btn_pause);
			}
			break;
		case R.id.btn_ff:
			if (isBuffering) {
				Toast.makeText(getApplicationContext(), "数据缓冲中，请稍候操作", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "快进10秒", Toast.LENGTH_SHORT).show();
				long nowTime = mLibVLC.getTime() + 10000;
				long totalTime = mLibVLC.getLength();
				if (nowTime > totalTime) {
					nowTime = totalTime;
				}
				mLibVLC.setTime(nowTime);
				showVideoTime((int) nowTime, (int) totalTime);
			}
			break;
		case R.id.btn_photo:
			Toast.makeText(getApplicationContext(), "视频抓拍中……", Toast.LENGTH_SHORT).show();
			File imgDir = new File(MainActivity.IMG_PATH);
			if (!imgDir.exists()) {
				imgDir.mkdirs();
			}
			String fileName = mVideoTitle + "-" + sdf.format(new Date()) + ".jpg";
			filePath = imgDir.getAbsolutePath() + "/" + fileName;
			if (mLibVLC.takeSnapShot(filePath, mVideoWidth, mVideoHeight)) {
				DbUtil.insertRecord(did, 0, fileName, filePath);
				handler.sendEmptyMessage(100);
			} else {
				Toast.makeText(getApplicationContext(), "视频抓拍失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_volume:

			if (isMute) {
				isMute = false;
				btnVolume.setBackgroundResource(R.drawable.btn_volume_on);
				setVolume(mVolume);
			} else {
				isMute = true;
				getVolume();
				btnVolume.setBackgroundResource(R.drawable.btn_volume_off);
				setVolume(0);
			}
			break;
		default:
			// 双击视频区域切换全屏
			clickCount++;
			if (clickCount == 1) {
				firstClickTime = System.currentTimeMillis();
			} else if (clickCount == 2) {
				secondClickTime = System.currentTimeMillis();
				if (secondClickTime - firstClickTime < 500) {
					playForFullScreen();
				}
				clickCount = 0;
				firstClickTime = 0;
				secondClickTime = 0;

			}

			break;
		}

	}

	public int clickCount = 0;
	public long firstClickTime = 0;
	public long secondClickTime = 0;

	/**
	 * Every 200 ms, a lone tap older than 500 ms is forgotten. For example, taps at t = 0 and t =
	 * 700 do not toggle, because the count is reset by t ≈ 600 and the tap at 700 becomes a new
	 * first tap.
	 */
	Runnable clickResetRunnable = new Runnable() {
		@Override
		public void run() {
			if (clickCount == 1) {
				if (System.currentTimeMillis() - firstClickTime > 500) {
					clickCount = 0;
					firstClickTime = 0;
					secondClickTime = 0;
				}
			}
			handler.postDelayed(this, 200);

		}
	};

	/**
	 * Splits whole seconds into h:m:s with at least two digits each; for example, -3723000 gives
	 * "-01:02:03" and 360000000 gives "100:00:00". Locale.US fixes the digit characters.
	 */
	public static String millisToString(long millis) {
		boolean negative = millis < 0;
		millis = Math.abs(millis);

		millis /= 1000;
		int sec = (int) (millis % 60);
		millis /= 60;
		int min = (int) (millis % 60);
		millis /= 60;
		int hours = (int) millis;

		String time;
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		format.applyPattern("00");
		time = (negative ? "-" : "") + format.format(hours) + ":" + format.format(min) + ":" + format.format(sec);

		return time;
	}

	@Override
	public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
		// A zero-area size is ignored and leaves the previous values, so changeSurfaceSize keeps
		// working with the last valid size.
		if (width * height == 0)
			return;

		// store video size
		mVideoHeight = height;
		mVideoWidth = width;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		mSarNum = sar_num;
		mSarDen = sar_den;

		Log.d(TAG, "mVideoHeight: " + mVideoHeight + "  mVideoWidth: " + mVideoWidth + "  mVideoVisibleHeight: " + mVideoVisibleHeight + "   mVideoVisibleWidth: " + mVideoVisibleWidth);

		// Resizing is deferred to mHandler rather than done here in the callback.
		Message msg = mHandler.obtainMessage(118);
		mHandler.sendMessage(msg);
	}

};
