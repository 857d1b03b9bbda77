/*
 * Shows a full-screen, swipeable gallery of photos whose list arrives as a JSON array string in
 * the launching intent's "url" extra, starting at the position given in "currPos". Gallery
 * selection runs through changeState, which keeps currPos and the "n/total" title in step with
 * what is on screen. Button results and image-loading progress are all posted as Messages to one
 * Handler, which dispatches on msg.what and, for other values, on arg1. Share, save-as and delete
 * first map an http photo URL to its downloaded copy under downloadPath, and act only if that file
 * exists.
 */
package com.zendetro.mobile.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.pinganyun.DbUtil;
import com.ralviria.pinganyun.MainActivity;
import com.ralviria.pinganyunn.R;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

public class ImageActivity extends Activity{

	MyGallery gallery;
	/**
	 * Zero-based index into urls of the image on screen. It is written by showImage, changeState
	 * and the share/save clamps, and read by the handler and the delete dialog.
	 */
	int currPos = 0;
	GalleryAdapter adapter ;
	ImageButton bckBtn;
	int arrow_l;
	int arrow_r;
	int arrow_l_disable;
	int arrow_r_disable;
	/**
	 * Filled in onCreate from the default display and used as the zoom centre when a loaded bitmap
	 * is shown.
	 */
	public static int screenWidth;
	public static int screenHeight;
	Bitmap bitmap;
	ProgressBar pBar;
	
	TextView title;
	/**
	 * Holds objects that each carry a "photo" string. After a delete it is replaced by a shorter
	 * copy, not edited in place.
	 */
	JSONArray urls;
	Handler handler;
	ImageButton shareBtn;
	ImageButton saveAsBtn;
	ImageButton delBtn;
	String downloadPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The layout, view and drawable ids are resolved by name at runtime, while the three
		// action buttons and the back button use R.id directly.
		final int imgId = getResources().getIdentifier("img", "layout", getPackageName()); 
		final int titleId = getResources().getIdentifier("title", "id", getPackageName()); 
		final int galleryId = getResources().getIdentifier("gallery", "id", getPackageName()); 
		final int progressbarId = getResources().getIdentifier("progressbar", "id", getPackageName());
		final int loadingBmpId = getResources().getIdentifier("loadingphoto", "drawable", getPackageName());
		arrow_r = getResources().getIdentifier("arrow_r", "drawable", getPackageName()); 
		arrow_l = getResources().getIdentifier("arrow_l", "drawable", getPackageName()); 
		arrow_r_disable = getResources().getIdentifier("arrow_r_disable", "drawable", getPackageName()); 
		arrow_l_disable = getResources().getIdentifier("arrow_l_disable", "drawable", getPackageName()); 
		
		setContentView(imgId);
		screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		BitmapDrawable bmpDraw = (BitmapDrawable) getResources().getDrawable(loadingBmpId);
		bitmap = bmpDraw.getBitmap();
		
