/*
 * Smoke-tests app start-up on Robolectric: MainActivity and StandAlone load the bundled web page,
 * and storage and resources are ready afterwards. The MainActivity test reads the SQLite file
 * under external storage directly to check the three tables, then calls sendJavascript from a
 * worker thread. The StandAlone test checks the name-to-resource map kept on GlobalApplication.
 * ZebraScanViewer is drawn into a 200x200 bitmap with resourceMap null and then filled, showing
 * its colours come from the map when present and otherwise from fixed resources. AVPlaySDKActivity
 * only has to show the alert dialog layout.
 */
package com.ralviria.pinganyun;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.mm.android.avtest.AVPlaySDKActivity;
import com.ralviria.pinganyunn.R;
import com.zendetro.jszx.GlobalApplication;

import java.io.File;
import java.util.HashMap;

import org.apache.cordova.StandAlone;
import org.apache.cordova.ZebraScanViewer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	private static final String PAGE = "file:///android_asset/www/index.html";

	@Test
	public void mainActivityLoadsThePageWithStorageReady() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The activity publishes itself in the static mainActivity field when created.
		assertSame(main, MainActivity.mainActivity);
		assertEquals(PAGE, shadowOf(main.appView).getLastLoadedUrl());
		File db = new File(Environment.getExternalStorageDirectory(), "189eys/pinganyun.db");
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Lists user tables in name order, leaving out the android_metadata table that Android
		// adds.
		Cursor tables = sql.rawQuery("select name from sqlite_master where type='table' and name != 'android_metadata' order by name", null);
		StringBuilder names = new StringBuilder();
		while (tables.moveToNext()) {
			names.append(tables.getString(0)).append(' ');
		}
		tables.close();
		sql.close();
		assertEquals("data_flow device_file voice_file ", names.toString());
		// Pictures are kept under the same directory as the database file.
		assertTrue(MainActivity.IMG_PATH.startsWith(db.getParent()));

		// The script is handed over from another thread; it is evaluated only after the main
		// looper runs, so the call is posted to the main thread.
		Thread worker = new Thread(() -> main.sendJavascript("upgradeResult('cam',0,'s')"));
		worker.start();
		worker.join();
		ShadowLooper.idleMainLooper();
		assertEquals("upgradeResult('cam',0,'s')", shadowOf(main.appView).getLastEvaluatedJavascript());
	}

	@Test
	public void standAloneFillsTheResourceMapBeforeLoading() {
		StandAlone standAlone = Robolectric.buildActivity(StandAlone.class).setup().get();
		// The map is filled by the time setup() returns, before the page starts loading.
		HashMap<String, Integer> map = ((GlobalApplication) standAlone.getApplication()).resourceMap;
		assertEquals(Integer.valueOf(R.color.share_view), map.get("viewfinder_mask"));
		assertEquals(Integer.valueOf(R.color.grey), map.get("possible_result_points"));
		assertEquals(Integer.valueOf(R.layout.code_main), map.get("small_image_layout"));
		// The splash screen extra names the arrow_l drawable.
		assertEquals(R.drawable.arrow_l, standAlone.getIntent().getIntExtra("splashscreen", 0));
		assertEquals(PAGE, shadowOf(standAlone.appView).getLastLoadedUrl());
	}

	@Test
	public void scanViewerTakesItsColoursFromTheMapElseTheFallback() {
		GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
		// With no map the viewer must use its fixed colours: share_view for the mask, share_text
		// for the laser and sbc_snippet_text for the frame.
		app.resourceMap = null;
		int[] fallback = draw(new ZebraScanViewer(app, null));
		assertEquals(app.getColor(R.color.share_view), fallback[0]);
		assertEquals(app.getColor(R.color.share_text), fallback[1]);
		assertEquals(app.getColor(R.color.sbc_snippet_text), fallback[2]);

		// With a map, the viewfinder_mask and viewfinder_frame entries take over; the laser pixel
		// is not checked here.
		app.resourceMap = new HashMap<String, Integer>();
		app.resourceMap.put("viewfinder_mask", R.color.share_text);
		app.resourceMap.put("result_view", R.color.help_view);
		app.resourceMap.put("viewfinder_frame", R.color.grey);
		app.resourceMap.put("viewfinder_laser", R.color.share_view);
		app.resourceMap.put("possible_result_points", R.color.grey);
		int[] mapped = draw(new ZebraScanViewer(app, null));
		assertEquals(app.getColor(R.color.share_text), mapped[0]);
		assertEquals(app.getColor(R.color.grey), mapped[2]);
	}

	/** The mask in the corner, the laser line in the middle, the frame's top edge. */
	private static int[] draw(View view) {
		// The view has no parent, so it is laid out by hand at 200x200 before drawing.
		view.layout(0, 0, 200, 200);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The corner pixel lies outside the frame, the centre on the laser line and (100, 40) on
		// the frame's top edge.
		return new int[] { bitmap.getPixel(2, 2), bitmap.getPixel(100, 100), bitmap.getPixel(100, 40) };
	}

	@Test
	public void alertScreenShowsTheAlertDialogLayout() {
		AVPlaySDKActivity alert = Robolectric.buildActivity(AVPlaySDKActivity.class).setup().get();
		assertNotNull(alert.findViewById(R.id.alert_dialog_ok));
		assertNotNull(alert.findViewById(R.id.alert_dialog_msg));
	}
}
