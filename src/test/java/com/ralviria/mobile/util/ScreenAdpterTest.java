/*
 * Checks ScreenAdpter.getSuitableSize, which takes a container width and height, then a video
 * width and height, and gives the biggest size with the video's aspect that fits the container.
 */
package com.ralviria.mobile.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenAdpterTest {

	@Test
	public void fitsTheVideosAspectInsideTheContainer() {
		// Width binds here: 320 wide gives 320*360/640 = 180 high, within 374.
		assertSize(320, 180, ScreenAdpter.getSuitableSize(320, 374, 640, 360));
		// Height binds here: 480 high gives 480*352/264 = 640 wide, within 1000.
		assertSize(640, 480, ScreenAdpter.getSuitableSize(1000, 480, 352, 264));
		assertSize(1920, 1080, ScreenAdpter.getSuitableSize(1920, 1080, 1280, 720));
		// A zero video size leaves the container size as it is.
		assertSize(320, 374, ScreenAdpter.getSuitableSize(320, 374, 0, 0));
	}

	private static void assertSize(int width, int height, ScreenAdpter.Result r) {
		assertEquals(width + "x" + height, r.width + "x" + r.height);
	}
}
