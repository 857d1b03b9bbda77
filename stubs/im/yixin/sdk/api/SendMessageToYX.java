// Stand-in of the Yixin share SDK: the send-message exchange (type 1), a share request and its answer.
package im.yixin.sdk.api;

public class SendMessageToYX {

	public static class Req extends BaseReq {

		public YXMessage message;

		@Override
		public int getType() {
			return 1;
		}
	}

	public static class Resp extends BaseResp {

		@Override
		public int getType() {
			return 1;
		}
	}
}
