// Stand-in of the Yixin share SDK: the message a send-message request carries.
package im.yixin.sdk.api;

public class YXMessage {

	public String title;

	public String description;
}
