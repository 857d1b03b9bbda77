/*
 * Fetches the alarm picture from the address in the intent extra "picUrl" with an HTTP POST on a
 * background thread and decodes it into a Bitmap. A UI-thread Runnable then shows either the
 * picture or a failure message. The progress bar stays visible until that Runnable runs, and the
 * back button only finishes the activity.
 */
package com.ralviria.pinganyun;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralviria.pinganyunn.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 显示报警图片详情的activity
 */
public class AlarmImgActivity extends Activity{
	
	private ImageView alarmImage;//报警图片
	
	private TextView titletv,msgtv;
	private ProgressBar progressBar;
	private ImageButton btn_bak;	
	private URL url = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);
		
		alarmImage = (ImageView)this.findViewById(R.id.qrcode);
		msgtv = (TextView) this.findViewById(R.id.msgtv);
		titletv = (TextView) this.findViewById(R.id.big_title_tv);
		progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
		titletv.setText("报警图片预览");
		//返回
		btn_bak = (ImageButton) findViewById(R.id.btn_bck);
		btn_bak.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		//报警图片地址
		final String picUrl = getIntent().getStringExtra("picUrl");
		// The picture is fetched off the main thread; the views are set on it afterwards.
		new Thread() {
			@Override
			public void run() {
				// The picture address is sent as a POST request, not a GET.
				HttpPost httpRequest = new HttpPost(picUrl);
				HttpClient httpclient = new DefaultHttpClient();
				Bitmap bm = null;
				try {
					//获取Bitmap图片
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					// Only status 200 is decoded. Any other status, a failed request or bytes that
					// are no decodable image show the failure text and hide the image view.
					if(httpResponse.getStatusLine().getStatusCode() == 200){
						HttpEntity httpEntity = httpResponse.getEntity();
						InputStream is = null;
						// The body is read only when the entity reports itself as streaming.
						if (httpEntity.isStreaming())
						{
							is = httpEntity.getContent();
						}
						bm= BitmapFactory.decodeStream(is);
						is.close();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Shutting down in finally releases the client's connections whether the
					// request returned normally or threw.
					httpclient.getConnectionManager().shutdown();
				}
				// Copied into a final local so the anonymous Runnable can capture the result.
				final Bitmap bitmap = bm;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(bitmap!=null){
							alarmImage.setImageBitmap(bitmap);
						}
						else{
							msgtv.setText("抱歉，获取报警图片失败。");
							msgtv.setVisibility(View.VISIBLE);
							alarmImage.setVisibility(View.GONE);
						}
						// The progress bar is hidden in both branches, so loading ends whether or
						// not a picture arrived.
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}.start();
	}

	
}
