/*
 * A Gallery that holds two values set from outside: the banner height and the MyImageView now in
 * use. It adds no behaviour of its own.
 */
package com.zendetro.mobile.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 图片浏览的 Gallery：记住顶部标题栏的高度和当前显示的图片
 */
public class MyGallery extends Gallery {

	/**
	 * This only stores the value given to setBannerHeight.
	 */
	private int bannerHeight;

	private MyImageView imageView;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBannerHeight(int bannerHeight) {
		this.bannerHeight = bannerHeight;
	}

	public void setImageView(MyImageView imageView) {
		this.imageView = imageView;
	}

	public MyImageView getImageView() {
		return imageView;
	}
}
