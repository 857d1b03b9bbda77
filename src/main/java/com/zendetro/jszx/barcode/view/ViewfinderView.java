/*
 * Draws a scanner overlay that is centred in the view. It darkens the area outside a square frame,
 * tints the frame's inside, draws a 2-pixel border and a laser line across the middle, and puts
 * four corner dots in it. Subclasses supply all five colours through the protected fields.
 */
package com.zendetro.jszx.barcode.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫描取景框：框外的遮罩、取景框、中间的激光线和框角的结果点。颜色由子类设置。
 */
public class ViewfinderView extends View {

	protected int maskColor;
	protected int resultColor;
	protected int frameColor;
	protected int laserColor;
	protected int resultPointColor;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The frame is a square three-fifths of the shorter side: on 1080x1920 the side is 648,
		// and the frame is (216, 636) to (864, 1284).
		int side = Math.min(width, height) * 3 / 5;
		Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		// 遮罩
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(maskColor);
		// These four strips, the full-width top and bottom bands and the left and right pieces
		// beside the frame, together cover everything outside it exactly once.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		// 结果区的底色
		paint.setColor(resultColor);
		// setAlpha is applied after setColor, so it overrides the colour's own alpha with 0x40,
		// about a quarter. The next setColor brings in the full alpha of the following colour.
		paint.setAlpha(0x40);
		canvas.drawRect(frame, paint);
		// 取景框
		paint.setColor(frameColor);
		// Each border edge is a 2-pixel filled rectangle drawn along the inside of the frame, so
		// the border does not reach the mask.
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + 2, paint);
		canvas.drawRect(frame.left, frame.bottom - 2, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + 2, frame.bottom, paint);
		canvas.drawRect(frame.right - 2, frame.top, frame.right, frame.bottom, paint);
		// 激光线
		paint.setColor(laserColor);
		int middle = frame.centerY();
		// The laser is 3 pixels tall around the centre row and is inset by 2 pixels so it stays
		// inside the border.
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 2, middle + 2, paint);
		// 结果点
		paint.setColor(resultPointColor);
		// The dots have radius 6 and centres inset by 8, so they sit 2 pixels inside each corner.
		canvas.drawCircle(frame.left + 8, frame.top + 8, 6, paint);
		canvas.drawCircle(frame.right - 8, frame.top + 8, 6, paint);
		canvas.drawCircle(frame.left + 8, frame.bottom - 8, 6, paint);
		canvas.drawCircle(frame.right - 8, frame.bottom - 8, 6, paint);
	}
}