		Intent intent = getIntent();
		if(intent != null){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				if(bundle.containsKey("url")){
			    	String url = bundle.getString("url");
			    	try{
			    		// If parsing fails, an empty array is used instead, so the length check
			    		// below ends the activity.
			    		urls = new JSONArray(url);
			    	}catch(Exception e){
			    		Toast.makeText(this, "图片的地址有误", Toast.LENGTH_LONG).show();
			    		e.printStackTrace();
			    		urls = new JSONArray();
			    	}
			    	if(urls.length() == 0){
			    		Toast.makeText(getApplicationContext(), "没有图片", Toast.LENGTH_LONG).show();
			        	// finish() only schedules closing, so the setup below still runs, on the
			        	// empty list.
			        	finish();
			    	}
			    	String currPos = bundle.getString("currPos");
			    	if(currPos != null){
			    		Integer iCurrPos = Integer.valueOf(currPos);
			    		// Clamps the requested position to 0..length. For example, "9" with 5 urls
			    		// stores 5, which the -1 in showImage turns into index 4.
			    		if(iCurrPos != null && iCurrPos >= 0){
			    			if(iCurrPos > urls.length()){
			    				iCurrPos = urls.length();
				    		}
				    	}else{
				    		iCurrPos = 0;
				    	}
			    		this.currPos = iCurrPos;
			    	}
			    	
			    	this.downloadPath = bundle.getString("downloadPath");
			    	
			    	bckBtn = (ImageButton)findViewById(R.id.img_btn_bck);
			    	bckBtn.setOnClickListener(new View.OnClickListener(){
			    		public void onClick(View view){
				    		finish();
			    		}
			    	});
			    	gallery = (MyGallery) findViewById(galleryId);
			        gallery.setVerticalFadingEdgeEnabled(false);
			        gallery.setHorizontalFadingEdgeEnabled(false);
			        

			        adapter = new GalleryAdapter(this);
					gallery.setAdapter(adapter);
			        
					gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				        public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
				        	// changeState clamps and stores the index. The title is then rebuilt
				        	// as a 1-based position, so gallery position 2 of 5 reads "3/5".
				        	changeState(position);
				        	int pos = position + 1;
				        	if(pos < 1){
				        		pos = 1;
				        	}
				        	if(pos > urls.length()){
				        		pos = urls.length();
				        	}
				        	title.setText("当前图片位置"+pos+"/"+ urls.length());
				        }
				
				        public void onNothingSelected(AdapterView<?> parent) {
				            
				        }
				    });
					
					final int prevBtnId = getResources().getIdentifier("prevBtn", "id", getPackageName()); 
					final int nextBtnId = getResources().getIdentifier("nextBtn", "id", getPackageName()); 
					// title must be found before showImage, because the selection it triggers
					// writes the title.
					title = (TextView)findViewById(titleId);

					gallery.setBannerHeight(bckBtn.getHeight());
					// The "currPos" extra is taken as 1-based here: "3" selects gallery index 2;
					// without it, or below 1, the first image.
					this.showImage(Math.max(this.currPos-1, 0));
			    }
		    }
		}
		
		handler = new Handler(){
			public void handleMessage(Message msg) {
				// Code 100 puts back the delete button's normal background, after a cancel or a
				// failed delete.
				if(msg.what == 100){
				    delBtn.setBackgroundResource(R.drawable.btn_delete);
				}else if(msg.what == 200){//删除文件成功
					Toast.makeText(getApplicationContext(), "文件已经删除", Toast.LENGTH_LONG).show();
					delBtn.setBackgroundResource(R.drawable.btn_delete);
					// currPos still holds the removed index here, so pos is that item's 1-based
					// position, shown against the new, shorter length.
					int pos =currPos+1;
					title.setText("当前图片位置"+pos+"/"+ urls.length());
					// Asks the main activity's page to reload both screenshot lists. Each call is
					// wrapped in its own try, so a missing function does not stop the other.
					MainActivity.mainActivity.sendJavascript("try{getTerminalHistoryScreenshotList();}catch(e){};" 
							+ "try{getCameraScreenshotList();}catch(e){}");
					if(urls.length() == 0){
						Toast.makeText(getApplicationContext(), "没有图片", Toast.LENGTH_LONG).show();
						finish();
					}else{
						// After a deletion, index 1 (the last one, if only one is left) is shown if
						// the removed item was first; otherwise index 0 is shown.
						if(pos == 1){
							ImageActivity.this.showImage(Math.min(1, urls.length()-1));	
						}else{
							ImageActivity.this.showImage(0);
						}
						adapter.clear();
					}
					
				}else if(msg.what == 300){
					//分享
					String path = (String)msg.obj;
					// Code 300 opens a share chooser for the local file. Its result comes back to
					// onActivityResult with request code 1.
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_TEXT, "分享图片");
					
					Uri uri = Uri.fromFile(new File(path));
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					Intent chooser = Intent.createChooser(intent, "分享图片");
					startActivityForResult(chooser, 1);
					
					//恢复背景
					shareBtn.setBackgroundResource(R.drawable.btn_fx);
				}else if(msg.what == 400){//导出另存
					String path = (String)msg.obj;
					// Code 400 hands the local path to FileBrowserActivity under the "filePath"
					// extra.
					Intent intent = new Intent(ImageActivity.this, FileBrowserActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("filePath", path);
					startActivity(intent);
					
					//恢复背景
					saveAsBtn.setBackgroundResource(R.drawable.btn_save);
				}else if(msg.arg1 < 100){
					//显示下载百分比
					pBar.setVisibility(View.VISIBLE);
					pBar.setProgress(msg.arg1);
				}else{
					//加载完成，若是当前位置则显示图片
					int position = msg.what;
					// Here what is the gallery position whose bitmap finished loading. It is shown
					// only if that position is still current; otherwise it is dropped and only the
					// progress bar is hidden.
					if(position == currPos){
						Bitmap bmp  = (Bitmap)msg.obj;
						View img = gallery.getSelectedView();
						if(img instanceof MyImageView){
							MyImageView view= (MyImageView)img;
							view.setIsFisrt(true);
							gallery.setImageView(view);
							
							 gallery.getImageView().setImageHeight(bmp.getHeight());
					          gallery.getImageView().setImageWidth(bmp.getWidth());
					          gallery.getImageView().setImageBitmap(bmp);
					          // The image view is sized to the bitmap, then zoomed to its minimum
					          // zoom around the screen centre.
					          gallery.getImageView().zoomTo(gallery.getImageView().mMinZoom,
				    					screenWidth/2.0f,
				    					screenHeight/2.0f
				    					);
						}
						
					}
			        	 
					pBar.setVisibility(View.GONE);
					
				} 
				super.handleMessage(msg);
			}
		};
		
		pBar = (ProgressBar)findViewById(progressbarId);
		// Kept hidden until a progress message arrives.
		pBar.setVisibility(View.GONE);
		
		
		//分享图片功能
		 shareBtn = (ImageButton)findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View view){
    			//启动分享功能
    			try{
    				shareBtn.setBackgroundResource(R.drawable.btn_fx_press);
		    		// Brings currPos back into 0..length-1 before indexing. This includes the
		    		// value length, which the clamp in onCreate can store.
		    		if(currPos < 0){
		    			currPos = 0;
		    		}else
		    		if(currPos == urls.length()){
		    			currPos = urls.length() -1;
		    		}
		    		String url = urls.getJSONObject( currPos).getString("photo");
					if(url.indexOf("http:") != -1){
						int pos = url.lastIndexOf("/");
						String fileName = downloadPath + url.substring(pos);
						File f = new File(fileName);
						if(f.exists()){
							url = fileName;
						}else{
							return;
						}
					}
					
				    	Message msg = new Message();
				    	msg.what = 300;
				    	msg.obj = url;
					// The local path goes to the handler as msg.obj with code 300.
					handler.sendMessage(msg);
    			 }catch(Exception e){
    				 e.printStackTrace();
    			 }
    			
    		}
    	});
		
		//导出选择路径功能
		 saveAsBtn = (ImageButton)findViewById(R.id.saveAsBtn);
		saveAsBtn.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View view){
    			try{
    				saveAsBtn.setBackgroundResource(R.drawable.btn_save_press);
    				//调用文件侯选框
		    		if(currPos < 0){
		    			currPos = 0;
		    		}else
		    		if(currPos == urls.length()){
		    			currPos = urls.length() -1;
		    		}
		    		String url = urls.getJSONObject(currPos).getString("photo");
					if(url.indexOf("http:") != -1){
						int pos = url.lastIndexOf("/");
						String fileName = downloadPath + url.substring(pos);
						File f = new File(fileName);
						if(f.exists()){
							url = fileName;
						}else{
							return;
						}
					}
					
				    	Message msg = new Message();
				    	msg.what = 400;
				    	msg.obj = url;
					// Code 400 carries the local path for the save-as browser.
					handler.sendMessage(msg);
    			 }catch(Exception e){
    				 e.printStackTrace();
    			 }
    		}
    	});
		
    	delBtn =(ImageButton)findViewById(R.id.delBtn);
    	delBtn.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View view){
    			try{
    				delBtn.setBackgroundResource(R.drawable.btn_delete_press);
    				 // Deleting happens only after the user confirms; cancelling sends 100 to put
    				 // back the button background.
    				 AlertDialog.Builder builder = new AlertDialog.Builder(ImageActivity.this);    
    			     builder.setMessage("确认删除该图片吗？");
    			     builder.setTitle("提示");
    			     builder.setPositiveButton("确认",new android.content.DialogInterface.OnClickListener() {    
    			               public void onClick(DialogInterface dialog, int which) {
    			            	   try{
    			            		   // Resolves the current photo to its local file the same way
    			            		   // share does, and does nothing if the downloaded copy is
    			            		   // absent.
    			            		   String url = urls.getJSONObject( currPos).getString("photo");
    								if(url.indexOf("http:") != -1){
    									int pos = url.lastIndexOf("/");
    									String fileName = downloadPath + url.substring(pos);
    									File f = new File(fileName);
    									if(f.exists()){
    										url = fileName;
    									}else{
    										return;
    									}
    								}
    			            	   
    			            	   //删除文件
    			   					File file =null;
    			   					try{
    			   						// A false return from delete is accepted when the file is
    			   						// already gone, so the record and list entry are still
    			   						// removed.
    			   						file = new File(url);
    			   						// A file that could not be deleted keeps its record and entry.
    			   						if(!file.delete() && file.exists()){
    			   							handler.sendEmptyMessage(100);
    			   							return;
    			   						}
    			   					}catch(Exception e){
    			   						e.printStackTrace();
    			   					}
    			   					// Removes the database record by the file's absolute path and
    			   					// name.
    			   					DbUtil.delFile(file.getAbsolutePath(), file.getName());
    			            		   //将老的urls删了
        			            	   JSONArray remainingUrls = new JSONArray();
        			            	  // Copies every entry except currPos in order. For example,
        			            	  // removing index 1 from [a, b, c] gives [a, c].
        			            	  for(int i=0;i<urls.length();i++){
        			            		   if(i != currPos){
        			            			   remainingUrls.put(urls.get(i));
        			            		   }
        			            	   }
        			            	   urls = remainingUrls;
        			            	   // Code 200 reports success, refreshes the title and
        			            	   // selection, or closes the activity if nothing is left.
        			            	   handler.sendEmptyMessage(200);
    			            	   }catch(Exception e){
    			            		   e.printStackTrace();
    			            	   }
    			              dialog.dismiss();
    			           }    
    			     });    
    			     builder.setNegativeButton("取消",new android.content.DialogInterface.OnClickListener() {    
    			           public void onClick(DialogInterface dialog, int which) {
    			        	   handler.sendEmptyMessage(100);
    			               dialog.dismiss();    
    			           }    
    			     });
    			     builder.create().show();
    			 }catch(Exception e){
    			 }
    		}
    	});

	}
	
	//显示相应的图片
	public void showImage(int pos){
		// Setting the selection fires the gallery's selection listener, which runs changeState for
		// the new index.
		this.currPos = pos;
		gallery.setSelection(this.currPos);
	}
	
	//改变状态，更新标题
	public void changeState(int currPos){
		// Clamps the index to 0..length-1 before storing it. For example, 7 with 5 urls stores 4
		// and shows "5/5".
		if(currPos <= 0 ){
			currPos = 0;
		}else if(currPos >= urls.length()-1){
			currPos = urls.length()-1;
		}
		this.currPos = currPos;
		
		int pos =currPos+1;
		if(this.currPos > urls.length()){
			this.currPos = urls.length();
		}
		title.setText("当前图片位置"+pos+"/"+ urls.length());
		
	}

	
	@Override
	public void onDestroy(){
			// Recycles each cached image bitmap that is not already recycled, and nulls its slot
			// in the adapter's array, before closing the database.
			GalleryAdapter ga = (GalleryAdapter) gallery.getAdapter();
			MyImageView[]  imgs  = ga.getViews();
			int i=0;
			for(MyImageView imgView : imgs ){
				if(imgView != null){
					if(!imgView.image.isRecycled()){
						imgView.image.recycle();
					}
					imgs[i] = null;
				}
				i++;
			}
			DbUtil.closeDb();
		super.onDestroy();
	}

	//分享回调
		@Override
		protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
		{
		      // When the share chooser returns RESULT_OK with extras, each extra's key and string
		      // value are logged. That case falls through to default, which does nothing.
		      switch (resultCode)
		        {
		        case RESULT_OK:
		            if (data == null || data.getExtras() == null)
		                break;
		            Bundle bundle = data.getExtras();
		            Set<String> keys = bundle.keySet();
		            Iterator<String> it = keys.iterator();
		            while (it.hasNext())
		            {
		                String key = it.next();
		                try{
		                	Log.d("ImageActivity", key + bundle.getString(key));
		                }catch(Exception e){
		                	e.printStackTrace();
		                }
		            }
		        default:
		            break;
		        }
		    }
}
