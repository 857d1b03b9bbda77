// Stand-in of the Yixin share SDK: this app's link to the Yixin app.
package im.yixin.sdk.api;

import android.content.Intent;

public interface IYXAPI {

	boolean registerApp();

	boolean sendRequest(BaseReq req);

	/** Turns what the Yixin app sent into a request or an answer and hands it to the entry activity. */
	boolean handleIntent(Intent intent, BaseYXEntryActivity entry);
}
