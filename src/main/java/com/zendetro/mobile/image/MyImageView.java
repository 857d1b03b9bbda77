/*
 * An ImageView that draws through its own Matrix so its picture can be scaled about any point. The
 * caller must set the image size before setImageBitmap, and must call setIsFisrt(true) before the
 * first zoomTo so the picture starts centred at full size.
 */
package com.zendetro.mobile.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * 可缩放的图片：mMinZoom 是整张图片放进屏幕的比例
 */
public class MyImageView extends ImageView {

	public Bitmap image;

	public float mMinZoom;

	private boolean isFirst;

	private int imageWidth;

	private int imageHeight;

	private Matrix matrix = new Matrix();

	public MyImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public void setIsFisrt(boolean isFirst) {
		this.isFirst = isFirst;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		image = bm;
		// This needs imageWidth and imageHeight to be set first. On a 1080x1920 screen, a
		// 2160x1440 image gives min(0.5, 1.333) = 0.5.
		mMinZoom = Math.min(ImageActivity.screenWidth / (float) imageWidth, ImageActivity.screenHeight / (float) imageHeight);
	}

	/** 以 (centerX, centerY) 为中心缩放到 scale 倍；第一次先把图片原大放在屏幕中间 */
	public void zoomTo(float scale, float centerX, float centerY) {
		if (isFirst) {
			// This centres the image at full size, so the first zoom scales from a known starting
			// point.
			matrix.setTranslate((ImageActivity.screenWidth - imageWidth) / 2f, (ImageActivity.screenHeight - imageHeight) / 2f);
			isFirst = false;
		}
		float[] values = new float[9];
		matrix.getValues(values);
		// The factor is relative to the current scale, so the result is an absolute scale: at 0.5
		// with a target of 1.0, delta is 2.
		float delta = scale / values[Matrix.MSCALE_X];
		matrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(matrix);
	}
}
