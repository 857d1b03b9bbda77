// Stand-in of the Yixin share SDK: makes the link to the Yixin app. There is no Yixin app here: a share
// request is logged; the Yixin app's calls are intents with string extras type (1: send message),
// transaction, and errCode and errStr for an answer or title for a request.
package im.yixin.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class YXAPIFactory {

	public static IYXAPI createYXAPI(Context context, final String appId) {
		return new IYXAPI() {

			private boolean registered;

			public boolean registerApp() {
				registered = true;
				return true;
			}

			public boolean sendRequest(BaseReq req) {
				Log.i("YXAPI", "app " + appId + (registered ? "" : " (not registered)") + " sends request " + req.getType() + " " + req.transaction
						+ (req instanceof SendMessageToYX.Req ? ": " + ((SendMessageToYX.Req) req).message.description : ""));
				return registered;
			}

			public boolean handleIntent(Intent intent, BaseYXEntryActivity entry) {
				if (!"1".equals(intent.getStringExtra("type"))) {
					return false;
				}
				String errCode = intent.getStringExtra("errCode");
				if (errCode == null) {
					SendMessageToYX.Req req = new SendMessageToYX.Req();
					req.transaction = intent.getStringExtra("transaction");
					req.message = new YXMessage();
					req.message.title = intent.getStringExtra("title");
					entry.onReq(req);
				} else {
					SendMessageToYX.Resp resp = new SendMessageToYX.Resp();
					resp.errCode = Integer.parseInt(errCode);
					resp.errStr = intent.getStringExtra("errStr");
					resp.transaction = intent.getStringExtra("transaction");
					entry.onResp(resp);
				}
				return true;
			}
		};
	}
}
