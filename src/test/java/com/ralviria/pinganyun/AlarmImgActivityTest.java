package com.ralviria.pinganyun;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cloud.CloudServer;

import com.ralviria.pinganyunn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmImgActivityTest {

	private CloudServer cloud;

	@Before
	public void startCloud() throws Exception {
		cloud = CloudServer.start();
	}

	@After
	public void stopCloud() {
		cloud.stop();
	}

	private static AlarmImgActivity open(String path) {
		Intent intent = new Intent().putExtra("picUrl", "http://127.0.0.1:" + CloudServer.PORT + path);
		return Robolectric.buildActivity(AlarmImgActivity.class, intent).setup().get();
	}

	@Test
	public void showsTheStoredPicture() {
		AlarmImgActivity screen = open("/alarm/1.png");
		ImageView image = screen.findViewById(R.id.qrcode);
		assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, screen.findViewById(R.id.progressbar).getVisibility());
		assertEquals("报警图片预览", ((TextView) screen.findViewById(R.id.big_title_tv)).getText().toString());
	}

	@Test
	public void anUnknownAddressOrABodyThatIsNoPictureShowsTheFailure() {
		for (String path : new String[] { "/alarm/none.png", "/probe" }) {
			AlarmImgActivity screen = open(path);
			TextView msg = screen.findViewById(R.id.msgtv);
			assertEquals(View.VISIBLE, msg.getVisibility());
			assertEquals("抱歉，获取报警图片失败。", msg.getText().toString());
			assertEquals(View.GONE, screen.findViewById(R.id.qrcode).getVisibility());
		}
	}
}
