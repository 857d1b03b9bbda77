/*
 * Plays a device's live video stream, or a stored recording, through LibVLC on a SurfaceView.
 * Around live play it adds snapshots, recording, pan-tilt commands, a speed and traffic readout
 * and push-to-talk voice clips. onCreate reads the intent extras, builds the live layout (playType
 * 0) or the playback layout, and for live play resolves a public address over STUN; onStart then
 * creates the player and loads the first reachable URL out of local, direct and relay. Player
 * events reach VideoEventHandler, which mostly forwards numbered messages to handler so UI work
 * runs on the main thread, and worker threads post the same numbers. stop() releases the player on
 * a worker thread and ends the screen with message 84, while voice clips are captured as PCM,
 * stored as μ-law, wrapped in a WAV header, uploaded over HTTP and listed through voiceHandler.
 */
package com.ralviria.pinganyun.standard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.audio.BufferUtils;
import com.ralviria.audio.SIPCodecPCMU;
import com.ralviria.audio.WaveHeader;
import com.ralviria.mobile.util.Base64Utils;
import com.ralviria.mobile.util.ScreenAdpter;
import com.ralviria.mobile.util.WsUtil;
import com.ralviria.pinganyun.DbUtil;
import com.ralviria.pinganyun.MainActivity;
import com.ralviria.pinganyunn.R;
import com.zendetro.stun.DiscoveryInfo;
import com.zendetro.stun.StunClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.Util;
import org.videolan.vlc.WeakHandler;

/**
 * Implements SurfaceHolder.Callback to attach the player to the surface and IVideoPlayer so LibVLC
 * can report the video size through setSurfaceSize. OnClickListener drives the double-tap
 * full-screen toggle, and OnTouchListener with OnGestureListener turns flings on the video into
 * pan-tilt commands.
 */
@SuppressLint({ "DefaultLocale", "SimpleDateFormat", "HandlerLeak" })
public class PlayActivity extends Activity implements SurfaceHolder.Callback, OnClickListener, IVideoPlayer, OnGestureListener, OnTouchListener {
	private final static String TAG = PlayActivity.class.getCanonicalName();
	private RelativeLayout bckRl;
	private RelativeLayout controlRl;
	// 1.语音相关的话
	private RelativeLayout controlRl2; // 默认控制按钮
	private RelativeLayout bottomRl; // 录像地址、图片和音量
	// 2.问答相关底部栏
	private RelativeLayout speakRl;
	private ImageButton btnSpeak;// 讲话按钮
	private ListView voiceListView;
	private Button btnSpeaking;// 按住说话
	private ImageButton btnKeyBoard; // 返回键盘
	// Rows backing the VoiceAdapter: loaded from DbUtil.queryVoice for this device in
	// initComponents and appended on the main thread by voiceHandler after each upload.
	List<Map<String, String>> voicelist;
	private RelativeLayout progressRl;
	private TextView dataflowTv;
	private RelativeLayout bigTitleRl;
	private RelativeLayout speedRl;
	private TextView speedTv;
	private TextView bigTitleTv;
	private SurfaceView playSurface;
	private SurfaceHolder mSurfaceHolder;
	private LibVLC mLibVLC;
	// The four video sizes stay null until LibVLC first reports a nonzero size through
	// setSurfaceSize; changeSurfaceSize, playForFullScreen and the snapshot call read them
	// afterwards.
	private Integer mVideoWidth;
	private Integer mVideoHeight;
	private Integer mVideoVisibleWidth;
	private Integer mVideoVisibleHeight;
	private String mVideoTitle = null;
	private String localPlayUrl = null;
	private String relayPlayUrl = null;
	private String directPlayUrl = null;
	private String did = null;
	// Parsed from the "playType" extra. 0 selects the live layout with STUN, traffic reporting and
	// quality switching; any other value uses the playback layout. Progress updates run only for
	// 1, and error retries through loadMedia only for 0 and 2.
	private Integer playType = null;
	private String account = null;
	private String loginSession = null;
	private String channelNo = null;
	// Compared case-insensitively with "Y" in initComponents to decide whether the four direction
	// buttons are shown and wired.
	private String cloudsControlFlag = null;
	// The speak button is hidden when this equals "0" and shown for any other value.
	private String voicePlayFlag = null;
	// Primary STUN server; onCreate falls back to the subStun pair when the primary binding throws
	// or yields a blank public address. Both ports default to 3478, the standard STUN port, when
	// the extra is missing or not a number.
	private String stunIp = null;
	private Integer stunPort = null;
	private String subStunIp = null;
	private Integer subStunPort = null;
	// Public address from the STUN binding, passed with every readMedia call; both stay null for
	// playback of a stored recording, since STUN runs only for playType 0.
	private String publicIpAddress;
	private Integer publicPort;
	// Prefix joined directly with the upload path in uploadFile, so it must end with the separator
	// the server expects.
	private String voiceBaseUrl = null;
	private SeekBar progressBar;
	private TextView progressTv;
	private int videoW;
	private int videoH;
	private RelativeLayout videoRl;
	private RelativeLayout overlayV;
	private RelativeLayout overlayH;
	private ImageButton noShowBtn1;
	private ImageButton noShowBtn2;
	private RelativeLayout bottomRl1;
	private ImageButton btnBck; // 0
	private ImageButton btnVolume; // 1
	private ImageButton btnRecord;
	private ImageButton btnUp;
	private ImageButton btnLeft;
	private ImageButton btnRight;
	private ImageButton btnDown; // 5
	private ImageButton btnQuality; // 2
	private ImageButton btnPause; // 3
	private ImageButton btnRew;
	private ImageButton btnFf; // 4
	private ImageButton btnPhoto; // 1、2的抓屏按钮
	private ImageButton btnPhoto1; // 3的抓屏按钮
	private ImageButton btnVolume1; // 3的音量按钮
	private ProgressDialog mProgressDialog;
	// Loop flag shared by the activity and PCMAudioTrack: init sets it, free clears it. A new
	// player's init sets it back to true.
	private boolean m_keep_running;
	
	// The voice clip now playing; a list tap frees it before a new one is built, so one clip
	// thread plays at a time.
	PCMAudioTrack m_player = null;
	private AudioRecord audioRecord = null;
	private AudioTrack audioTrack = null;
	// 定音频频率 编码知道很重要
	private static int sampleRate = 8000;
	private static int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;//单声道
	private static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
	private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.raw";
	private static final int numChannels = 1;

	// Minimum buffer sizes reported by AudioTrack and AudioRecord for the format above. recBufSize
	// also sizes the capture and copy buffers and divides the clip length in uploadFile.
	private int playBufSize = 0;
	private int recBufSize = 0;
	private Thread recordingThread = null;
	// Volatile so the running update loop sees the new thread when initComponents runs again and
	// exits.
	private volatile Thread updateTimeThread;

	// Dash-separated timestamps go into snapshot, recording and voice names; createdTimeFormat
	// keeps the spaced form for data_flow rows.
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private SimpleDateFormat createdTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// Tap counter and time of the last tap on the surface, used by onClick to detect two taps
	// within 500 ms.
	public int clickCount = 0;
	public long lastClickTime = -1;
	private Context mContext;
	// Cleared by the end-reached event and by the pause button; while false, video-output events
	// no longer hide the dialog.
	private boolean isPlaying = true;
	private boolean isMute = false;
	// Level saved by getVolume before muting; unmuting and onStop write it back to the music
	// stream.
	private Integer mVolume = 0;
	private Boolean isFullScreen = false;
	private String filePath;
	// While true the flashing thread keeps blinking the record button, and the snapshot/record
	// mode switch is refused.
	private boolean isRecording = false;
	// Volatile because the capture thread polls it; stopRecording clears it to end that thread's
	// loop.
	private volatile boolean isSpeaking = false; // 按住说话录音中
	private boolean photoMode = true;
	// changeQuality is set after the quality button stops the player; the next Stopped event
	// reloads media from the refreshed URLs and clears it.
	private boolean isHighQulity = false;
	private boolean changeQuality = false;
	private boolean recordButtonLit = false;
	// Records which URL is loaded so loadMedia can step to the next one on error: local to direct
	// to relay, and from relay to giving up.
	private Integer playUrlType = 0;// 1-relayPlayUrl 0-directplayUrl 2-localPlayUrl
	// Last buffering percent from the player. isBuffering is true while it lies strictly between 0
	// and 75, and stop() refuses to close during that time.
	private float buffering = 0;
	private boolean isBuffering = false;
	// Set when live play begins; stop() reports endTime minus this, in milliseconds, as the play
	// duration.
	private long startTime = 0;
	
