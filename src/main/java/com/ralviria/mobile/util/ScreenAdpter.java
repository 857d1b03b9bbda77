package com.ralviria.mobile.util;

/**
 * 视频画面适配：按视频宽高比把画面放进容器
 */
public class ScreenAdpter {

	public static class Result {
		public int width;
		public int height;

		Result(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * The largest size of the video's aspect that fits inside the container; a video size not
	 * known yet (0) gives the container.
	 */
	public static Result getSuitableSize(int containerWidth, int containerHeight, int videoWidth, int videoHeight) {
		if (videoWidth <= 0 || videoHeight <= 0) {
			return new Result(containerWidth, containerHeight);
		}
		if ((long) containerWidth * videoHeight > (long) containerHeight * videoWidth) {
			// 容器更宽：高度占满
			return new Result((int) ((long) containerHeight * videoWidth / videoHeight), containerHeight);
		}
		return new Result(containerWidth, (int) ((long) containerWidth * videoHeight / videoWidth));
	}
}
