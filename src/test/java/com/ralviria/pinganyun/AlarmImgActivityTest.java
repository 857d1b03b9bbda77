/*
 * Starts AlarmImgActivity with a picUrl extra and checks what it shows once the picture load,
 * which runs off the main thread, has finished or failed. A CloudServer started before each test
 * serves the stored picture and the failing addresses. settle() polls the progress bar, which goes
 * GONE on either outcome, while draining the main looper. The silent-socket test shows the screen
 * comes up before any answer and that a dropped connection leads to the same failure view as a bad
 * response.
 */
package com.ralviria.pinganyun;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cloud.CloudServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.ralviria.pinganyunn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmImgActivityTest {

	/**
	 * Base address of the CloudServer that startCloud() starts on its fixed port.
	 */
	private static final String CLOUD = "http://127.0.0.1:" + CloudServer.PORT;

	private CloudServer cloud;

	@Before
	public void startCloud() throws Exception {
		cloud = CloudServer.start();
	}

	@After
	public void stopCloud() {
		cloud.stop();
	}

	private static AlarmImgActivity open(String url) throws Exception {
		// setup() takes the activity through create, start and resume, so the load has already
		// begun when settle() is called.
		return settle(Robolectric.buildActivity(AlarmImgActivity.class, new Intent().putExtra("picUrl", url)).setup().get());
	}

	/** Waits for the picture, fetched off the main thread. */
	private static AlarmImgActivity settle(AlarmImgActivity screen) throws Exception {
		// At most 250 rounds of 20 ms, about 5 s; each round idles the main looper so results
		// posted from the worker thread get applied.
		for (int i = 0; i < 250 && screen.findViewById(R.id.progressbar).getVisibility() != View.GONE; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return screen;
	}

	@Test
	public void showsTheStoredPicture() throws Exception {
		AlarmImgActivity screen = open(CLOUD + "/alarm/1.png");
		ImageView image = screen.findViewById(R.id.qrcode);
		// The picture served for /alarm/1.png is 160 pixels wide, so a decoded bitmap reached the
		// view.
		assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, screen.findViewById(R.id.progressbar).getVisibility());
		assertEquals("报警图片预览", ((TextView) screen.findViewById(R.id.big_title_tv)).getText().toString());
	}

	@Test
	public void anUnknownAddressOrABodyThatIsNoPictureShowsTheFailure() throws Exception {
		// One address the server does not know, and one whose body is not an image; both must end
		// in the failure view.
		for (String url : new String[] { CLOUD + "/alarm/none.png", CLOUD + "/probe" }) {
			failed(open(url));
		}
	}

	/** A server that takes the request and answers nothing until the screen is up (or 5 s), then drops it. */
	@Test
	public void theScreenIsUpWhileTheServerHasNotAnsweredAndAFailedRequestShowsTheFailure() throws Exception {
		// Backlog 1 and no accept(): the connection is queued by the system but nothing is ever
		// read or answered.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		CountDownLatch up = new CountDownLatch(1);
		new Thread(() -> {
			try {
				// Waits until the test has checked the spinner, at most 5 s, then closes the
				// socket so the pending request fails.
				up.await(5, TimeUnit.SECONDS);
				silent.close();
			} catch (Exception e) {
			}
		}).start();
		Intent intent = new Intent().putExtra("picUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/alarm/1.png");
		AlarmImgActivity screen = Robolectric.buildActivity(AlarmImgActivity.class, intent).setup().get();
		// The spinner is still up while the server is silent, so setup() did not block on the
		// network.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progressbar).getVisibility());
		up.countDown();
		failed(settle(screen));
	}

	/**
	 * Failure view: message shown with its fixed text, image and spinner both hidden.
	 */
	private static void failed(AlarmImgActivity screen) {
		TextView msg = screen.findViewById(R.id.msgtv);
		assertEquals(View.VISIBLE, msg.getVisibility());
		assertEquals("抱歉，获取报警图片失败。", msg.getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.qrcode).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.progressbar).getVisibility());
	}
}
