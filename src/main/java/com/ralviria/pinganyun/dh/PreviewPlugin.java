/*
 * Logs in to a server with an address, port, user name and password from JavaScript, then fetches
 * its device list. It returns one JSON object per device channel, holding the device id, device
 * title, channel title and channel number. The login and device calls go through a shared client
 * singleton. After a good device list it connects to DMS and reads the root department,
 * registering the activity as organization and network listener. Each failing step yields an ERROR
 * result with a message, and exceptions become ERROR with their message.
 */
package com.ralviria.pinganyun.dh;

import android.util.Log;

import com.dh.mm.android.client.CMSClientBuilder;
import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.IGetOrganizationListener;
import com.dh.mm.android.client.NetEventListener;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Channel;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Device;

import java.util.Stack;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;

public class PreviewPlugin extends Plugin {
	
	private static final String TAG = PreviewPlugin.class.getCanonicalName();
	/**
	 * Set on every path after a successful login and read only right after, but it stays on the
	 * plugin between calls.
	 */
	private boolean isLoginSuccess;

	@SuppressWarnings("deprecation")
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result = null;
		try {
			String loginIp = data.getString(0);
			Integer loginPort = data.getInt(1);
			String loginName = data.getString(2);
			String loginPassword = data.getString(3);
			
			// Only a return of 0 goes on to the device list; any other value takes the
			// server-login error branch.
			int nRet = new CMSClientBuilder().login(loginIp, loginPort, loginName, loginPassword, 15000);
			
			if (nRet == 0)
			{
				// 设置gui管理回调
				DHClientManager.getCMSClientSingleInstance().setGetOrganizationListener((IGetOrganizationListener)ctx.getActivity());
				// 获取设备列表
				nRet = DHClientManager.getCMSClientSingleInstance().getDeviceList();
				/// 判断设备获取情况
				if(nRet == 1102)
				{
				    result = new PluginResult(Status.ERROR, "用户取消登录");
				}
				// The 1102 check above does not return early. 1102 falls to the last branch, so
				// its error result is kept and isLoginSuccess is false; any other code there is a
				// failed device list. Only 0 goes on to read devices.
				if (nRet == 0)
				{
					isLoginSuccess = true;	
				}
				else if(nRet == 531)
				{
					result = new PluginResult(Status.ERROR, "没有设备");
					isLoginSuccess = false;	
				}
				else
				{
					if (nRet != 1102)
						result = new PluginResult(Status.ERROR, "获取设备列表失败");
					isLoginSuccess = false;
				}
				
				if (isLoginSuccess)
				{
					// 连接dms获取设备信息
					DHClientManager.getCMSClientSingleInstance().connectToDMS();
					DHCFLGetFileResponse.Department rootDepartment = DHClientManager.getCMSClientSingleInstance().getMDepartments();
					if (null != rootDepartment)
					{
						// The activity must implement NetEventListener, or the cast throws and the
						// catch returns ERROR.
						DHClientManager.getCMSClientSingleInstance().setNetEventListener((NetEventListener)ctx.getActivity());
						JSONArray deviceJson = new JSONArray();
						Stack<Device> devices = rootDepartment.getDevice();
						int len = devices.size();
						// Each channel of each device becomes its own entry, so a device with
						// three channels appears three times with the same id and title. A device
						// with no channels adds nothing.
						for(int i = 0; i < len; i++){
							Device device = devices.get(i);
							String deviceTitle = device.getTitle();
							Stack<Channel> channels = device.getChannel();
							int clen = channels.size();
							for(int j = 0; j < clen; j++){
								String channelTitle = channels.get(j).getTitle();
								JSONObject dev = new JSONObject();
								dev.put("id", device.getId());
								dev.put("deviceTitle", deviceTitle);
								// The key is channelsTile as written, and renaming it changes the
								// JSON the caller receives.
								dev.put("channelsTile", channelTitle);
								dev.put("channelNum", channels.get(j).getNum());
								deviceJson.put(dev);
							}
						}
						// An empty device stack in the root department still gives OK, with an
						// empty array.
						result = new PluginResult(Status.OK, deviceJson);
					}
					else
					{
						// With no root department, both listeners are cleared before the error is
						// returned.
						DHClientManager.instance().setDMSListeners(null);
						DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
						result = new PluginResult(Status.ERROR, "没有设备");
					}
				}
			}
			else
			{
				result = new PluginResult(Status.ERROR,"登录服务器失败");
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(),e);
			result = new PluginResult(Status.ERROR,e.getLocalizedMessage());
		}
		// result is assigned on every path above, including the 1102 case and the catch, so it is
		// not null here.
		return result;
	}

}
