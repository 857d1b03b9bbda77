// Stand-in of the Yixin share SDK: the Yixin app's answer to a request of this app.
package im.yixin.sdk.api;

public abstract class BaseResp {

	public int errCode;

	public String errStr;

	public String transaction;

	public abstract int getType();
}
