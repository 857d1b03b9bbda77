import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import cloud.CloudServer;

import com.zendetro.stun.Stund;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.EventHandler;

import telephony.TelephonyProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the activity named by -Dactivity (MainActivity by default)
 * with the string extras of -Dextras (a JSON object), the cloud and APN provider stand-ins running, lets it settle, prints the texts on screen
 * and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		CloudServer cloud = CloudServer.start();
		Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
		// Boolean.getBoolean reads the system property "stun" and is true only for "true".
		Stund stund = Boolean.getBoolean("stun") ? new Stund() : null; // -Dstun=true: the STUN server too
		try {
			show();
		} finally {
			cloud.stop();
			if (stund != null) {
				stund.close();
			}
		}
	}

	private void show() throws Exception {
		// The class is looked up by name, so any Activity on the test classpath can be launched.
		Class<?> type = Class.forName(System.getProperty("activity", "com.ralviria.pinganyun.MainActivity"));
		Intent intent = new Intent();
		JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
		for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
			String key = keys.next();
			intent.putExtra(key, extras.getString(key));
			// Any extra containing "://" is treated as a media address, and fake metadata is
			// registered for it before the activity can read it.
			if (extras.getString(key).contains("://")) {
				media(extras.getString(key));
			}
		}
		// setup() takes the activity through create, start and resume until it is visible, so its
		// views exist when surfaces are created.
		Activity activity = (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
		View root = activity.getWindow().getDecorView();
		createSurfaces(root);
		// The settle time is 2000 ms unless overridden with -Dsettle.
		ShadowLooper.idleMainLooper(Long.getLong("settle", 2000), java.util.concurrent.TimeUnit.MILLISECONDS);
		// -Devents=259:40,266 sends player events (with their "data") as a real stream would
		for (String event : System.getProperty("events", "").split(",")) {
			if (!event.isEmpty()) {
				String[] part = event.split(":");
				Bundle data = new Bundle();
				if (part.length > 1) {
					data.putFloat("data", Float.parseFloat(part[1]));
				}
				EventHandler.getInstance().callback(Integer.parseInt(part[0]), data);
				ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			}
		}
		// "(finished)" shows that the activity called finish during setup or settling.
		System.out.println("== " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the most recent dialog is printed, and only while it is showing.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		}
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// The window is measured and laid out at the display size so draw renders full-screen
		// content into the bitmap of the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen: " + png.getAbsolutePath());
	}

	/** Media metadata as a device's decoder would find it: a 60-second 640x360 video, a frame each second. */
	private static void media(String url) {
		// The duration is in milliseconds, while frame times are in microseconds (ms * 1000), so
		// 61 frames are registered from 0 to 60 s.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
		Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		frame.eraseColor(0xff2e7d32);
		for (long ms = 0; ms <= 60000; ms += 1000) {
			ShadowMediaMetadataRetriever.addFrame(url, ms * 1000, frame);
		}
	}

	/** As on a device once the screen shows: each SurfaceView gets its surface. */
	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			// The surface size matches the 640x360 fake video, so players sized from either one
			// see the same dimensions.
			shadowOf((SurfaceView) view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 360);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void print(View view) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof WebView) {
			// For a WebView, the page address is printed instead of its content.
			System.out.println("page: " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
