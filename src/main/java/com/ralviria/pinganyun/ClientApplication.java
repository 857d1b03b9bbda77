/*
 * Sets up the app when the process starts. It stores the application context for static access,
 * creates the storage folder and sets MainActivity's image and video paths, then initialises the
 * database. Finally it copies the web service address and namespace from the raw properties
 * resource into WsUtil's static fields.
 */
package com.ralviria.pinganyun;

import android.content.Context;
import android.os.Environment;

import com.ralviria.mobile.util.WsUtil;
import com.ralviria.pinganyunn.R;
import com.zendetro.jszx.GlobalApplication;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ClientApplication extends GlobalApplication {

	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is kept static so code without a Context of its own can reach one through
		// getAppContext after startup.
		appContext = getApplicationContext();
		// 数据库、图片和录像都存放在 189eys 目录下
		File home = new File(Environment.getExternalStorageDirectory(), "189eys");
		home.mkdirs();
		MainActivity.IMG_PATH = home.getAbsolutePath() + "/img";
		MainActivity.VIDEO_PATH = home.getAbsolutePath() + "/video";
		DbUtil.initDb();
		// 云平台 Web Service 的地址和命名空间
		Properties local = new Properties();
		try {
			// If a key is missing from the properties, getProperty below returns null, and the
			// WsUtil field stays null.
			local.load(getResources().openRawResource(R.raw.local));
		} catch (IOException e) {
			// A missing or unreadable resource stops startup instead of leaving the service
			// address unset.
			throw new IllegalStateException("res/raw/local", e);
		}
		WsUtil.serviceURL = local.getProperty("WebServiceUrl");
		WsUtil.nameSpace = local.getProperty("WebServiceNameSpace");
	}
}
