// Stand-in of the Yixin share SDK: a request between this app and the Yixin app.
package im.yixin.sdk.api;

public abstract class BaseReq {

	public String transaction;

	public abstract int getType();
}
