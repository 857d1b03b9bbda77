/*
 * Receives the Yixin SDK's callbacks after a share. For a send-message response it builds a
 * JavaScript call to YixinSharing.callback.win with the error code and a status text, pushes that
 * script into the web container held in YixinSharingPlugin.activity, and then closes itself.
 * getIYXAPI supplies the SDK object, built from the plugin's static appId. Incoming requests only
 * show a toast with the message title.
 */
package com.zendetro.plugins.share;

import android.util.Log;
import android.widget.Toast;

import com.ralviria.pinganyunn.R;
import com.zendetro.mobile.util.CustomizedLayoutActivity;

import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.BaseResp;
import im.yixin.sdk.api.BaseYXEntryActivity;
import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;

import org.apache.cordova.DroidGap;

/**
 * 易信分享回调Activity
 *
 */
public class YXCallbackActivity extends BaseYXEntryActivity {

    private IYXAPI api = null;
    // 不要删除
    private void showUI() {
        setContentView(R.layout.image);
    }

    @Override
    protected IYXAPI getIYXAPI() {
        // Builds a new API object on each call from the plugin's static appId.
        return YXAPIFactory.createYXAPI(this, YixinSharingPlugin.appId);
    }

    /**
     * 易信终端向第三方程序发送消息后，第三方程序可以进行处理
     *
     * @param resp 易信终端发送给第三方程序的结果
     */
    @Override
    public void onResp(BaseResp resp){

        showUI();
        Log.i("Yixin.SDK.YXEntryActivity", "onResp called: errCode=" + resp.errCode + ",errStr=" + resp.errStr + ",transaction=" + resp.transaction);

        // The script starts as "win(". Each errCode branch appends the code, a quoted status text
        // and the closing parenthesis, then replaces win with an empty object. For example,
        // errCode -2 produces YixinSharing.callback.win(-2,'用户取消');YixinSharing.callback.win =
        // {};.
        StringBuffer script=new StringBuffer ();
        script.append("YixinSharing.callback.win(");
        // Only type 1 is handled, cast as a SendMessageToYX response. Other types send nothing to
        // the page, but the activity still finishes.
        switch (resp.getType()) {
            case 1:
                SendMessageToYX.Resp sendMessageResp = (SendMessageToYX.Resp)resp;
                script.append(sendMessageResp.errCode).append(",'");
                // Codes 0, -1, -2 and -3 each get their own text. Any other code appends nothing
                // more, and no script is sent.
                switch (sendMessageResp.errCode) {
                    case -3:
                        script.append("发送失败');");
                        
                        script.append("YixinSharing.callback.win = {};");
                        // The target activity is stored statically on the plugin. Only these two
                        // web container types receive the script; any other type, or null, fails
                        // both instanceof checks and is skipped silently.
                        if(YixinSharingPlugin.activity instanceof DroidGap ){
                        	DroidGap act= (DroidGap)YixinSharingPlugin.activity;
                    		act.sendJavascript(script.toString());
                    		
                    	}else if(YixinSharingPlugin.activity instanceof CustomizedLayoutActivity ){
                    		CustomizedLayoutActivity act=(CustomizedLayoutActivity)YixinSharingPlugin.activity;
                    		act.sendJavascript(script.toString());
                    		
                    	}
                        break;
                    case -2:
                        script.append("用户取消');");
                        script.append("YixinSharing.callback.win = {};");
                        if(YixinSharingPlugin.activity instanceof DroidGap ){
                        	DroidGap act= (DroidGap)YixinSharingPlugin.activity;
                    		act.sendJavascript(script.toString());
                    		
                    	}else if(YixinSharingPlugin.activity instanceof CustomizedLayoutActivity ){
                    		CustomizedLayoutActivity act=(CustomizedLayoutActivity)YixinSharingPlugin.activity;
                    		act.sendJavascript(script.toString());
                    		
                    	}
                        break;
                    case -1:
                        script.append("分享失败');");
                        script.append("YixinSharing.callback.win = {};");
                        if(YixinSharingPlugin.activity instanceof DroidGap ){
                        	DroidGap act= (DroidGap)YixinSharingPlugin.activity;
                    		act.sendJavascript(script.toString());
                    		
                    	}else if(YixinSharingPlugin.activity instanceof CustomizedLayoutActivity ){
                    		CustomizedLayoutActivity act=(CustomizedLayoutActivity)YixinSharingPlugin.activity;
                    		act.sendJavascript(script.toString());
                    		
                    	}
                        break;
                    case 0:
                    	script.append("分享成功');");
                    	script.append("YixinSharing.callback.win = {};");
                    	if(YixinSharingPlugin.activity instanceof DroidGap ){
                    		DroidGap act= (DroidGap)YixinSharingPlugin.activity;
                    		act.sendJavascript(script.toString());
                    		
                    	}else if(YixinSharingPlugin.activity instanceof CustomizedLayoutActivity ){
                    		CustomizedLayoutActivity act=(CustomizedLayoutActivity)YixinSharingPlugin.activity;
                    		act.sendJavascript(script.toString());
                    		
                    	}
                    	break;
                }
                break;
        }

        // Runs for every response type and code, so this activity lives only for the length of one
        // callback.
        finish();
    }

    /**
     * 易信终端请求本程序某些数据
     *
     * @param req 易信终端请求本程序
     */
    @Override
    public void onReq(BaseReq req) {

        showUI();
        Log.i("YX-SDK-Client", "onReq called: transaction=" + req.transaction);

        // Type 1 requests show the message title in a long toast. Other request types get only the
        // layout and the log line, and unlike onResp this path does not finish the activity.
        switch (req.getType()) {
            case 1:

                SendMessageToYX.Req sendMessageToYXReq = (SendMessageToYX.Req)req;
                Toast.makeText(this, sendMessageToYXReq.message.title, Toast.LENGTH_LONG).show();

                break;
        }

    }

}
