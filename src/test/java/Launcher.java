import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import cloud.CloudServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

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
		try {
			show();
		} finally {
			cloud.stop();
		}
	}

	private void show() throws Exception {
		Class<?> type = Class.forName(System.getProperty("activity", "com.ralviria.pinganyun.MainActivity"));
		Intent intent = new Intent();
		JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
		for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
			String key = keys.next();
			intent.putExtra(key, extras.getString(key));
		}
		Activity activity = (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
		ShadowLooper.idleMainLooper(Long.getLong("settle", 2000), java.util.concurrent.TimeUnit.MILLISECONDS);
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
		print(root);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof WebView) {
			System.out.println("page: " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
