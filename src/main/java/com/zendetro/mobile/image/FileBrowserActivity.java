/*
 * Lets the user pick a folder under external storage and copies the file named by the filePath
 * intent extra into it. showDir replaces the shared item list and currDir, and the list click
 * handler and the OK button both read currDir. OK copies the file and closes the screen, while
 * Cancel only closes it.
 */
package com.zendetro.mobile.image;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviria.pinganyunn.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 另存为：浏览外部存储的目录，确定后把 filePath 指定的文件复制到当前显示的目录
 */
public class FileBrowserActivity extends Activity {

	/**
	 * The list offers no ".." at this folder, so list navigation cannot go above it.
	 */
	private File root = Environment.getExternalStorageDirectory();

	private File currDir;

	private List<String> items = new ArrayList<String>();

	private ArrayAdapter<String> adapter;

	private TextView path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelist);
		path = (TextView) findViewById(R.id.mPath);
		adapter = new ArrayAdapter<String>(this, R.layout.file_row, R.id.filetext, items);
		ListView list = (ListView) findViewById(R.id.filelist);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = items.get(position);
				// ".." moves to the parent folder, and any other entry is a subfolder of the
				// folder now shown.
				showDir(name.equals("..") ? currDir.getParentFile() : new File(currDir, name));
			}
		});
		findViewById(R.id.fileok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				File file = new File(getIntent().getStringExtra("filePath"));
				File dest = new File(currDir, file.getName());
				try {
					// Saving into the file's own folder skips the copy, because opening the same
					// file for output would truncate it before it is read.
					if (!dest.equals(file)) {
						copy(file, dest);
					}
					Toast.makeText(getApplicationContext(), "文件已保存到" + dest.getAbsolutePath(), Toast.LENGTH_LONG).show();
					finish();
				} catch (IOException e) {
					// On failure the screen stays open, so another folder can be chosen.
					Toast.makeText(getApplicationContext(), "文件保存失败", Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.filecancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		showDir(root);
	}

	/** 显示 dir 下的目录，不在根目录时第一项 ".." 返回上一级 */
	private void showDir(File dir) {
		currDir = dir;
		path.setText(dir.getAbsolutePath());
		items.clear();
		// listFiles returns null for a folder that cannot be read, and that case shows an empty
		// list.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					items.add(f.getName());
				}
			}
		}
		// Sorting is done before ".." is inserted, so ".." always stays first.
		Collections.sort(items);
		if (!dir.equals(root)) {
			items.add(0, "..");
		}
		// The adapter wraps the items list, so this redraws the list with the new entries.
		adapter.notifyDataSetChanged();
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		out.close();
		in.close();
	}
}
