package com.zendetro.jszx;

import android.app.Application;

import java.util.HashMap;

/**
 * Application object shared by the scanner screens. resourceMap names the resources they use;
 * StandAlone fills it.
 */
public class GlobalApplication extends Application {

	public HashMap<String, Integer> resourceMap;
}
