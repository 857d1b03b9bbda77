/*
 * Viewfinder view that sets its five drawing colors at construction. It looks up the color
 * resource ids by key in the application's shared resourceMap, or uses fixed color resources when
 * that map is null. Both branches resolve to the same ids that StandAlone stores.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.ralviria.pinganyunn.R;
import com.zendetro.jszx.GlobalApplication;
import com.zendetro.jszx.barcode.view.ViewfinderView;

public class ZebraScanViewer extends ViewfinderView {

	private GlobalApplication phoneApp;

	public ZebraScanViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires the application context to be a GlobalApplication.
		phoneApp = (GlobalApplication) context.getApplicationContext();
		// A present map must hold all five keys, because a missing key returns null and unboxing
		// it for getColor throws.
		if (phoneApp.resourceMap != null) {
			Resources resources = getResources();
			maskColor = resources.getColor(phoneApp.resourceMap.get("viewfinder_mask"));
			resultColor = resources.getColor(phoneApp.resourceMap.get("result_view"));
			frameColor = resources.getColor(phoneApp.resourceMap.get("viewfinder_frame"));
			laserColor = resources.getColor(phoneApp.resourceMap.get("viewfinder_laser"));
			resultPointColor = resources.getColor(phoneApp.resourceMap.get("possible_result_points"));
		}else {
			Resources resources = getResources();
			maskColor = resources.getColor(R.color.share_view);
			resultColor = resources.getColor(R.color.help_view);
			frameColor = resources.getColor(R.color.sbc_snippet_text);
			laserColor = resources.getColor(R.color.share_text);
			resultPointColor = resources.getColor(R.color.grey);
		}
	}
	
}
