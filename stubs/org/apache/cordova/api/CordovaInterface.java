// Stand-in of the Cordova 2.x host API: what a plug-in sees of the activity that hosts it.
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public interface CordovaInterface {

	Activity getActivity();

	Context getApplicationContext();

	Object getSystemService(String name);

	Resources getResources();
}