	private long mb = 1024 * 1024;
	DecimalFormat df = new DecimalFormat("##0.00");
	private long speed = 0;
	// Baseline and previous sample of the device-wide received plus sent byte counters, taken when
	// the activity is constructed; message 81 measures traffic against them.
	private long initDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
	private long lastDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
	private double totalDataflow = 0;
	// Used to probe whether the local URL's host and port accept a TCP connection within 1000 ms
	// before that URL is chosen.
	private Socket socket;
	// Counts of video-output and end-reached events, so messages 87 and 89 are sent only on the
	// first occurrence of each.
	private int playTimes;
	private int endTimes;
	// Runs on the main thread: message 1 carries one voice row built by uploadFile on its upload
	// thread, which is appended to the list before the adapter is told to redraw and the list is
	// scrolled.
	private Handler voiceHandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				voicelist.add((Map<String, String>) msg.obj);
				((VoiceAdapter) voiceListView.getAdapter()).notifyDataSetChanged();
				voiceListView.setSelection(voiceListView.getBottom());
				break;
			}
		}
	};
	// Main-thread dispatcher for numbered UI messages sent by the player events, timers and worker
	// threads; each case touches views, so callers off the main thread post here rather than
	// changing the UI directly.
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Once a second: speed is the byte delta since the previous tick in KB, total is the
			// delta since construction. Example: 204800 new bytes give "200KB/S", and a total of
			// 1572864 bytes is at least mb (1048576), so it prints 1572864 / 1048576 = "1.50MB".
			case 81:
				long currDataflow = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
				totalDataflow = currDataflow - initDataflow;
				speed = (currDataflow - lastDataflow) / 1024;
				lastDataflow = currDataflow;
				speedTv.setText("网速：" + speed + "KB/S");
				StringBuffer dataflow = new StringBuffer("流量：");
				// Below 1024 the raw byte count is printed with its decimal, since totalDataflow
				// is a double (e.g. "512.0B").
				if (totalDataflow < 1024) {
					dataflow.append(totalDataflow).append("B");
				} else if (totalDataflow >= 1024 && totalDataflow < mb) {
					float d = (float) (totalDataflow / 1024);
					dataflow.append(df.format(d)).append("KB");
				} else {
					float d = (float) (totalDataflow / mb);
					dataflow.append(df.format(d)).append("MB");
				}
				dataflowTv.setText(dataflow.toString());
				break;
			// Toggles the record button between two images; sent every 500 ms by the flashing
			// thread to make it blink.
			case 82:
				if (recordButtonLit) {
					recordButtonLit = false;
					btnRecord.setBackgroundResource(R.drawable.recording);
				} else {
					recordButtonLit = true;
					btnRecord.setBackgroundResource(R.drawable.record_press);
				}
				break;
			// Replaces any dialog with the closing message; stop() sends this before releasing the
			// player.
			case 83:
				hideProgressDialog();
				showProgressDialog(getString(R.string.closing));
				break;
			// A 118 posted to this handler resizes and then also finishes the screen, because it
			// falls through to 84; setSurfaceSize posts its 118 to mHandler instead.
			case 118:
				changeSurfaceSize();
				// falls through
			case 84:
				hideProgressDialog();
				finish();
				break;
			// For playType 1 while playing, resets the bar and sets its maximum to the media
			// length in milliseconds, so progress values from message 88 map directly.
			case 87:
				if (!(mLibVLC == null || !mLibVLC.isPlaying() || playType != 1)) {
					progressBar.setProgress(0);
					progressBar.setMax((int) mLibVLC.getLength());
				}
				break;
			// A position change means data is flowing, so buffering is cleared before the bar and
			// the time text move; errors from the player reads are swallowed.
			case 88:
				isBuffering = false;
				if (!(mLibVLC == null || !mLibVLC.isPlaying() || playType != 1)) {
					try {
						int time = (int) mLibVLC.getTime();
						int length = (int) mLibVLC.getLength();
						progressBar.setProgress(time);
						showVideoTime(time, length);
					} catch (Exception e) {

					}
				}
				break;

			// Shows the end-of-play message, then a worker thread waits 3 s and calls stop(),
			// leaving time to read it.
			case 89:
				if (playType == 1) {
					showProgressDialog("本地录像播放完毕");
				} else {
					showProgressDialog("视频播放完毕");
				}
				new Thread() {
					public void run() {
						try {
							sleep(3000);
							PlayActivity.this.stop();
						} catch (Exception e) {
						}
					}
				}.start();
				break;
			case 100:
				Toast.makeText(PlayActivity.this, "图片保存在" + filePath, Toast.LENGTH_SHORT).show();
				break;
			// A player error: live or type 2 playback tries the next URL through loadMedia; other
			// types show a message and stop after 1.5 s.
			case 119:
				if (playType == 0 || playType == 2) {
					loadMedia();
				} else {
					showProgressDialog("不能播放该文件");
					new Thread() {
						public void run() {
							try {
								sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {
							}
						}
					}.start();
				}
				break;
			// Hide the first-use hint overlays; posted 5 s after each is shown.
			case 121:
				overlayV.setVisibility(View.GONE);
				break;
			case 128:
				overlayH.setVisibility(View.GONE);
				break;
			// Dialog text shows the float percent, e.g. 40.0 for buffering at 40 percent.
			case 130:
				showProgressDialog("数据缓冲中，" + buffering + "%");
				break;
			case 131:
				hideProgressDialog();
				break;
			// Sent by stop() when it refuses to close because buffering is in progress.
			case 132:
				Toast.makeText(PlayActivity.this, "数据缓冲中，请稍候退出", Toast.LENGTH_SHORT).show();
				break;
			// Sent by ptzControl when the service answers -1.
			case 133:
				Toast.makeText(PlayActivity.this, "该设备不支持云台控制", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Home leaves the player paused for the return; a screen destroyed without back or the
		// end has not been stopped yet, and stop() releases the player and reports the traffic.
		if (mLibVLC != null)
			stop();
	}

	// 显示进度条
	private void showProgressDialog(String msgStr) {
		// One dialog instance is reused until hidden; a null message shows the default loading
		// text. Any exception from building or showing it is swallowed.
		try {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
			}
			if (msgStr == null) {
				mProgressDialog.setMessage(this.getResources().getString(R.string.loadvideo));
			} else {
				mProgressDialog.setMessage(msgStr);
			}
			mProgressDialog.show();
		} catch (Exception e) {
		}

	}

	// 关闭进度条
	private void hideProgressDialog() {
		// Dropping the reference makes the next show build a fresh dialog.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	// 获取手机当前的音量
	private int getVolume() {
		// Reads the music-stream level and also stores it in mVolume, so calling it before
		// setVolume(0) saves the level that unmuting restores.
		AudioManager mAudioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return mVolume;
	}

	// 输入一个音量值，设置手机音量
	private void setVolume(int volume) {
		AudioManager mAudioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	// All teardown runs on a new thread. If buffering is in progress it only posts 132 and leaves
	// the screen open. Otherwise the event handler is removed before the player is detached,
	// stopped and destroyed so no further events reach it, live play reports its traffic, and
	// message 84 finishes the screen.
	private void stop() {
		new Thread(new Runnable() {
			public void run() {
				if (isBuffering) {
					handler.sendEmptyMessage(132);
				} else {
					hideProgressDialog();
					handler.sendEmptyMessage(83);
					if (mLibVLC != null) {
						try {
							EventHandler em = EventHandler.getInstance();
							em.removeHandler(mEventHandler);
							mLibVLC.detachSurface();
							mLibVLC.stop();
							mLibVLC.destroy();
							mLibVLC = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (playType == 0) {
						Log.d(TAG, "上报数据流量");
						long endTime = new Date().getTime();
						StringBuffer script = new StringBuffer("updateDataflow('");
						// Builds a script call such as updateDataflow('cam1',65000,2048.0) for 65
						// s and 2048 bytes; the total prints with a decimal because it is a
						// double.
						script.append(did).append("',").append(endTime - startTime).append(",").append(totalDataflow);
						script.append(")");
						
						MainActivity.mainActivity.sendJavascript(script.toString());
						
						StringBuffer sql = new StringBuffer();
						Date date = new Date();
						String id = UUID.randomUUID().toString();
						ConnectivityManager connectionManager = (ConnectivityManager) PlayActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
						// With no active network there is no type to count the traffic under, so
						// no row is written.
						if (networkInfo != null) {
							// The device id passes through sqlEscapeString; the id, total, network
							// type constant and time are produced by this code.
							sql.append("INSERT INTO ").append("data_flow ").append("(id, deviceid, dataflow, nettype, createdtime) values (").append("'" + id + "'").append("," + DatabaseUtils.sqlEscapeString(String.valueOf(did))).append(",'" + totalDataflow + "'").append(",'" + networkInfo.getType() + "'").append(",'" + createdTimeFormat.format(date) + "')");
							Log.i(TAG, sql.toString());
							DbUtil.execMySQL(sql.toString());
						}
					}
					handler.sendEmptyMessage(84);
				}
			}
		}).start();
	}

	// Static with a weak owner, so a queued resize does not keep a finished activity reachable; it
	// handles only 118, resizing the surface on the main looper.
	private static class VideoPlayerHandler extends WeakHandler<PlayActivity> {
		public VideoPlayerHandler(PlayActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PlayActivity activity = getOwner();
			if (activity == null) // WeakReference could be GC'ed early
				return;

			switch (msg.what) {
			case 118:
				activity.changeSurfaceSize();
				break;
			}
		}
	};
	// Registered with the LibVLC EventHandler in onStart and removed in stop().
	private final VideoEventHandler mEventHandler = new VideoEventHandler(this);
	private final Handler mHandler = new VideoPlayerHandler(this);

	@SuppressLint({ "HandlerLeak" })
	private class VideoEventHandler extends WeakHandler<PlayActivity> {
		public VideoEventHandler(PlayActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle b;
			PlayActivity activity = getOwner();
			if (activity == null) // WeakReference could be GC'ed early
				return;
			switch (msg.getData().getInt("event")) {
			case EventHandler.MediaPlayerPlaying:
				Log.i(TAG, "MediaPlayerPlaying");
				break;
			case EventHandler.MediaPlayerPaused:
				Log.i(TAG, "MediaPlayerPaused");
				break;
			case EventHandler.MediaPlayerStopped:
				// After a quality switch stops the player, the media is reloaded with the same
				// choice as onStart: local if a TCP connect succeeds within 1 s, else direct, else
				// relay, recording the choice in playUrlType.
				if (changeQuality) {
					changeQuality = false;
					int IPstatus = -1;
					if (localPlayUrl != null && !localPlayUrl.trim().equals("") && !localPlayUrl.contains("0.0.0.0")) {
						String[] localIP_Port = localPlayUrl.substring(7, localPlayUrl.lastIndexOf("/")).split(":");
						try {
							socket = new Socket();
							socket.connect(new InetSocketAddress(localIP_Port[0], Integer.valueOf(localIP_Port[1])), 1000);
							IPstatus = 0;
						} catch (Exception e) {
							IPstatus = -1;
							e.printStackTrace();
						}
					}
					
					if(IPstatus == 0) {
						Log.d(TAG, "使用localPlayUrl播放视频");
						String pathUri = LibVLC.nativeToURI(localPlayUrl);
						mLibVLC.readMedia(pathUri,false,publicIpAddress,publicPort,true);
						playUrlType = 2;
					}else {
						if (directPlayUrl != null && !directPlayUrl.trim().equals("") && !directPlayUrl.contains("0.0.0.0")) {
							String pathUri = LibVLC.nativeToURI(directPlayUrl);
							mLibVLC.readMedia(pathUri, false,publicIpAddress,publicPort, true);
							playUrlType = 0;
						} else {
							if (relayPlayUrl != null && !relayPlayUrl.trim().equals("") && !relayPlayUrl.contains("0.0.0.0")) {
								String pathUri = LibVLC.nativeToURI(relayPlayUrl);
								mLibVLC.readMedia(pathUri, false, publicIpAddress, publicPort, false);
								playUrlType = 1;
							}
						}
					} 
				}
				Log.i(TAG, "MediaPlayerStopped");
				break;
			// Only the first end-reached event triggers message 89.
			case EventHandler.MediaPlayerEndReached:
				isPlaying = false;
				Log.i(TAG, "MediaPlayerEndReached");
				endTimes++;
				if (endTimes == 1)
					handler.sendEmptyMessage(89);
				break;
			// The first video output while playing hides the loading dialog and, once, sets up the
			// progress bar through 87.
			case EventHandler.MediaPlayerVout:
				if (isPlaying) {
					hideProgressDialog();
					playTimes++;
					if(playTimes==1)
						handler.sendEmptyMessage(87);
					Log.i(TAG, "MediaPlayerVout");
				}
				break;
			case EventHandler.MediaPlayerPositionChanged:
				Log.i(TAG, "MediaPlayerPositionChanged");
				handler.sendEmptyMessage(88);
				break;
			// Example: 40.0 shows the percent dialog and blocks stop(); 0 or 80.0 hides it and
			// allows closing again.
			case EventHandler.MediaPlayerBuffering:
				b = msg.getData();
				buffering = b.getFloat("data");
				Log.e(TAG, "MediaPlayerBuffering " + buffering);
				if (buffering > 0 && buffering < 75) {
					handler.sendEmptyMessage(130);
					isBuffering = true;
				} else {
					handler.sendEmptyMessage(131);
					isBuffering = false;
				}
				break;
			case EventHandler.MediaPlayerEncounteredError:
				Log.i(TAG, "MediaPlayerEncounteredError");
				handler.sendEmptyMessage(119);
				break;
			// The event's data is the saved file's path; the database row uses type 1 and the name
			// after the last slash, where snapshots use type 0.
			case EventHandler.MediaPlayerRecordFinished:
				b = msg.getData();
				filePath = b.getString("data");
				Toast.makeText(getApplicationContext(), "录像完毕，视频文件保存在" + filePath, Toast.LENGTH_SHORT).show();
				DbUtil.insertRecord(did, 1, filePath.substring(filePath.lastIndexOf("/") + 1), filePath);
				break;
			default:
				Log.e(TAG, String.format("Event not handled (0x%x)", msg.getData().getInt("event")));
				break;
			}
			super.handleMessage(msg);
		}
	}

	// 根据视频大小，重新显示视频播放界面
	private void changeSurfaceSize() {
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ScreenAdpter.Result result = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width, videoRl.getLayoutParams().height, mVideoWidth, mVideoHeight);
		android.view.ViewGroup.LayoutParams params = playSurface.getLayoutParams();
		params.height = result.height;
		params.width = result.width;
		playSurface.setLayoutParams(params);
		playSurface.invalidate();
	}

	// Example: t = 75000 and l = 3600000 give "00:01:15/01:00:00".
	private void showVideoTime(int t, int l) {
		progressTv.setText(millisToString(t) + "/" + millisToString(l));
	}

	// 切换全屏和半屏显示
	private void playForFullScreen() {
		if (isFullScreen != null && isFullScreen) {
			bckRl.setVisibility(View.VISIBLE);
			bigTitleRl.setVisibility(View.VISIBLE);
			isFullScreen = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (playType == 0) {
				initComponents();
			} else {
				initLocalComponents();
			}
			// The init call has just reset the container's size, so the surface is fitted against
			// that new size.
			ScreenAdpter.Result result = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width, videoRl.getLayoutParams().height, mVideoWidth, mVideoHeight);
			android.view.ViewGroup.LayoutParams params = playSurface.getLayoutParams();
			params.height = result.height;
			params.width = result.width;
			playSurface.setLayoutParams(params);
			playSurface.invalidate();
		} else {
			bckRl.setVisibility(View.GONE);
			bigTitleRl.setVisibility(View.GONE);
			if (playType == 0) {
				controlRl.setVisibility(View.GONE);
			} else {
				progressRl.setVisibility(View.GONE);
			}
			isFullScreen = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// 设置播放界面全屏 start
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoRl.getLayoutParams();
			params.topMargin = 0;
			params.bottomMargin = 0;
			params.leftMargin = 0;
			params.rightMargin = 0;
			params.height = dm.heightPixels;
			params.width = dm.widthPixels;
			videoRl.setLayoutParams(params);

			// Live play fills the whole container; other types keep the video's aspect through
			// getSuitableSize and fix the buffer to the fitted size.
			if (playType == 0) {
				android.view.ViewGroup.LayoutParams surfaceParams = playSurface.getLayoutParams();
				surfaceParams.height = dm.heightPixels;
				surfaceParams.width = dm.widthPixels;
				playSurface.setLayoutParams(surfaceParams);
				playSurface.invalidate();
			} else {
				ScreenAdpter.Result result = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width, videoRl.getLayoutParams().height, mVideoWidth, mVideoHeight);
				mSurfaceHolder.setFixedSize(result.width, result.height);
				android.view.ViewGroup.LayoutParams surfaceParams = playSurface.getLayoutParams();
				surfaceParams.height = result.height;
				surfaceParams.width = result.width;
				playSurface.setLayoutParams(surfaceParams);
				playSurface.invalidate();
			}
			// 设置播放界面全屏 end
			/************* 艺术字提示框 **************/
			sharedPrefs = getSharedPreferences("189eys", Context.MODE_PRIVATE);
			boolean noShow2 = sharedPrefs.getBoolean("noShow2", false);
			if (!noShow2) {
				overlayH = (RelativeLayout) findViewById(R.id.overlay_h);
				noShowBtn2 = (ImageButton) findViewById(R.id.no_show2);
				overlayH.setVisibility(View.VISIBLE);
				overlayH.setBackgroundResource(R.drawable.play_h);
				noShowBtn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putBoolean("noShow2", true);
						editor.commit();
						overlayH.setVisibility(View.GONE);
					}
				});
				// The Thread is never started: it is only posted as a Runnable, so after 5 s its
				// run() executes on the main thread and sends 128.
				Thread autoHideThread = new Thread() {
					public void run() {
						handler.sendEmptyMessage(128);
					}
				};
				handler.postDelayed(autoHideThread, 5000);
			}
		}
	}

	// readExtras must run before the branch because playType and the STUN settings come from it.
	// For live play the STUN binding runs here on the main thread, before onStart uses the public
	// address in readMedia.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showProgressDialog(null);
		setContentView(R.layout.play);
		getVolume();
		readExtras();
		mContext = this;
		if (playType == 0) {
			initComponents();
			startTime = new Date().getTime();
			try {
				if (stunIp == null)
					stunIp = "";
				if (stunPort == null)
					stunPort = 3478;
				StunClient stunClient = new StunClient(stunIp, stunPort);
				DiscoveryInfo result = stunClient.binding(null);
				publicIpAddress = result.getPublicIpAddress();
				publicPort = result.getPublicPort();
				System.out.println(result.getLocalIpAddress() + " : " + result.getLocalPort() + "    " + result.getPublicIpAddress() + " : " + result.getPublicPort());

				// A blank public address from the primary server triggers the secondary; if that
				// also fails, the primary's values remain.
				if (result.getPublicIpAddress().trim().equals("")) {
					try {
						StunClient stunClient2 = new StunClient(subStunIp, subStunPort);
						result = stunClient2.binding(null);
						publicIpAddress = result.getPublicIpAddress();
						publicPort = result.getPublicPort();
						System.out.println(result.getLocalIpAddress() + " : " + result.getLocalPort() + "    " + result.getPublicIpAddress() + " : " + result.getPublicPort());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				try {
					StunClient stunClient2 = new StunClient(subStunIp, subStunPort);
					DiscoveryInfo result = stunClient2.binding(null);
					publicIpAddress = result.getPublicIpAddress();
					publicPort = result.getPublicPort();
					System.out.println(result.getLocalIpAddress() + " : " + result.getLocalPort() + "    " + result.getPublicIpAddress() + " : " + result.getPublicPort());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} else {
			initLocalComponents();
		}
		// The format is requested before the surface is created, so surfaceChanged normally
		// reports RGBX_8888.
		mSurfaceHolder.setFormat(PixelFormat.RGBX_8888); // force a pixel format
		PixelFormat info = new PixelFormat();
		PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
	}

	// Builds the live-play layout: voice list, title, back, snapshot/record, pan-tilt buttons,
	// speed and traffic bar, speak bars, volume and quality. It also sizes the video area to the
	// height left between the title, control and bottom bars, and is run again when leaving full
	// screen.
	private void initComponents() {
		voicelist = DbUtil.queryVoice(did);
		voiceListView = (ListView) findViewById(R.id.vioce_list_ly);
     	voiceListView.setAdapter(new VoiceAdapter(this, voicelist));
     	voiceListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap frees the current clip first; free() sleeps 1 s on the main thread so the
				// old thread can leave its loop before a new track replaces the shared audioTrack.
				TextView filepath_tv = (TextView) view.findViewById(R.id.voice_filepath_tv);
       	     	if(m_player != null){
            	 	m_player.free();
            	 	m_player = null;
				}
          	     	
           	    m_player = new PCMAudioTrack();
     	     	m_player.init(filepath_tv.getText().toString());
          	    m_player.start();
			}
       	
       });
		
		controlRl2 = (RelativeLayout) findViewById(R.id.control_rl2);

		bigTitleRl = (RelativeLayout) findViewById(R.id.big_title_rl);
		bigTitleTv = (TextView) findViewById(R.id.big_title_tv);
		bigTitleTv.setText(mVideoTitle);
		bigTitleTv.setTextColor(Color.WHITE);
		bigTitleTv.setTextSize(20f);
		bigTitleTv.setVisibility(View.VISIBLE);
		bigTitleRl.setVisibility(View.VISIBLE);
		/** 返回操作 **/
		bckRl = (RelativeLayout) findViewById(R.id.bck_rl);
		btnBck = (ImageButton) findViewById(R.id.btn_bck);
		// Returns false, so the press still reaches the click listener below.
		btnBck.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				}
				return false;
			}
		});
		btnBck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});
		bckRl.setVisibility(View.VISIBLE);

		controlRl = (RelativeLayout) findViewById(R.id.control_rl);
		btnRecord = (ImageButton) findViewById(R.id.btn_record);
		btnRecord.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (photoMode) {
						v.setBackgroundResource(R.drawable.control_photo_press);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (photoMode) {
						v.setBackgroundResource(R.drawable.control_photo);
					}
				}
				return false;
			}
		});
		// In snapshot mode the frame is saved as a PNG named after the title and timestamp; in
		// record mode each click toggles recording.
		btnRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// photoMode true means snapshot mode; false means video recording mode.
				if (photoMode) {
					Toast.makeText(getApplicationContext(), "视频抓拍中……", Toast.LENGTH_SHORT).show();
					File imgDir = new File(MainActivity.IMG_PATH);
					if (!imgDir.exists()) {
						imgDir.mkdirs();
					}
					String filename = mVideoTitle + "-" + sdf.format(new Date()) + ".png";
					filePath = imgDir.getAbsolutePath() + "/" + filename;
					// On success a type-0 row is added and message 100 shows the saved path.
					boolean snapshot = mLibVLC.takeSnapShot(filePath, mVideoWidth, mVideoHeight);
					if (snapshot) {
						DbUtil.insertRecord(did, 0, filename, filePath);
						handler.sendEmptyMessage(100);
					} else {
						Toast.makeText(getApplicationContext(), "视频抓拍失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Stopping clears isRecording, which also ends the blinking loop; the finished
					// file's path arrives later with the RecordFinished event.
					if (isRecording) {
						isRecording = false;
						v.setBackgroundResource(R.drawable.record);
						isRecording = false;
						mLibVLC.StopRecording();
					} else {
						v.setBackgroundResource(R.drawable.record_press);
						if (!isRecording) {
							isRecording = true;
							File videoDir = new File(MainActivity.VIDEO_PATH);
							if (!videoDir.exists()) {
								videoDir.mkdirs();
							}
							// No extension is added here; the row written for a recording uses the
							// path delivered by RecordFinished.
							String filename = mVideoTitle + "-" + sdf.format(new Date());
							filePath = videoDir.getAbsolutePath() + "/" + filename;
							if (mLibVLC.isRecordable() && mLibVLC.StartRecording(filePath)) {
								Toast.makeText(getApplicationContext(), "开始录像……", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), "录像失败", Toast.LENGTH_SHORT).show();
							}
						}
						// Blinks the record button via message 82 every 500 ms until isRecording
						// is cleared.
						Thread flashing = new Thread() {
							public void run() {
								while (isRecording) {
									try {
										handler.sendEmptyMessage(82);
										sleep(500);
									} catch (Exception e) {
									}
								}
							}
						};
						flashing.start();
					}
				}
			}
		});

		btnUp = (ImageButton) findViewById(R.id.btn_up);
		btnDown = (ImageButton) findViewById(R.id.btn_down);
		btnLeft = (ImageButton) findViewById(R.id.btn_left);
		btnRight = (ImageButton) findViewById(R.id.btn_right);
		if (cloudsControlFlag.toUpperCase().equals("Y")) {
			OnClickListener controlListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					int ptz = 0; // 0-停止 1-上 2-下 3-左 4-右
					switch (v.getId()) {
					case R.id.btn_up:
						ptz = 1;
						break;
					case R.id.btn_down:
						ptz = 2;
						break;
					case R.id.btn_left:
						ptz = 3;
						break;
					case R.id.btn_right:
						ptz = 4;
						break;
					}
					// The direction is sent at once from the click, on the main thread, and a
					// worker thread sends the stop command (0) after 2 s, so each press moves the
					// camera for about 2 s.
					ptzControl(ptz);
					new Thread() {
						public void run() {
							try {
								sleep(2000);
								ptzControl(0);
							} catch (Exception e) {
							}
						}
					}.start();
				}
			};
			// Only swaps pressed and released images; returning false lets the click listener run.
			OnTouchListener onTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						switch (v.getId()) {
						case R.id.btn_up:
							v.setBackgroundResource(R.drawable.control_up_press);
							break;
						case R.id.btn_down:
							v.setBackgroundResource(R.drawable.control_down_press);
							break;
						case R.id.btn_left:
							v.setBackgroundResource(R.drawable.control_left_press);
							break;
						case R.id.btn_right:
							v.setBackgroundResource(R.drawable.control_right_press);
							break;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						switch (v.getId()) {
						case R.id.btn_up:
							v.setBackgroundResource(R.drawable.control_up);
							break;
						case R.id.btn_down:
							v.setBackgroundResource(R.drawable.control_down);
							break;
						case R.id.btn_left:
							v.setBackgroundResource(R.drawable.control_left);
							break;
						case R.id.btn_right:
							v.setBackgroundResource(R.drawable.control_right);
							break;
						}
					}
					return false;
				}
			};
			btnUp.setOnClickListener(controlListener);
			btnDown.setOnClickListener(controlListener);
			btnLeft.setOnClickListener(controlListener);
			btnRight.setOnClickListener(controlListener);
			btnUp.setOnTouchListener(onTouchListener);
			btnDown.setOnTouchListener(onTouchListener);
			btnLeft.setOnTouchListener(onTouchListener);
			btnRight.setOnTouchListener(onTouchListener);
		} else {
			btnUp.setVisibility(View.GONE);
			btnDown.setVisibility(View.GONE);
			btnLeft.setVisibility(View.GONE);
			btnRight.setVisibility(View.GONE);
		}
		controlRl.setVisibility(View.VISIBLE);

		speedRl = (RelativeLayout) findViewById(R.id.speed_rl);
		speedTv = (TextView) findViewById(R.id.speed_tv);
		dataflowTv = (TextView) findViewById(R.id.data_flow_tv);
		speedTv.setTextColor(Color.BLACK);
		speedTv.setTextSize(15f);
		dataflowTv.setTextColor(Color.BLACK);
		dataflowTv.setTextSize(15f);
		speedRl.setBackgroundDrawable(getResources().getDrawable(R.color.gainsboro));
		speedRl.setVisibility(View.VISIBLE);
		// Drives the once-a-second speed and data-flow refresh through message 81. Leaving full
		// screen runs this again: the new thread replaces the old one, whose loop then ends, as
		// it does once the screen is finishing.
		updateTimeThread = new Thread() {
			public void run() {
				while (updateTimeThread == this && !isFinishing()) {
					handler.sendEmptyMessage(81);
					try {
						sleep(1000);
					} catch (Exception e) {
					}
				}
			}
		};
		updateTimeThread.start();
		
		bottomRl = (RelativeLayout) findViewById(R.id.bottom_rl);
		speakRl = (RelativeLayout) findViewById(R.id.bottom_rl_speak);
		btnSpeak = (ImageButton) findViewById(R.id.speak);
		if(voicePlayFlag.equals("0")) {
			btnSpeak.setVisibility(View.GONE);
		}else {
			btnSpeak.setVisibility(View.VISIBLE);
		}
		// Swaps the bottom bar and the default controls for the push-to-talk bar and the voice
		// list; the keyboard button below reverses it.
		btnSpeak.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomRl.setVisibility(View.GONE);
				speakRl.setVisibility(View.VISIBLE);
				controlRl2.setVisibility(View.GONE);
				voiceListView.setVisibility(View.VISIBLE);
			}
		});
		
		btnKeyBoard = (ImageButton) findViewById(R.id.keyboard);
		btnKeyBoard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomRl.setVisibility(View.VISIBLE);
				speakRl.setVisibility(View.GONE);
				controlRl2.setVisibility(View.VISIBLE);
				voiceListView.setVisibility(View.GONE);
			}
		});
		
		btnSpeaking = (Button) findViewById(R.id.btnSpeaking);
		// Press starts a capture; release or a cancelled gesture stops it and converts and uploads
		// the clip. Returning false keeps the button's own press handling.
		btnSpeaking.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startRecording();
					Log.i("LISE", "ACTION_DOWN") ;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopRecording();
					Log.i("LISE", "ACTION_UP") ;
					
					break;
				}
				return false;
			}
		});
		
		btnPhoto = (ImageButton) findViewById(R.id.btn_photo);
		btnPhoto.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (photoMode) {
						v.setBackgroundResource(R.drawable.btn_photo_press);
					} else {
						v.setBackgroundResource(R.drawable.btn_camera_press);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (photoMode) {
						v.setBackgroundResource(R.drawable.btn_photo);
					} else {
						v.setBackgroundResource(R.drawable.btn_camera);
					}
				}
				return false;
			}
		});
		// Toggles photoMode and sets both buttons' images to the new mode; refused while recording
		// so a recording cannot lose its stop control.
		btnPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRecording) {
					Toast.makeText(mContext, "正在录制中，不可切换为抓屏模式", Toast.LENGTH_SHORT).show();
				} else {
					if (photoMode) {
						photoMode = false;
						v.setBackgroundResource(R.drawable.btn_camera);
						btnRecord.setBackgroundResource(R.drawable.record);
					} else {
						photoMode = true;
						btnRecord.setBackgroundResource(R.drawable.control_photo);
						v.setBackgroundResource(R.drawable.btn_photo);
					}
				}
			}
		});
		btnVolume = (ImageButton) findViewById(R.id.btn_volume);
		// Muting reads the current level into mVolume before setting 0, so unmuting restores that
		// level.
		btnVolume.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isMute) {
					getVolume();
					setVolume(0);
					isMute = true;
					btnVolume.setBackgroundResource(R.drawable.btn_volume_off);
				} else {
					isMute = false;
					setVolume(mVolume);
					btnVolume.setBackgroundResource(R.drawable.btn_volume_on);
				}
			}
		});
		btnQuality = (ImageButton) findViewById(R.id.btn_quality);
		if (isHighQulity) {
			btnQuality.setBackgroundResource(R.drawable.btn_quality_high);
		} else {
			btnQuality.setBackgroundResource(R.drawable.btn_quality_low);
		}
		// Stream type 2 is the smooth stream and 1 the high-definition one. New URLs are fetched
		// first, synchronously on the main thread, then the player is stopped and changeQuality
		// set; the Stopped event handler reloads from those URLs.
		btnQuality.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHighQulity) {
					isHighQulity = false;
					btnQuality.setBackgroundResource(R.drawable.btn_quality_low);
					showProgressDialog("切换到流畅模式");
					getRtspUrlByQuality(2);
				} else {
					isHighQulity = true;
					btnQuality.setBackgroundResource(R.drawable.btn_quality_high);
					showProgressDialog("切换到高清模式");
					getRtspUrlByQuality(1);
				}
				if(mLibVLC == null) {
					Log.d(TAG, "=========================++mLibVLC == null++==============================================");
				}
				
				mLibVLC.stop();
				changeQuality = true;
			}
		});
		btnQuality.setVisibility(View.VISIBLE);
		bottomRl.setVisibility(View.VISIBLE);

		videoRl = (RelativeLayout) findViewById(R.id.video_rl);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int resolutionH = dm.heightPixels;
		// Example: a 1920-pixel display with 100, 300 and 150 pixel bars leaves 1920 - 550 = 1370
		// pixels for the video area.
		int height = resolutionH - bigTitleRl.getLayoutParams().height - controlRl.getLayoutParams().height - bottomRl.getLayoutParams().height;
		// 设置视频显示区域的大小和位置
		android.view.ViewGroup.LayoutParams params = videoRl.getLayoutParams();
		params.height = height;
		params.width = dm.widthPixels;
		videoRl.setLayoutParams(params);
		playSurface = (SurfaceView) findViewById(R.id.playSurface);
		mSurfaceHolder = playSurface.getHolder();
		mSurfaceHolder.addCallback(this);

		playSurface.setOnTouchListener(this);
		// 设置该组件让屏幕不会自动关闭
		playSurface.setKeepScreenOn(true);
		playSurface.setOnClickListener(this);
		android.view.ViewGroup.LayoutParams surfaceParams = playSurface.getLayoutParams();
		surfaceParams.height=height;
		surfaceParams.width=dm.widthPixels;
		playSurface.setLayoutParams(surfaceParams);

		videoW = surfaceParams.width;
		videoH = surfaceParams.height;
		
		// The activity itself is the gesture listener, so flings reach onFling.
		detector = new GestureDetector(this);  

		((RelativeLayout.LayoutParams)speedRl.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.control_rl);

		sharedPrefs = getSharedPreferences("189eys", Context.MODE_PRIVATE);
		boolean noShow1 = sharedPrefs.getBoolean("noShow1", false);
		if (!noShow1) {
			overlayV = (RelativeLayout) findViewById(R.id.overlay_v);
			noShowBtn1 = (ImageButton) findViewById(R.id.no_show1);
			overlayV.setVisibility(View.VISIBLE);
			overlayV.setBackgroundResource(R.drawable.play_v);
			noShowBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putBoolean("noShow1", true);
					editor.commit();
					overlayV.setVisibility(View.GONE);
				}
			});
			// Posted as a Runnable, as in playForFullScreen, so the vertical hint hides after 5 s
			// on the main thread.
			Thread autoHideThread = new Thread() {
				public void run() {
					handler.sendEmptyMessage(121);
				}
			};
			handler.postDelayed(autoHideThread, 5000);
		}
	}

	// Builds the playback layout used for any playType other than 0: title, back, seek bar,
	// 10-second rewind and forward, pause and volume. It sizes the video area to the height left
	// between the title, progress and bottom bars, placed just below the title.
	private void initLocalComponents() {
		bigTitleRl = (RelativeLayout) findViewById(R.id.big_title_rl);
		bigTitleTv = (TextView) findViewById(R.id.big_title_tv);
		bigTitleTv.setText(mVideoTitle);
		bigTitleTv.setTextColor(Color.WHITE);
		bigTitleTv.setTextSize(20f);
		bigTitleTv.setVisibility(View.VISIBLE);
		bigTitleRl.setVisibility(View.VISIBLE);
		bigTitleRl.setOnClickListener(this);
		/** 返回操作 **/
		bckRl = (RelativeLayout) findViewById(R.id.bck_rl);
		btnBck = (ImageButton) findViewById(R.id.btn_bck);
		btnBck.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				}
				return false;
			}
		});
		btnBck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});
		bckRl.setVisibility(View.VISIBLE);
		progressRl = (RelativeLayout) findViewById(R.id.process_rl);
		progressTv = (TextView) findViewById(R.id.progress_tv);
		progressBar = (SeekBar) findViewById(R.id.play_progressbar);
		// Seeks only for user drags; the bar's programmatic updates from message 88 have fromUser
		// false and so do not seek back.
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && mLibVLC != null) {
					mLibVLC.setTime(progress);
					showVideoTime(progress, (int) mLibVLC.getLength());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		bottomRl1 = (RelativeLayout) findViewById(R.id.bottom1_rl);
		btnPhoto1 = (ImageButton) findViewById(R.id.btn_photo1);
		btnPhoto1.setVisibility(View.GONE);
		btnPhoto1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.btn_photo_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.btn_photo);
				}
				return false;
			}
		});
		btnPhoto1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		btnRew = (ImageButton) findViewById(R.id.btn_rew);
		btnRew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "回放10秒", Toast.LENGTH_SHORT).show();
				// Example: at 7000 ms a rewind gives -3000, clamped to 0.
				long skip = mLibVLC.getTime()-10*1000;
				long length = mLibVLC.getLength();
				if(skip<0) {
					skip = 0;
				}
				mLibVLC.setTime(skip);
				showVideoTime((int)skip,(int)length);
			}
		});

		btnPause = (ImageButton) findViewById(R.id.btn_pause);
		btnFf = (ImageButton) findViewById(R.id.btn_ff);
		btnFf.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "快进10秒", Toast.LENGTH_SHORT).show();
				// Forward past the end is clamped to the media length.
				long skip = mLibVLC.getTime()+10*1000;
				long length = mLibVLC.getLength();
				if(skip>length) {
					skip = length;
				}
				mLibVLC.setTime(skip);
				showVideoTime((int)skip,(int)length);
			}
		});

		progressRl.setVisibility(View.VISIBLE);
		bottomRl1.setVisibility(View.VISIBLE);

		btnVolume1 = (ImageButton) findViewById(R.id.btn_volume1);
		btnVolume1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isMute) {
					isMute = true;
					getVolume();
					btnVolume1.setBackgroundResource(R.drawable.btn_volume_off);
					setVolume(0);
				} else {
					isMute = false;
					btnVolume1.setBackgroundResource(R.drawable.btn_volume_on);
					setVolume(mVolume);
				}
			}
		});
		// Pausing lets the screen turn off; resuming keeps it on again.
		btnPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying) {
					isPlaying = false;
					btnFf.setBackgroundResource(R.drawable.btn_ff);
					btnRew.setBackgroundResource(R.drawable.btn_rew);
					mLibVLC.pause();
					playSurface.setKeepScreenOn(false);
					v.setBackgroundResource(R.drawable.play1);
				} else {
					isPlaying = true;
					mLibVLC.play();
					playSurface.setKeepScreenOn(true);
					v.setBackgroundResource(R.drawable.btn_pause);
				}
			}
		});

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int resolutionH = dm.heightPixels;
		int height = resolutionH - bigTitleRl.getLayoutParams().height - progressRl.getLayoutParams().height - bottomRl1.getLayoutParams().height;

		detector = new GestureDetector(this);
		playSurface = (SurfaceView) findViewById(R.id.playSurface);
		playSurface.getHolder().addCallback(this);
		mSurfaceHolder = playSurface.getHolder();
		mSurfaceHolder.addCallback(this);
		playSurface.setOnTouchListener(this);
		playSurface.setKeepScreenOn(true);
		playSurface.setOnClickListener(this);
		android.view.ViewGroup.LayoutParams params = playSurface.getLayoutParams();
		params.height = height;
		params.width = dm.widthPixels;
		playSurface.setLayoutParams(params);

		videoRl = (RelativeLayout) findViewById(R.id.video_rl);
		// A new params object replaces the old one, with a top margin equal to the title bar's
		// height.
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(dm.widthPixels, height);
		videoParams.topMargin = bigTitleRl.getLayoutParams().height;
		videoRl.setLayoutParams(videoParams);
		videoRl.setVisibility(View.VISIBLE);
		videoRl.setOnClickListener(this);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	// Runs on every surface size change, including after rotation, and reattaches the player to
	// the current Surface each time.
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (format == PixelFormat.RGBX_8888)
			Log.d(TAG, "Pixel format is RGBX_8888");
		else if (format == PixelFormat.RGB_565)
			Log.d(TAG, "Pixel format is RGB_565");
		else if (format == ImageFormat.YV12)
			Log.d(TAG, "Pixel format is YV12");
		else
			Log.d(TAG, "Pixel format is other/unknown");
		mLibVLC.attachSurface(holder.getSurface(), this);
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
	}

	// Detaching here stops the player drawing into a surface that is being released.
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mLibVLC != null) {
			mLibVLC.detachSurface();
		}
	}

	// Copies every intent extra into fields. The direct URL is read from the extra named
	// "derictPlayUrl", and missing or non-numeric STUN ports fall back to 3478.
	private void readExtras() {
		mVideoTitle = this.getIntent().getStringExtra("videoTitle");
		localPlayUrl = this.getIntent().getStringExtra("localPlayUrl");
		relayPlayUrl = this.getIntent().getStringExtra("relayPlayUrl");
		directPlayUrl = this.getIntent().getStringExtra("derictPlayUrl");
		did = this.getIntent().getStringExtra("did");
		cloudsControlFlag = this.getIntent().getStringExtra("cloudsControlFlag");
		voicePlayFlag = this.getIntent().getStringExtra("voicePlayFlag");
		playType = Integer.valueOf(this.getIntent().getStringExtra("playType"));
		account = this.getIntent().getStringExtra("account");
		loginSession = this.getIntent().getStringExtra("loginSession");
		channelNo = this.getIntent().getStringExtra("channelNo");
		stunIp = this.getIntent().getStringExtra("stunIp");
		voiceBaseUrl = this.getIntent().getStringExtra("voiceBaseUrl");
		try {
			stunPort = Integer.valueOf(this.getIntent().getStringExtra("stunPort"));
		} catch (Exception e) {
			stunPort = 3478;
		}
		subStunIp = this.getIntent().getStringExtra("subStunIp");
		try {
			subStunPort = Integer.valueOf(this.getIntent().getStringExtra("subStunPort"));
		} catch (Exception e) {
			subStunPort = 3478;
		}
	}

	// Called by LibVLC with the decoded size; a zero width or height is ignored. The resize is
	// posted as 118 to mHandler so the view change runs on the main looper.
	public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
		if (width * height == 0)
			return;
		mVideoHeight = height;
		mVideoWidth = width;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		Log.d(TAG, "mVideoHeight: " + mVideoHeight + "  mVideoWidth: " + mVideoWidth + "  mVideoVisibleHeight: " + mVideoVisibleHeight + "   mVideoVisibleWidth: " + mVideoVisibleWidth);
		Message msg = mHandler.obtainMessage(118);
		mHandler.sendMessage(msg);
	}
	@Override
	protected void onStart() {
		super.onStart();

		/*
		 * Create a new media player.
		 */
		try {
			mLibVLC = Util.getLibVlcInstance();
			mLibVLC.setIomx(false);
		} catch (LibVlcException e) {
			Log.i(TAG, "LibVLC.getInstance() error:" + e.toString());
			e.printStackTrace();
			return;
		}

		EventHandler em = EventHandler.getInstance();
		em.addHandler(mEventHandler);
		if (mLibVLC != null) {
			try {
				int IPstatus = -1;
				if (localPlayUrl != null && !localPlayUrl.trim().equals("") && !localPlayUrl.contains("0.0.0.0")) {
					String[] localIP_Port = localPlayUrl.substring(7, localPlayUrl.lastIndexOf("/")).split(":");
					try {
						socket = new Socket();
						socket.connect(new InetSocketAddress(localIP_Port[0], Integer.valueOf(localIP_Port[1])), 1000);
						IPstatus = 0;
					} catch (Exception e) {
						IPstatus = -1;
						e.printStackTrace();
					}
				}
				
				if(IPstatus == 0) {
					Log.d(TAG, "使用localPlayUrl播放视频");
					String pathUri = LibVLC.nativeToURI(localPlayUrl);
					mLibVLC.readMedia(pathUri,false,publicIpAddress,publicPort,true);
					playUrlType = 2;
				}else {
					if (directPlayUrl != null && !directPlayUrl.trim().equals("") && !directPlayUrl.contains("0.0.0.0")) {
						Log.d(TAG, "使用directPlayUrl播放视频");
						String pathUri = LibVLC.nativeToURI(directPlayUrl);
						mLibVLC.readMedia(pathUri, false,publicIpAddress,publicPort, true);
						playUrlType = 0;
					} else {
						if (relayPlayUrl != null && !relayPlayUrl.trim().equals("") && !relayPlayUrl.contains("0.0.0.0")) {
							Log.d(TAG, "使用relayPlayUrl播放视频");
							String pathUri = LibVLC.nativeToURI(relayPlayUrl);
							mLibVLC.readMedia(pathUri, false, publicIpAddress, publicPort, false);
							playUrlType = 1;
						}
					}
				} 
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
		}
	}

	SharedPreferences sharedPrefs;

	@Override
	public void onPause() {
		super.onPause();
		// Pausing here and playing again in onResume keeps the stream position across Home; the
		// screen may sleep while paused.
		if (mLibVLC != null) {
			try {
				mLibVLC.pause();
				playSurface.setKeepScreenOn(false);
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLibVLC != null) {
			try {
				mLibVLC.play();
				playSurface.setKeepScreenOn(true);
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
		}
	}
	// Two taps on the surface within 500 ms toggle full screen. The very first tap only records
	// its time, so the first toggle takes a third tap; after a toggle the count restarts from 0.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playSurface:
			if (lastClickTime == -1) {
				lastClickTime = System.currentTimeMillis();
				break;
			}
			long nowTime = System.currentTimeMillis();
			if (nowTime - lastClickTime > 500) {
				clickCount = 0;
			}
			clickCount++;
			if (clickCount == 2) {
				playForFullScreen();
				clickCount = 0;
			}
			lastClickTime = System.currentTimeMillis();
			break;
		}
	}

	// Formats milliseconds as HH:MM:SS with two-digit fields and ASCII digits through the US
	// locale. Example: -125000 gives 125 s, so 0 hours, 2 minutes, 5 seconds, shown as
	// "-00:02:05".
	public static String millisToString(long millis) {
		boolean negative = millis < 0;
		millis = Math.abs(millis);
		millis /= 1000;
		int sec = (int) (millis % 60);
		millis /= 60;
		int min = (int) (millis % 60);
		millis /= 60;
		int hours = (int) millis;
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		format.applyPattern("00");
		String time = (negative ? "-" : "") + format.format(hours) + ":" + format.format(min) + ":" + format.format(sec);
		return time;
	}

	/** re-press back to exit */
	private long exitTime;

	/* 重写按键监听事件 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次返回", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else
				stop();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Called after a player error to try the next URL: local falls to direct or relay, direct
	// falls to relay, and relay gives up with a timeout message and stop() after 1.5 s. Example: a
	// failing direct URL switches to relay, and a second error then closes the screen.
	private void loadMedia() {
		if(mLibVLC != null) {
			if (playUrlType == 2) {
				Log.d(TAG, "不能从localPlayUrl" + directPlayUrl + "播放视频，切换到directPlayUrl");
				if (directPlayUrl != null && !directPlayUrl.trim().equals("") && !directPlayUrl.contains("0.0.0.0")) {
					String pathUri = LibVLC.nativeToURI(directPlayUrl);
					mLibVLC.readMedia(pathUri, false,publicIpAddress,publicPort, false);
					playUrlType = 0;
				} else if (relayPlayUrl != null && !relayPlayUrl.trim().equals("") && !relayPlayUrl.contains("0.0.0.0")) {
					String pathUri = LibVLC.nativeToURI(relayPlayUrl);
					mLibVLC.readMedia(pathUri, false, publicIpAddress, publicPort, false);
					playUrlType = 1;
				} else {
					Log.d(TAG, "不能从relayPlayUrl" + relayPlayUrl + "播放视频，退出应用");
					hideProgressDialog();
					showProgressDialog("连接设备超时");
					new Thread() {
						public void run() {
							try {
								sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {
							}
						}
					}.start();
				}
			} else if (playUrlType == 0) {
				Log.d(TAG, "不能从directPlayUrl" + directPlayUrl + "播放视频，切换到relayPlayUrl");
				if (relayPlayUrl != null && !relayPlayUrl.trim().equals("") && !relayPlayUrl.contains("0.0.0.0")) {
					String pathUri = LibVLC.nativeToURI(relayPlayUrl);
					mLibVLC.readMedia(pathUri, false, publicIpAddress, publicPort, false);
					playUrlType = 1;
				} else {
					Log.d(TAG, "不能从relayPlayUrl" + relayPlayUrl + "播放视频，退出应用");
					hideProgressDialog();
					showProgressDialog("连接设备超时");
					new Thread() {
						public void run() {
							try {
								sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {
							}
						}
					}.start();
				}
			} else if (playUrlType == 1) {
				Log.d(TAG, "不能从relayPlayUrl" + relayPlayUrl + "播放视频，退出应用");
				hideProgressDialog();
				showProgressDialog("连接设备超时");
				new Thread() {
					public void run() {
						try {
							sleep(1500);
							PlayActivity.this.stop();
						} catch (Exception e) {
						}
					}
				}.start();
			}
		}
	}

	// Asks the service for new play URLs at the given stream type, wrapping each argument as a
	// value with a type name. Result 0 replaces all three URLs, 2 and 11 show a message and stop
	// after 1.5 s, and any other result leaves the URLs as they were. It runs on the caller's
	// thread and only logs exceptions.
	private void getRtspUrlByQuality(int quality) {
		try {
			JSONObject params = new JSONObject();
			JSONObject accountParam = new JSONObject();
			accountParam.put("value", account);
			accountParam.put("type", "string");

			JSONObject loginSessionParam = new JSONObject();
			loginSessionParam.put("value", loginSession);
			loginSessionParam.put("type", "string");

			JSONObject devIdParam = new JSONObject();
			devIdParam.put("value", did);
			devIdParam.put("type", "string");

			JSONObject streamTypeParam = new JSONObject();
			streamTypeParam.put("value", quality + "");
			streamTypeParam.put("type", "int");

			JSONObject channelNoParam = new JSONObject();
			channelNoParam.put("value", channelNo);
			channelNoParam.put("type", "int");

			JSONObject getPlayUrlReq = new JSONObject();
			getPlayUrlReq.put("Account", accountParam);
			getPlayUrlReq.put("LoginSession", loginSessionParam);
			getPlayUrlReq.put("DevID", devIdParam);
			getPlayUrlReq.put("StreamType", streamTypeParam);
			getPlayUrlReq.put("ChannelNo", channelNoParam);

			params.put("getPlayUrlHXReq", getPlayUrlReq);

			// The reply is read as Body, then getPlayUrlHXRes, then its Result, which is parsed
			// from its string form.
			Map<String, Object> result = WsUtil.callWs(WsUtil.serviceURL, WsUtil.nameSpace, "getPlayUrlHX", 110, params, "");
			if (result != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> getPlayUrlRes = (Map<String, Object>) ((Map<String, Object>) result.get("Body")).get("getPlayUrlHXRes");
				Integer res = Integer.valueOf(getPlayUrlRes.get("Result").toString());
				if (res == 0) {
					directPlayUrl = (String) getPlayUrlRes.get("DirectPlayUrl");
					relayPlayUrl = (String) getPlayUrlRes.get("RelayPlayUrl");
					localPlayUrl = (String) getPlayUrlRes.get("LocalPlayUrl");
				} else if (res == 2) {
					showProgressDialog("登录超时");
					new Thread() {
						public void run() {
							try {
								sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {
							}
						}
					}.start();
				} else if (res == 11) {
					showProgressDialog("您的账户已在其他手机或平板上登录，请重新登录!");
					new Thread() {
						public void run() {
							try {
								sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {
							}
						}
					}.start();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	// Tells the service to play an uploaded clip on the device, sending the file id without
	// extension, its URL and the raw μ-law byte count as FileLength. It is called from the upload
	// thread.
	private void playVoice(String fileId, String fileUrl, long audiolength) {
		try {
			JSONObject params = new JSONObject();
			JSONObject accountParam = new JSONObject();
			accountParam.put("value", account);
			accountParam.put("type", "string");
			JSONObject loginSessionParam = new JSONObject();
			loginSessionParam.put("value", loginSession);
			loginSessionParam.put("type", "string");
			JSONObject devIdParam = new JSONObject();
			devIdParam.put("value", did);
			devIdParam.put("type", "string");
			JSONObject channelNoParam = new JSONObject();
			channelNoParam.put("value", channelNo);
			channelNoParam.put("type", "int");
			JSONObject fileIdParam = new JSONObject();
			fileIdParam.put("value", fileId);
			fileIdParam.put("type", "string");
			JSONObject fileURLParam = new JSONObject();
			fileURLParam.put("value", fileUrl);
			fileURLParam.put("type", "string");
			JSONObject fileLengthParam = new JSONObject();
			fileLengthParam.put("value", audiolength);
			fileLengthParam.put("type", "int");

			JSONObject request = new JSONObject();
			request.put("Account", accountParam);
			request.put("LoginSession", loginSessionParam);
			request.put("DevID", devIdParam);
			request.put("ChannelNo", channelNoParam);
			request.put("FileID", fileIdParam);
			request.put("FileURL", fileURLParam);
			request.put("FileLength", fileLengthParam);

			params.put("voiceControlReq", request);

			Map<String, Object> result = WsUtil.callWs(WsUtil.serviceURL, WsUtil.nameSpace, "voiceControl", 110, params, "");
			if (result != null) {
				@SuppressWarnings({ "unchecked", "unused" })
				Map<String, Object> body = (Map<String, Object>) result.get("Body");
				Integer res = 0;
				if (res == 0) {
				} else if (res == 2) {
					showProgressDialog("登录超时");
					new Thread() {
						public void run() {
							try {
								sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {
							}
						}
					}.start();
				} else if (res == 11) {
					showProgressDialog("您的账户已在其他手机或平板上登录，请重新登录!");
					new Thread() {
						public void run() {
							try {
								sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {
							}
						}
					}.start();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	// Sends one direction code (0 stop, 1 up, 2 down, 3 left, 4 right) to the service on the
	// caller's thread: the main thread for clicks and flings, worker threads for the delayed stop.
	// Result 2 or 11 closes the screen after a message, and -1 posts 133.
	private void ptzControl(int ptz) {
		try {
			JSONObject params = new JSONObject();
			JSONObject accountParam = new JSONObject();
			accountParam.put("value", account);
			accountParam.put("type", "string");

			JSONObject loginSessionParam = new JSONObject();
			loginSessionParam.put("value", loginSession);
			loginSessionParam.put("type", "string");

			JSONObject devIdParam = new JSONObject();
			devIdParam.put("value", did);
			devIdParam.put("type", "string");

			JSONObject ptzDirectionParam = new JSONObject();
			ptzDirectionParam.put("value", ptz + "");
			ptzDirectionParam.put("type", "int");

			JSONObject channelNoParam = new JSONObject();
			channelNoParam.put("value", channelNo);
			channelNoParam.put("type", "int");

			JSONObject ptzControlReq = new JSONObject();
			ptzControlReq.put("Account", accountParam);
			ptzControlReq.put("LoginSession", loginSessionParam);
			ptzControlReq.put("DevID", devIdParam);
			ptzControlReq.put("PtzDirection", ptzDirectionParam);
			ptzControlReq.put("ChannelNo", channelNoParam);

			params.put("ptzControlReq", ptzControlReq);

			Map<String, Object> result = WsUtil.callWs(WsUtil.serviceURL, WsUtil.nameSpace, "ptzControl", 110, params, "");
			if (result != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> ptzControlRes = (Map<String, Object>) ((Map<String, Object>) result.get("Body")).get("ptzControlRes");
				Integer res = Integer.valueOf(ptzControlRes.get("Result").toString());
				if (res == 0) {
				} else if (res == 2) {
					showProgressDialog("登录超时");
					new Thread() {
						public void run() {
							try {
								sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {
							}
						}
					}.start();
				} else if (res == 11) {
					showProgressDialog("您的账户已在其他手机或平板上登录，请重新登录!");
					new Thread() {
						public void run() {
							try {
								sleep(1500);
								PlayActivity.this.stop();
							} catch (Exception e) {
							}
						}
					}.start();
				} else if (res == -1) {
					handler.sendEmptyMessage(133);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	/*
	 * 手势监听：在视频上滑动控制云台PTZ转动
	 */
	private GestureDetector detector;  
	// 触摸屏被按下  
	@Override  
	public boolean onTouch(View v, MotionEvent event) {  
	    // Every touch on the surface passes through the detector; its false results for the
	    // callbacks here leave the surface's own click handling working, so double-taps still
	    // reach onClick.
	    return detector.onTouchEvent(event);  
	}  
	// 用户轻触触摸屏时的回调  
	@Override  
	public boolean onDown(MotionEvent e) {  
	    return false;  
	}  
	long lastFlingTime = 0;
	// 当用户手指在触摸屏上迅速移动，并且松开的时候的回调  
	@Override  
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// At most one command per 2 s, judged by finger displacement rather than velocity: moves
		// under 50 pixels on both axes are ignored, and the larger axis wins. Example: from
		// (400,300) to (250,320) gives x = 150 and y = -20, so ptz 3 (left); a stop follows 2 s
		// later.
		long currTime = new Date().getTime();
		if(currTime - lastFlingTime >= 2000) {
			lastFlingTime = currTime;
			int ptz = 0;
			float xDistance = e1.getX()-e2.getX();
			float yDistance = e1.getY()-e2.getY();
			Log.d(TAG, (xDistance)+"    "+(yDistance));
			if(!(Math.abs(xDistance) < 50 && Math.abs(yDistance) < 50)) {
				if(Math.abs(xDistance) >= Math.abs(yDistance)) {
					if(xDistance > 0) {
						ptz = 3;
					} else {
						ptz = 4;
					}
				} else {
					if(yDistance < 0) {
						ptz = 2;
					} else {
						ptz = 1;
					}
				}
				ptzControl(ptz);
				new Thread() {
					public void run() {
						try {
							sleep(2000);
							ptzControl(0);
						} catch (Exception e) {
						}
					}
				}.start();
			}
		}
		return false;
	}  
	// 当用户长按触摸屏时的回调  
	@Override  
	public void onLongPress(MotionEvent e) {}  
	// 当用户按住触摸屏，并且移动时的回调  
	@Override  
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {  
	    return false;  
	}

	@Override  
	public void onShowPress(MotionEvent e) {}  
	// 用户轻触触摸屏，由1个MotionEvent ACTION_UP触发  
	@Override  
	public boolean onSingleTapUp(MotionEvent e) {  
	    return false;  
	}
	
	@Override
	protected void onStop() {
		// If the stream is still muted on leaving, the saved level is written back so the device
		// does not stay silent.
		if(getVolume() == 0) {
			setVolume(mVolume);
		}
		super.onStop();
	}
	// Builds a fresh microphone recorder on each press, using the minimum buffer for the 8 kHz
	// mono 16-bit format.
	public void createAudioRecord(){
		recBufSize = AudioRecord.getMinBufferSize(sampleRate,
				channelConfiguration, audioEncoding);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				channelConfiguration, audioEncoding,
				recBufSize);
	}
	// Capture runs on its own thread and stops when isSpeaking becomes false.
	private void startRecording() {
		// The recorder is started before the flag and the thread, so the thread's first read finds
		// it running.
		createAudioRecord();
		audioRecord.startRecording();
		isSpeaking = true;
		recordingThread = new Thread(new Runnable() {

			public void run() {
				writeAudioDataToFile();
			}
		}, "AudioRecorder Thread");
		recordingThread.start();
	}

	// Each pass reads recBufSize bytes of 16-bit samples, turns them into shorts and encodes each
	// sample as one μ-law byte, appending ulawData to the temp file. Example: a 640-byte buffer
	// holds 320 samples and writes 320 bytes. The loop ends once isSpeaking is cleared.
	private void writeAudioDataToFile() {
		byte data[] = new byte[recBufSize];
		byte ulawData[] = new byte[recBufSize/2];
		String filename = getTempFilename();
		FileOutputStream os = null;

		try {
			os = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (null != os) {
			while (isSpeaking) {
				int read = audioRecord.read(data, 0, recBufSize);

				if (AudioRecord.ERROR_INVALID_OPERATION != read) {
					try {
						short[] shortArray = BufferUtils.byteToShortArray(data, 0, data.length, true);
						SIPCodecPCMU codecPCMU = new SIPCodecPCMU();
		            	Log.i(TAG,"pcm to ulaw:"+data.length+":"+shortArray.length+":"+ulawData.length);
						codecPCMU.pcmToCodec(shortArray, ulawData);
						os.write(ulawData);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 定录音声音的存放路径
	private String getTempFilename() {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);

		if (!file.exists()) {
			file.mkdirs();
		}

		File tempFile = new File(filepath, AUDIO_RECORDER_TEMP_FILE);

		if (tempFile.exists())
			tempFile.delete();

		return (file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_FILE);
	}
	//定上传的录音的存放路径
	private String getFilename() {
		String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);
		
		if (file.exists()) {
			file.delete();
		}
		return (file.getAbsolutePath() + "/" + UUID.randomUUID().toString().replaceAll("-", "")+".wav");
	}
	
	// Writes a WAV header for 8 kHz mono 8-bit μ-law, then copies the raw bytes after it. The
	// length given is the raw size plus 36, the RIFF chunk size for a 44-byte header: 16000 raw
	// bytes (2 s) give 16036.
	private void copyWaveFile(String inFilename, String outFilename) {
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		byte[] data = new byte[recBufSize];

		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			totalAudioLen = in.getChannel().size();
			totalDataLen = totalAudioLen + 36;

			Log.i(TAG,"File size: " + totalDataLen);

			 // 7：μ-law 编码，8位采样
			 WaveHeader waveHeader = new WaveHeader((short) 7,
					 (short) numChannels, sampleRate, (short) 8, (int) totalDataLen);
			 waveHeader.write(out);

			 int n;
			 while ((n = in.read(data)) != -1) {
				 out.write(data, 0, n);
			 }

			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void deleteTempFile() {
		File file = new File(getTempFilename());
		file.delete();
	}

	// isSpeaking is cleared before audioRecord.stop() so the capture loop ends, and the capture
	// thread is waited for, so the recorder is released and the temp file converted only after its
	// last buffer is written. The raw length is taken before the temp file is converted and
	// deleted, and the upload runs on a new thread.
	private void stopRecording() {
		// 停止录音
		if (null != audioRecord) {
			isSpeaking = false;
			audioRecord.stop();
			try {
				recordingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioRecord.release();
			audioRecord = null;
			recordingThread = null;
		}
		final String fileName = getFilename();
		File tempFile = new File(getTempFilename());
		// Raw μ-law length taken before the temp file is converted and deleted; at one byte per
		// sample and 8000 Hz, 16000 bytes are 2 s.
		final long audiolength = tempFile.length();
		copyWaveFile(getTempFilename(), fileName);
		deleteTempFile();
		// 上传文件的线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadFile(fileName, audiolength);
			}
		}).start();
	}

	// Posts the WAV clip, Base64-encoded, as a form field together with its file name and the
	// account, device, channel and session. Once the request returns, whatever its status, the
	// clip is saved to the database and sent to voiceHandler; then a 200 reply whose JSON result
	// is "0" triggers playVoice.
	private void uploadFile(String fileName,long audiolength) {
		try {

			 // 上传文件的地址
			 String httpUrl = voiceBaseUrl+"tykdFtpServer/ftpsvr/uploadFtpFile.action";
			 Log.i(TAG,"voiceBaseUrl : "+httpUrl);
			 HttpPost httpRequest = new HttpPost(httpUrl);
			 List<NameValuePair> params = new ArrayList<NameValuePair>();
			 params.add(new BasicNameValuePair("fileContent", Base64Utils.encode(readFileToByte(fileName))));
			 params.add(new BasicNameValuePair("fileID", fileName.substring(fileName.lastIndexOf("/") + 1)));
			 params.add(new BasicNameValuePair("account", account));
			 params.add(new BasicNameValuePair("devID", did));
			 params.add(new BasicNameValuePair("channelNo", channelNo));
			 params.add(new BasicNameValuePair("loginSession", loginSession));
			
			 HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
			 httpRequest.setEntity(httpentity);
			
			 HttpClient httpclient = new DefaultHttpClient();
			 HttpResponse httpResponse = httpclient.execute(httpRequest);
			 //上传完成后需要将其做主键更新到sqlite
			 String createTime = sdf.format(new Date());
			 // Counts whole capture buffers: 16000 bytes with a 640-byte recBufSize store 25.
			 long audiotime = audiolength/recBufSize;
			 DbUtil.insertVoice(did, audiotime, fileName.substring(fileName.lastIndexOf("/") + 1), fileName, 0, createTime);
			 
			 //上传完毕后需要调用：voiceControl
			 Map<String,String> voice = new HashMap<String,String>();
			 voice.put("filetime", String.valueOf(audiotime));
			 voice.put("filename", fileName.substring(fileName.lastIndexOf("/") + 1));
			 voice.put("filepath", fileName);
			 voice.put("status", "0");
			 voice.put("createtime", createTime);
			 voiceHandler.obtainMessage(1, voice).sendToTarget();
			 if (httpResponse.getStatusLine().getStatusCode() == 200) {
				 final String strResult = EntityUtils.toString(httpResponse.getEntity());
				try {
					JSONObject jsonObj = new JSONObject(strResult);
					if (jsonObj.getString("result").equals("0")) {
						// The file id is cut before its last dot, e.g. "abc.wav" becomes "abc".
						playVoice(jsonObj.getString("fileID").substring(0, jsonObj.getString("fileID").lastIndexOf(".")), jsonObj.getString("fileURL"), audiolength);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("LISE", strResult) ;
			} else {
				Log.i("LISE", "请求错误!");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	// Reads the whole file into memory in 1024-byte chunks; returns null if opening or reading
	// fails.
	private byte [] readFileToByte(String fileName) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream input = null;
		try {
			input = new FileInputStream(fileName);
			byte[] buf = new byte[1024];
			int n;
			while (-1 != (n = input.read(buf))) {
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return out.toByteArray();
	}
	// Builds a streaming music-stream track in the same 8 kHz mono 16-bit format and stores it in
	// the shared audioTrack field that PCMAudioTrack plays through.
	public void createAudioTrack(){
		playBufSize = AudioTrack.getMinBufferSize(sampleRate,
				channelConfiguration, audioEncoding);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				channelConfiguration, audioEncoding,
				playBufSize, AudioTrack.MODE_STREAM);
	}
	// Plays a stored μ-law clip: init opens the file and builds the track, start() runs the loop,
	// and reaching the end calls free(), which clears the flag so the loop ends and the track and
	// stream are released. init must run before start(), because run() uses the track and stream
	// it sets up.
	class PCMAudioTrack extends Thread{
		protected byte[] m_out_bytes;
		File file;
		FileInputStream in;
		public void init(String filepath) {
			try {
				file = new File(filepath);
				// createNewFile leaves an existing file untouched; a missing path becomes an empty
				// file, which reads as ended on the first pass.
				file.createNewFile();
				in = new FileInputStream(file);
				m_keep_running = true;
				createAudioTrack();
				m_out_bytes = new byte[playBufSize];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void free() {
			m_keep_running = false;
			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.d("sleep exceptions...\n", "");
			}
		}
		
		public void run() {
			audioTrack.play();
			// One sample per μ-law byte: a playBufSize-byte read decodes into playBufSize shorts,
			// written as twice as many PCM bytes.
			short[] shortArray = new short[playBufSize];
			while(m_keep_running == true) {
				try {
					int ret = in.read(m_out_bytes);
					if(ret>0){
						byte[] bytes_pkg = m_out_bytes.clone();
						SIPCodecPCMU codecPCMU = new SIPCodecPCMU();
						codecPCMU.codecToPcm(bytes_pkg, shortArray);
						Log.i(TAG, "ulaw to pcm:"+bytes_pkg.length+":"+shortArray.length);
						byte[] bytes_codec = BufferUtils.shortsToBytes(shortArray);
						audioTrack.write(bytes_codec, 0, bytes_codec.length);
					}else {
						free();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
