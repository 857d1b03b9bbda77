/*
 * Exercises the snapshot viewer: paging through a JSON list of photos, sharing the shown file,
 * saving a copy through the file browser, and deleting after a confirm dialog. Native graphics
 * mode makes saved PNGs decode to real bitmaps, so an image's width tells which photo is shown.
 * photo() writes a PNG named after its width, and open() starts the viewer from url, currPos and
 * downloadPath extras. shared() and delete() press the share and delete buttons and read what
 * follows. Remote entries are fetched from a CloudServer into downloadPath.
 */
package com.zendetro.mobile.image;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.ralviria.pinganyun.DbUtil;
import com.ralviria.pinganyun.MainActivity;
import com.ralviria.pinganyunn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import cloud.CloudServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActivityTest {

	@Test
	public void browseShareSaveAsAndDeleteThreeSnapshots() throws Exception {
		// main is kept to read the JavaScript the viewer sends after a delete.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Three PNGs 30, 40 and 50 px wide, each stored as a type-0 row for dev1.
		for (int width = 30; width <= 50; width += 10) {
			File f = photo(new File(MainActivity.IMG_PATH), width);
			DbUtil.insertRecord("dev1", 0, f.getName(), f.getAbsolutePath());
		}
		// The type-0 rows as objects whose photo holds the file path.
		JSONArray urls = DbUtil.query("0");
		// currPos counts from 1: 2 opens the second of three.
		ImageActivity img = open(urls.toString(), "2", null);
		assertEquals("当前图片位置2/3", title(img));
		// The shown bitmap's width gives its file name, which must equal the second entry's path.
		assertEquals(urls.getJSONObject(1).getString("photo"), new File(MainActivity.IMG_PATH, shown(img).image.getWidth() + ".png").getPath());
		// setSelection counts from 0: 2 is the third photo.
		img.gallery.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals("当前图片位置3/3", title(img));
		File third = new File(urls.getJSONObject(2).getString("photo"));
		assertEquals(Uri.fromFile(third), shared(img));

		// The folder the copy must end up in.
		File saved = new File(Environment.getExternalStorageDirectory(), "saved");
		saved.mkdirs();
		img.saveAsBtn.performClick();
		ShadowLooper.idleMainLooper();
		// Save-as starts the file browser, built here from the intent the viewer started.
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, shadowOf(img).getNextStartedActivity()).setup().get();
		ListView list = browser.findViewById(R.id.filelist);
		// Row 0 climbs to the parent folder, shown in mPath.
		list.performItemClick(null, 0, 0);
		assertEquals(MainActivity.IMG_PATH.replace("/img", ""), ((TextView) browser.findViewById(R.id.mPath)).getText().toString());
		// Climbs once more, then row 1 picks the saved folder; fileok must copy the shown photo
		// there byte for byte.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		browser.findViewById(R.id.fileok).performClick();
		assertArrayEquals(Files.readAllBytes(third.toPath()), Files.readAllBytes(new File(saved, third.getName()).toPath()));
		assertEquals("文件已保存到" + new File(saved, third.getName()), ShadowToast.getTextOfLatestToast());

		// A confirmed delete removes the file and its row, leaves two and shows the first of two;
		// the main page is asked to refresh its screenshot list.
		delete(img, true);
		assertFalse(third.exists());
		assertEquals(2, DbUtil.query("0").length());
		assertEquals("当前图片位置1/2", title(img));
		assertTrue(shadowOf(main.appView).getLastEvaluatedJavascript().contains("getTerminalHistoryScreenshotList();"));
	}

	@Test
	public void positionIsClampedAndBadOrEmptyListsClose() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		String two = "[{\"photo\":\"/none/1.png\"},{\"photo\":\"/none/2.png\"}]";
		// currPos past the end clamps to the last photo, and below 1 to the first.
		assertEquals("当前图片位置2/2", title(open(two, "9", null)));
		assertEquals("当前图片位置1/2", title(open(two, "-4", null)));

		// A url extra that is not JSON shows an error toast and finishes.
		ActivityController<ImageActivity> bad = Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("url", "no json")).setup();
		assertTrue(ShadowToast.showedToast("图片的地址有误"));
		assertTrue(bad.get().isFinishing());
		bad.destroy();
		// An empty array finishes with a toast.
		assertTrue(open("[]", "1", null).isFinishing());
		assertEquals("没有图片", ShadowToast.getTextOfLatestToast());

		File only = photo(new File(MainActivity.IMG_PATH), 60);
		ImageActivity img = open(new JSONArray().put(new JSONObject().put("photo", only.getPath())).toString(), "1", null);
		// Cancelling keeps the file and the screen; confirming deletes the only photo and
		// finishes.
		delete(img, false);
		assertTrue(only.exists());
		assertFalse(img.isFinishing());
		delete(img, true);
		assertFalse(only.exists());
		assertTrue(img.isFinishing());
	}

	@Test
	public void remotePhotosMapToDownloadPathAndDeleteShiftsTheList() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		CloudServer cloud = CloudServer.start();
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "dl");
			String remote = "http://127.0.0.1:" + CloudServer.PORT + "/photos/";
			JSONArray urls = new JSONArray();
			// A remote photo the server has, a remote one it does not, and a local 70 px photo.
			for (String photo : new String[] { remote + "cloud.png", remote + "missing.png", photo(dir, 70).getPath() }) {
				urls.put(new JSONObject().put("photo", photo));
			}
			// Remote photos are saved into dl.
			ImageActivity img = open(urls.toString(), "1", dir.getPath());
			// Waits up to 5 s for the 120 px cloud.png to download and be shown.
			for (int i = 0; i < 250 && shown(img).image.getWidth() != 120; i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			File copy = new File(dir, "cloud.png");
			// The copy is stored under its URL's file name and matches the served bytes.
			assertArrayEquals(Files.readAllBytes(new File("stubs/photos/cloud.png").toPath()), Files.readAllBytes(copy.toPath()));
			// Maps the 120x90 bitmap through the view's matrix: it must be scaled to fit the
			// tighter screen dimension and centred vertically.
			RectF onScreen = new RectF(0, 0, 120, 90);
			shown(img).getImageMatrix().mapRect(onScreen);
			assertEquals(Math.min(ImageActivity.screenWidth / 120f, ImageActivity.screenHeight / 90f), onScreen.width() / 120, 0.01);
			assertEquals(ImageActivity.screenHeight / 2f, onScreen.centerY(), 0.5);
			assertEquals(Uri.fromFile(copy), shared(img));

			// Deleting removes the local copy and the entry; missing.png moves to index 0 and the
			// title shows position 2 of 2.
			delete(img, true);
			assertFalse(copy.exists());
			assertEquals(2, img.urls.length());
			assertEquals(remote + "missing.png", img.urls.getJSONObject(0).getString("photo"));
			assertEquals("当前图片位置2/2", title(img));
			img.gallery.setSelection(0);
			ShadowLooper.idleMainLooper();
			// missing.png has no local file, so share starts nothing.
			assertNull(shared(img));
		} finally {
			cloud.stop();
		}
	}

	/**
	 * Writes a width x 20 PNG named after its width, creating the folder first.
	 */
	private static File photo(File dir, int width) throws Exception {
		dir.mkdirs();
		File f = new File(dir, width + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static ImageActivity open(String url, String currPos, String downloadPath) {
		// A null downloadPath is put as a null extra.
		Intent intent = new Intent().putExtra("url", url).putExtra("currPos", currPos).putExtra("downloadPath", downloadPath);
		ImageActivity img = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return img;
	}

	private static String title(ImageActivity img) {
		return img.title.getText().toString();
	}

	private static MyImageView shown(ImageActivity img) {
		// The gallery's selected view is the MyImageView of the current photo.
		return (MyImageView) img.gallery.getSelectedView();
	}

	/** The file the share button hands to the chooser, null when it starts none. */
	private static Uri shared(ImageActivity img) {
		img.shareBtn.performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(img).getNextStartedActivity();
		// The file is EXTRA_STREAM of the intent wrapped in the chooser's EXTRA_INTENT.
		return chooser == null ? null : ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
	}

	private static void delete(ImageActivity img, boolean confirm) {
		img.delBtn.performClick();
		// Answers the delete confirmation: positive deletes, negative cancels.
		ShadowAlertDialog.getLatestAlertDialog().getButton(confirm ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
