/*
 * Supplies the gallery pages for the URLs in ImageActivity.urls, creating each MyImageView the
 * first time its position is requested and keeping it. Each view first shows a copy of the
 * activity's placeholder bitmap, and its tag holds the local file path. A remote picture is
 * downloaded on a background thread, which reports progress and the decoded bitmap through the
 * activity's handler. clear rebuilds the array after the list changes.
 */
package com.zendetro.mobile.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * 每张图片一个 MyImageView：本地图片直接显示；网络图片先显示加载图，下载到 downloadPath 后
 * 把进度和图片交给 ImageActivity 的 handler
 */
public class GalleryAdapter extends BaseAdapter {

	private ImageActivity activity;

	/**
	 * There is one slot per URL, filled lazily. convertView is never reused, so each position
	 * keeps its own view.
	 */
	private MyImageView[] views;

	public GalleryAdapter(ImageActivity activity) {
		this.activity = activity;
		clear();
	}

	public int getCount() {
		return views.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MyImageView view = views[position];
		if (view == null) {
			view = views[position] = new MyImageView(activity);
			view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			// The placeholder is an immutable copy, so later changes to a page's bitmap do not
			// touch the activity's shared one.
			show(view, activity.bitmap.copy(activity.bitmap.getConfig(), false));
			try {
				String url = activity.urls.getJSONObject(position).getString("photo");
				// 网络图片存为 downloadPath 下的同名文件
				view.setTag(url.indexOf("http:") != -1 ? activity.downloadPath + url.substring(url.lastIndexOf("/")) : url);
				// A file that is already on disk from an earlier run is not downloaded again.
				if (url.indexOf("http:") != -1 && !new File((String) view.getTag()).exists()) {
					download(position, url, (String) view.getTag());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 文件已在本地（本地图片或已下载完）就显示它
		String path = (String) view.getTag();
		// Clearing the tag after display means later getView calls do not decode the file again.
		// While a download is still running, the tag stays set until the file exists.
		if (path != null && new File(path).exists()) {
			view.setTag(null);
			show(view, decode(path));
		}
		return view;
	}

	public MyImageView[] getViews() {
		return views;
	}

	/** 删除图片后列表已变，重新生成各图片 */
	public void clear() {
		// The array is sized from urls at this moment, so getCount follows the list only after
		// clear is called.
		views = new MyImageView[activity.urls.length()];
		notifyDataSetChanged();
	}

	private static void show(MyImageView view, Bitmap bmp) {
		view.setIsFisrt(true);
		view.setImageWidth(bmp.getWidth());
		view.setImageHeight(bmp.getHeight());
		view.setImageBitmap(bmp);
		// This applies the fit-to-screen zoom around the screen centre. It needs screenWidth and
		// screenHeight to be set in ImageActivity beforehand.
		view.zoomTo(view.mMinZoom, ImageActivity.screenWidth / 2.0f, ImageActivity.screenHeight / 2.0f);
	}

	/**
	 * Returns null when the file cannot be opened. BitmapFactory can also return null for data it
	 * cannot decode.
	 */
	private static Bitmap decode(String path) {
		try {
			InputStream in = new FileInputStream(path);
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (IOException e) {
			return null;
		}
	}

	private void download(final int position, final String url, final String path) {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					// Writing to a ".part" file and renaming it at the end means the exists check
					// in getView only sees finished downloads.
					File part = new File(path + ".part");
					part.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(part);
					byte[] buf = new byte[8192];
					long done = 0;
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						done += n;
						// arg1 小于 100 是下载的百分比
						if (total > 0 && done * 100 / total < 100) {
							activity.handler.obtainMessage(position, (int) (done * 100 / total), 0).sendToTarget();
						}
					}
					out.close();
					in.close();
					// The rename result is not checked, and decode below returns null if the file
					// is not at path.
					part.renameTo(new File(path));
					// 下载完成：what 为位置，obj 为图片
					activity.handler.obtainMessage(position, 100, 0, decode(path)).sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
