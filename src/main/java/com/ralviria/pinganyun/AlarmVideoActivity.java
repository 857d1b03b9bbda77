/*
 * Plays an alarm video from the intent extra "videoUrl" through a shared LibVLC instance drawn on
 * a SurfaceView. onStart gets the player, registers mEventHandler and opens the media; the surface
 * callbacks attach or detach the video output. Player events reach VideoEventHandler, which turns
 * them into numeric codes posted to handler, and handler updates the progress dialog and seek bar
 * or finishes the activity. setSurfaceSize posts code 118 to mHandler so the view is resized to
 * the video. stop() releases the player on a worker thread and then finishes, and a double tap on
 * the video toggles a landscape full-screen layout.
 */
package com.ralviria.pinganyun;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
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
import com.ralviria.pinganyunn.R;

import java.text.SimpleDateFormat;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.Util;
import org.videolan.vlc.WeakHandler;

/**
 * 播放报警视频的activity
 */
public class AlarmVideoActivity extends Activity implements View.OnTouchListener,View.OnClickListener,
SurfaceHolder.Callback, IVideoPlayer {  
	private final static String TAG = "TEST";
	private LibVLC mLibVlc = null;
	private String playUrl = "";//视频播放url
	private SurfaceView playSurface = null;//视频播放surfaceview
	private SurfaceHolder mSurfaceHolder = null;//视频播放surfaceview的holder
	private RelativeLayout videoRl = null;//videoRl
	private RelativeLayout speedRl = null;//流量信息RelativeLayout
	private RelativeLayout bigTitleRl = null;//标题RelativeLayout
	private RelativeLayout processRl = null;//控件RelativeLayout
	private ImageButton backBtn = null;//返回
	private TextView dataflowTv = null;//流量信息TextView
	private TextView speedTv = null;//速率信息TextView
	private Boolean isFullScreen=false;//模拟全屏，true为全屏，false不为全屏
	private SeekBar seekBar=null;
	
	private ProgressDialog mProgressDialog = null;
	/**
	 * Percentage from the last MediaPlayerBuffering event, shown by code 130.
	 */
	private float buffering;
	private int mVideoHeight;
	private int mVideoWidth;
	private int mVideoVisibleHeight;
	private int mVideoVisibleWidth;
	/**
	 * Handles only code 118, which is posted by setSurfaceSize.
	 */
	private final Handler mHandler = new VideoPlayerHandler(this);
	/**
	 * Set by buffering events and cleared by code 88. While it is true, stop() shows a toast and
	 * leaves the player running.
	 */
	private boolean isBuffering;
	private String filePath;
	private String mVideoTitle;

	/**************流量相关*************/
	private long lastDataflow;//上次获取的流量（bytes）
	private long initDataflow;//开始获取的流量（bytes）
	private long totalDataflow;//总流量大小
	private long mb;//每秒流量大小(mb)||每秒速率（kb）
	private Object speed;
	
	private SharedPreferences sharedPrefs;
	
	/*************时间戳*****************/
	private SimpleDateFormat df;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
	
	private String did = "";//设备编号
	
	private float oldDistance;//两点距离
	/**
	 * Message codes come from VideoEventHandler, stop() and the delayed threads below.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what){
				
				case 83://正在关闭播放器
					hideProgressDialog();
					showProgressDialog(getString(R.string.closing));
					break;
				case 118:
					changeSurfaceSize();
					//不中断，继续关闭播放器
				case 84://播放结束
					hideProgressDialog();
					finish();
					break;
				case 87://初始化进度条
					if(mLibVlc != null && mLibVlc.isPlaying()){
						// The maximum and the progress both use the player's own time units, so a
						// user drag can be passed straight to setTime.
						int max = (int) mLibVlc.getLength(); 
						seekBar.setMax(max);
						seekBar.setProgress(0);
					}
					break;
				case 88://播放中 更新进度
					isBuffering=false;
					if(mLibVlc != null && mLibVlc.isPlaying()){
					  try{
						int progress = (int) mLibVlc.getTime();
						int max=(int) mLibVlc.getLength();
						seekBar.setProgress(progress);
					  }catch(Exception e){
					  }
					}
					break;
				case 89: //历史录像播放完毕 
					showProgressDialog("历史录像播放完毕");
					// Waits 3 s so the message can be read, then calls stop(), which closes the
					// player and finishes.
					new Thread(){
						public void run() {
							try {
								sleep(3000);
								AlarmVideoActivity.this.stop();
							} catch (Exception e) {
							}
						};
					}.start();
					break;
				case 100://开始保存图片
					Toast.makeText(AlarmVideoActivity.this, "图片保存在"+filePath, Toast.LENGTH_SHORT).show();
					break;
				case 119://播放失败
					hideProgressDialog();
					showProgressDialog("连接设备超时");
					new Thread(){
						public void run() {
							try {
								sleep(3000);
								AlarmVideoActivity.this.stop();
							} catch (Exception e) {
							}
						};
					}.start();
					break;
				case 130://数据缓冲百分比
					// Shows the raw float, for example "数据缓冲中，37.5%".
					showProgressDialog("数据缓冲中，"+buffering+"%");
					break;
				case 131://隐藏对话框
					hideProgressDialog();
					break;
				case 132://正在缓冲，提示稍后退出
					Toast.makeText(AlarmVideoActivity.this, "数据缓冲中，请稍候退出", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Static, so it holds the activity only through its owner reference and returns once that
	 * owner is gone.
	 */
	private static class VideoPlayerHandler extends WeakHandler<AlarmVideoActivity> {
		public VideoPlayerHandler(AlarmVideoActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			AlarmVideoActivity activity = getOwner();
			if(activity == null) // WeakReference could be GC'ed early
				return;

			switch (msg.what) {
				case 118:
					activity.changeSurfaceSize();
					break;
			}
		}
	};
	
	/**
	 * Sets the surface buffer to the video's pixel size, then scales the view to fit videoRl using
	 * ScreenAdpter.getSuitableSize. It needs nonzero mVideoWidth and mVideoHeight from
	 * setSurfaceSize.
	 */
	private void changeSurfaceSize() {
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		//获取surface合适的尺寸
		ScreenAdpter.Result surfaceSize = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width, videoRl.getLayoutParams().height, mVideoWidth, mVideoHeight);
		//设置surface合适的尺寸
		ViewGroup.LayoutParams lp = playSurface.getLayoutParams();
		lp.height = surfaceSize.height;
		lp.width = surfaceSize.width;
		playSurface.setLayoutParams(lp);
		playSurface.invalidate();
	}
	
	/**
	 * Counts taps on the surface for double-tap detection in onClick.
	 */
	public int clickCount = 0;//连续点击播放
	public long firstClickTime = 0;
	public long secondClickTime = 0;
	/**
	 * Only the first end-of-media event posts code 89, so the closing sequence starts once.
	 */
	public int endTimes;//播放结束次数
	/**
	 * Only the first video output while playing posts code 87, which initialises the seek bar
	 * once.
	 */
	public int playTime;//开始出画面的次数
	public boolean mIsPlaying;//是否播放中
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_alarm_video);
		
		//获取传过来的视频播放地址
		getExtra();
		//初始化组件实例
		initComponents();
		
		// Registering the callbacks lets surfaceChanged attach the surface to the player once the
		// surface has a size.
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
		PixelFormat px = new PixelFormat();
		PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, px);
	}
	
	/**
	 * 初始化控件实例
	 */
	private void initComponents(){
		dataflowTv = (TextView)findViewById(R.id.data_flow_tv);
		speedTv = (TextView)findViewById(R.id.speed_tv);
		speedTv.setTextColor(Color.BLACK);
		speedTv.setTextSize(15);
		dataflowTv.setTextColor(Color.BLACK);
		dataflowTv.setTextSize(15);
		//返回
		backBtn = (ImageButton)findViewById(R.id.btn_bck);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				stop();
			}
		});
		//进度
		seekBar=(SeekBar) findViewById(R.id.play_seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				if(fromUser && mLibVlc != null){
					mLibVlc.setTime(progress);
				}
			}
		});
		//标题RelativeLayout
		bigTitleRl = (RelativeLayout)findViewById(R.id.big_title_rl);
		//控件RelativeLayout
		processRl = (RelativeLayout)findViewById(R.id.process_rl);
		//流量信息RelativeLayout
		speedRl = (RelativeLayout)findViewById(R.id.speed_rl);
		//videoRl
		videoRl = (RelativeLayout)findViewById(R.id.video_rl);
		//标题和控件各自高度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;//手机分辨率--高度
		// The video area takes the screen height left after the title and control bars, for
		// example 1920 − 120 − 150 = 1650 px, and the full screen width.
		int height = screenHeight - bigTitleRl.getLayoutParams().height - processRl.getLayoutParams().height;
        //设置布局
		ViewGroup.LayoutParams lp = videoRl.getLayoutParams();
		lp.height = height;
		lp.width = dm.widthPixels;
		videoRl.setLayoutParams(lp);
		
		playSurface = (SurfaceView)findViewById(R.id.playSurface);
		mSurfaceHolder = playSurface.getHolder();
		//为playSurface设置触摸和点击监听
		playSurface.setOnTouchListener(this);    
		playSurface.setKeepScreenOn(true);
		playSurface.setOnClickListener(this);
		
		//根据分辨率设置视频播放窗口
		ViewGroup.LayoutParams lp2 = playSurface.getLayoutParams();
		lp2.height=height;
		lp2.width=dm.widthPixels;
		playSurface.setLayoutParams(lp2);
		//根据控件高度设置流量信息显示
		RelativeLayout.LayoutParams speedLp = (RelativeLayout.LayoutParams) speedRl.getLayoutParams();
		// Keeps the traffic info placed directly above the control bar.
		speedLp.addRule(RelativeLayout.ABOVE, R.id.process_rl);
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		try {  
			mLibVlc = Util.getLibVlcInstance();
			mLibVlc.setIomx(false);
		} catch (LibVlcException e) {   
			e.printStackTrace();   
		}  
		EventHandler.getInstance().addHandler(mEventHandler);
		if (mLibVlc != null && playUrl!=null && !playUrl.trim().equals("") && !playUrl.contains("0.0.0.0")) {
			String pathUri = LibVLC.nativeToURI(playUrl);
			mLibVlc.readMedia(pathUri,"", 0,true);
		}
	};


	@Override  
	public void onPause() {  
		super.onPause();  
		if (mLibVlc != null){
			try{
				mLibVlc.pause();
				playSurface.setKeepScreenOn(false);
			}
			catch(Exception ex){
				Log.i(TAG, ex.toString());
			}	
		}		
	}  

	@Override  
	protected void onResume() {
		super.onResume();
		if(mLibVlc != null){
			try{
				mLibVlc.play();
				playSurface.setKeepScreenOn(true);
			}
			catch(Exception ex){
				Log.i(TAG, ex.toString());
			}	
		}		
	}
	
	@Override
	protected void onStop() {	
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stop() has released the player after the in-app back button; the system back key
		// leaves it to here.
		if (mLibVlc != null){
			EventHandler.getInstance().removeHandler(mEventHandler);
			mLibVlc.stop();
			mLibVlc.destroy();
		}
		// Cleared in either case, so later surface callbacks skip the player.
		mLibVlc = null;
	}

	/**
	  * 根据传过来的视频播放地址初始化视频播放地址
	  */
	private void getExtra(){
		playUrl = getIntent().getStringExtra("videoUrl");
		mVideoTitle = getIntent().getStringExtra("videoTitle");
		did = getIntent().getStringExtra("did");
	}


	/**
	 * Reuses one dialog, and a null message falls back to the loadvideo string. Exceptions, for
	 * example from showing on a closing window, are dropped.
	 */
	private void showProgressDialog(String msg){
		try{
			if (mProgressDialog == null)
				mProgressDialog = new ProgressDialog(this);
			if(msg ==null){
				mProgressDialog.setMessage(getResources().getString(R.string.loadvideo));
			}else{
				mProgressDialog.setMessage(msg);
			}
			mProgressDialog.show();
		}catch(Exception e){}
	};
	
	/**
	 * Dropping the reference makes the next showProgressDialog build a fresh dialog.
	 */
	private void hideProgressDialog(){
		if(null != mProgressDialog){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
	};
	
	/**
	 * 停止播放并退出该activity
	 */
	private void stop(){
		 new Thread(new Runnable() {
		     public void run() {
				  if(isBuffering){//正在缓冲 ， 提示
					  handler.sendEmptyMessage(132);
				  }else{
					  hideProgressDialog();
					  handler.sendEmptyMessage(83);//正在关闭播放器
					  if (mLibVlc != null){
							try {
								EventHandler.getInstance().removeHandler(mEventHandler);
								mLibVlc.detachSurface();
								mLibVlc.stop();
								mLibVlc.destroy();
								mLibVlc = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
					  }							  
					  handler.sendEmptyMessage(84);//播放结束
				  }
		      }
		  }).start();	
	 }
	 
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.playSurface:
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
	
	/**
	 * 全屏显示
	 */
	private void playForFullScreen(){
		// isFullScreen is a boxed Boolean, so it is checked for null before unboxing.
		if(isFullScreen!=null && isFullScreen){//若当前为全屏
			bigTitleRl.setVisibility(View.VISIBLE);//显示头
			isFullScreen=false;
			
			//设置屏幕纵向
			AlarmVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
			//videoRl大小重置
			initComponents();
			
			//surfaceView放缩
			ScreenAdpter.Result surfaceSize = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width, videoRl.getLayoutParams().height, mVideoWidth, mVideoHeight);
			ViewGroup.LayoutParams lp = playSurface.getLayoutParams();
			lp.height = surfaceSize.height;
			lp.width = surfaceSize.width;
			playSurface.setLayoutParams(lp);
		}else{
			bigTitleRl.setVisibility(View.GONE);//隐藏头
			isFullScreen=true;
			//设置屏幕横向
			AlarmVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
			//获取分辨率
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			//videoRl大小重置
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoRl.getLayoutParams();
			lp.topMargin = 0;
			lp.bottomMargin = 0;
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			lp.height = dm.heightPixels;
			lp.width = dm.widthPixels;
			videoRl.setLayoutParams(lp);
			
			//surfaceview放缩
			ScreenAdpter.Result surfaceSize = ScreenAdpter.getSuitableSize(videoRl.getLayoutParams().width, videoRl.getLayoutParams().height, mVideoWidth, mVideoHeight);
			mSurfaceHolder.setFixedSize(surfaceSize.width, surfaceSize.height);
			ViewGroup.LayoutParams lp2 = playSurface.getLayoutParams();
			lp2.height = surfaceSize.height;
			lp2.width = surfaceSize.width;
			playSurface.setLayoutParams(lp2);
			playSurface.invalidate();
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the click listener still receives taps.
		return false;
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Passing this as the IVideoPlayer lets the player call setSurfaceSize when the video size
		// is known.
		if (mLibVlc != null)
			mLibVlc.attachSurface(mSurfaceHolder.getSurface(), this, width, height);
	}
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaching keeps the player from drawing into a surface that no longer exists.
		if(mLibVlc != null){
			mLibVlc.detachSurface();
		}
	}
	
	@Override
	public void setSurfaceSize(int width, int height,int visible_width,int visible_height, int sar_num, int sar_den) {
		// A zero width or height is ignored, which keeps the stored size and skips the resize.
		if (width * height == 0)
			return;
		mVideoHeight = height;
		mVideoWidth = width;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		Log.d(TAG, "mVideoHeight: "+mVideoHeight+"  mVideoWidth: "+mVideoWidth+"  mVideoVisibleHeight: "+mVideoVisibleHeight+"   mVideoVisibleWidth: "+mVideoVisibleWidth);
		// The resize is posted so it runs on the thread that owns mHandler, not inside this
		// callback.
		Message msg = mHandler.obtainMessage(118);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * An inner class, so it writes the activity's fields directly and posts to its handler.
	 */
	private class VideoEventHandler extends WeakHandler<AlarmVideoActivity> {
	    public VideoEventHandler(AlarmVideoActivity owner){
	    	super(owner);
	    }
	    
	    /**
         * 监听 libvlc 事件反馈
         * @param msg Message
         */
		@Override
		public void handleMessage(Message msg) {
			 AlarmVideoActivity activity = getOwner();
		        if(activity == null) // WeakReference could be GC'ed early
		        	return;
				
		        // libvlc 事件消息 
				Bundle data = msg.getData();
				// Each libvlc event carries its type as the int "event" in the message bundle and
				// any value as "data".
				switch (data.getInt("event")) {
				case EventHandler.MediaPlayerPlaying:
					Log.e(TAG, "MediaPlayerPlaying");
					mIsPlaying = true;
					break;
				case EventHandler.MediaPlayerStopped://流播放停止
					Log.i(TAG, "MediaPlayerStopped");
					mIsPlaying = false;
					break;
				case EventHandler.MediaPlayerPaused:
					Log.i(TAG, "MediaPlayerPaused");
					mIsPlaying = false;
					break;
				case EventHandler.MediaPlayerEndReached:
					Log.i(TAG, "MediaPlayerEndReached");
					mIsPlaying = false;
					//录像播放完毕
					endTimes++;
					if(endTimes==1){
						handler.sendEmptyMessage(89);						
					}
					break;
				case EventHandler.MediaPlayerEncounteredError://播放失败
					mIsPlaying = false;
					handler.sendEmptyMessage(119);
					break;
				case EventHandler.MediaPlayerVout:
					// Video output counts only after a MediaPlayerPlaying event has set
					// mIsPlaying.
					if(mIsPlaying){
						hideProgressDialog();
						playTime++;
						if(playTime==1){//初始化进度条
							handler.sendEmptyMessage(87);
						}	
					}
					Log.e(TAG, "MediaPlayerVout");
					break;
					
				case EventHandler.MediaPlayerPositionChanged://更新进度
					handler.sendEmptyMessage(88);
					break;
				case EventHandler.MediaPlayerRecordFinished://录像文件保存完毕
				       // The saved file path is kept in filePath, which the code 100 toast also
				       // shows.
				       filePath = data.getString("data");
					  Toast.makeText(getApplicationContext(), "录像完毕，视频文件保存在"+filePath, Toast.LENGTH_SHORT).show();
					break;
				case EventHandler.MediaPlayerBuffering:
					buffering = data.getFloat("data");
					Log.e(TAG,"MediaPlayerBuffering "+buffering);
					// A value such as 37.5 posts code 130 and marks buffering. A value of 100, or
					// one below 0, posts code 131, which hides the dialog and clears the flag.
					if(buffering>=0&&buffering<100){//正在缓冲
						handler.sendEmptyMessage(130);
						isBuffering=true;
					}else{
						handler.sendEmptyMessage(131);
						isBuffering=false;
					}
					break;
				default:
					Log.e(TAG, String.format("Event not handled (0x%x)",
							msg.getData().getInt("event")));
					break;
				}
				super.handleMessage(msg);
		}
	}
	/**
	 * Registered in onStart and removed in stop() or onDestroy.
	 */
	private final VideoEventHandler mEventHandler = new VideoEventHandler(this);
}
