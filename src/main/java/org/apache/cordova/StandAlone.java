/*
 * Launcher activity built on DroidGap. After the base setup it sets the splash screen images,
 * fills the application-wide resourceMap, and then loads the bundled index.html. The map lets
 * other components find resource ids by key; for example, ZebraScanViewer reads its five colors
 * from it whenever the map is not null.
 */
package org.apache.cordova;

import android.os.Bundle;

import com.ralviria.pinganyunn.R;
import com.zendetro.jszx.GlobalApplication;

import java.util.HashMap;

/**
 * The Activity Class that represents our Application.
 */
public class StandAlone extends DroidGap {
	
    /**
     * Called when the application is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setIntegerProperty("splashscreen", R.drawable.arrow_l);
        // Fills the map before the page is loaded, so components started from the page find these
        // keys present.
        initResourceMap();
        
        super.setIntegerProperty("splashscreen_center", R.drawable.arrow_l);
        super.loadUrl("file:///android_asset/www/index.html",20000,"/sdcard/1.jpg","/sdcard/2.png");
    }
    
    private void initResourceMap() 
    {
		// The map lives on the Application object, so it outlasts this activity and is shared with
		// other activities and views. It is created only when absent, and each later launch
		// overwrites the same keys with the same ids.
		GlobalApplication phoneApp = (GlobalApplication)getApplication();
		if (phoneApp.resourceMap == null) {
			phoneApp.resourceMap = new HashMap<String,Integer>();
		}
        /***二维码调用的资源*/
        phoneApp.resourceMap.put("preview_view", R.string.scan_hint);
        phoneApp.resourceMap.put("beep", R.raw.beep);
        phoneApp.resourceMap.put("code_main", R.layout.alert_dialog);
        phoneApp.resourceMap.put("viewfinder_view", R.string.scan_no_result);
        phoneApp.resourceMap.put("viewfinder_mask", R.color.share_view);
        phoneApp.resourceMap.put("result_view", R.color.help_view);
        phoneApp.resourceMap.put("viewfinder_frame", R.color.sbc_snippet_text);
        phoneApp.resourceMap.put("viewfinder_laser", R.color.share_text);
        phoneApp.resourceMap.put("possible_result_points", R.color.grey);
        phoneApp.resourceMap.put("exit_dlg_title", R.id.encode_failed);
        phoneApp.resourceMap.put("exit_dlg_message", R.id.encode_succeeded);
        phoneApp.resourceMap.put("exit_dlg_ok_btn", R.id.launch_product_query);
        phoneApp.resourceMap.put("exit_dlg_cancel_btn", R.id.quit);
        
        /**WEB页面*/
        phoneApp.resourceMap.put("webpage", R.layout.config_dialog);
        phoneApp.resourceMap.put("webpage_btn", R.string.alerm_motion_alarm);
        phoneApp.resourceMap.put("webpage_webview", R.string.closing);
        phoneApp.resourceMap.put("webpage_title", R.string.alerm_gpio_alarm);
        
        phoneApp.resourceMap.put("small_image_layout", R.layout.code_main);
	}

}
