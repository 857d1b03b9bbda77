/*
 * Cordova plugin that reads and switches the device's preferred APN between two carrier entries,
 * net and wap, through the telephony carriers content provider. It also uses the wap entry to
 * fetch a phone number over HTTP through a proxy. execute dispatches on the action name. The
 * lookup helpers find APN row ids by matching user and password (and, for wap, the proxy), with
 * "-1" meaning not found, and setPreferAPN refuses that id. getPhoneNumber sets JVM-wide proxy
 * properties for the length of one request, and ping checks that a server read from the raw local
 * properties resource can be reached. Other actions report the connection type, insert new APN
 * rows and map the SIM operator code to a small number.
 */
package org.apache.cordova;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.ralviria.pinganyunn.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NetworkTypeManager extends Plugin 
{
	public static final String strNet = "ctnet";
	public static final String strWap = "ctwap";
	public static final String  ctwapUser ="ctwap@mycdma.cn";
    public static final String  ctnetUser = "ctnet@mycdma.cn";
    public static final String  ctpassWord = "vnet.mobi";
    public static final String  ctWapProxy = "10.0.0.200";
    public static final String  ctWapPort = "80";
	public static final String allApnUri = "content://telephony/carriers";
	public static final String preferApnUri = "content://telephony/carriers/preferapn";		    
	/**
	 * Cached ids that only getNET_WAP_ID fills; "-1" means no matching row has been seen yet.
	 */
	private String ctnetID = "-1";
	private String ctwapID = "-1";	
	//WAP的添加的字段
	private final List<String> WAPFIELDS = Arrays.asList(new String[]{"name","apn","user","password","proxy","port"});
	//WAP字段的值
	private final List<String> WAPVALUES = Arrays.asList(new String[]{strWap,strWap,ctwapUser,ctpassWord,ctWapProxy,ctWapPort});
	//NET的添加字段
	private final List<String> NETFIELDS = Arrays.asList(new String[]{"name","apn","user","password"});
	//NET字段的值
	private final List<String> NETVALUES = Arrays.asList(new String[]{strNet,strNet,ctnetUser,ctpassWord});
	
	/**
	 * Only these seven action names return true; every other name returns false.
	 */
	@Override
	public boolean isSynch(String action) 
	{
		if (action.equals("alert") 
				|| action.equals("confirm") 
				|| action.equals("activityStart")
				|| action.equals("activityStop")
				|| action.equals("progressStart")
				|| action.equals("progressValue")
				|| action.equals("progressStop")) 
		{
			return true;
		}
		return false;
	}
	

	/**
	 * Most branches return their own result. getPreferAPN, a setPreferAPN argument that is neither
	 * net nor wap, and unknown actions fall through to an OK result carrying result, which stays
	 * empty except for getPreferAPN. A missing or non-string first argument throws JSONException,
	 * which becomes JSON_EXCEPTION.
	 */
	public PluginResult execute(String action, JSONArray args, String callbackId) 
	{
		String result="";
		PluginResult pr = null;
		PluginResult.Status status = PluginResult.Status.OK;
		try 
		{
			// The number is always fetched over the wap APN. If net is preferred, the code
			// switches to wap, retries, then switches back. If wap is already preferred, it
			// fetches once and then switches to net. For any other APN no fetch happens, and the
			// empty result becomes ERROR.
			if (action.equals("getPhoneNumber"))
			{
				String currenttype=this.getPreferAPN();
				if (strNet.equals(currenttype)) {
					boolean switched =this.setPreferAPN(this.getWapId());
					if (!switched) {
						return new PluginResult(PluginResult.Status.ERROR,result);
					}
					//设置完后为了让网络平稳，需要等待网络通道建立；wap的过程中应该不需要。
					int times =10;
					try
					{
						Thread.sleep(2000);
					}catch (Exception e) {
					}
					for (int i = 0; i < times; i++) {
						try{
							Thread.sleep(1000);
						}catch (Exception e) {
						}
						result = this.getPhoneNumber(args.getString(0));
						if ("".equals(result)) {
							continue;
						}else {
							break;
						}
					}
					// Switches back to net whether or not a number was read; the returned status
					// depends only on the result string.
					switched =this.setPreferAPN(this.getNetId());
				}else if (strWap.equals(currenttype)) {
					result = this.getPhoneNumber(args.getString(0));
					this.setPreferAPN(this.getNetId());
				}
				if (result.equals("")) {
					return new PluginResult(PluginResult.Status.ERROR,result);
				}
			}
			else if (action.equals("setPreferAPN"))
			{			
				// A failed switch returns OK carrying false. A successful switch is confirmed by
				// polling ping up to 10 times, 1 s apart. If no ping succeeds, IO_EXCEPTION is
				// returned even though the APN has already changed.
				if (strNet.equals(args.getString(0))) {
					boolean switched =this.setPreferAPN(this.getNetId());
					if (!switched) 
					{
						return new PluginResult(status, switched);
					}
					//设置完后需要等待网络通道建立
					int times =10;
					boolean netState = false ;
					for (int i = 0; i < times; i++) {
						try{
							if (this.ping()) {
								netState = true;
								break;
							}else
							{
								Thread.sleep(1000);
							}
						}catch (Exception e) {
						}
					}
					if (!netState) {
						return new PluginResult(PluginResult.Status.IO_EXCEPTION,result);
					}else {
						return new PluginResult(status, switched);
					}
				}else if (strWap.equals(args.getString(0))) {
					// Switching to wap returns the update result at once, without waiting for
					// connectivity.
					return new PluginResult(status, setPreferAPN(this.getWapId()));
				}
			}
			else if (action.equals("getPreferAPN"))
			{			
				result = getPreferAPN();
			}	
			else if (action.equals("checkNetWifi"))
			{
				return new PluginResult(status, checkNetWifi());	
			}
			else if (action.equals("insertWapItemValue"))
			{
				// Returns the new row's URI as a string. insertWapItemValue also makes the new row
				// the preferred APN.
				return new PluginResult(status, insertWapItemValue().toString());
			}
			else if (action.equals("insertNetItemValue"))
			{
				return new PluginResult(status, insertNetItemValue().toString());
			}
			else if (action.equals("insertNetItemValue"))
			{
				return new PluginResult(status, insertNetItemValue().toString());
			}
			else if (action.equals("getMobileType"))
			{
				// Uses the application context for the telephony service lookup.
				return new PluginResult(status, getMobileType(this.ctx.getApplicationContext()));
			}
			pr = new PluginResult(status, result);
		} catch (JSONException e)
		{
			pr = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		return pr;
	}
	
	
	/**
	 * Scans all APN rows once, keeping the first net match and the first wap match, and stops as
	 * soon as both ids are known. For wap, the proxy only has to differ from the empty string. A
	 * row with a null user throws inside the try and is skipped.
	 */
	private void getNET_WAP_ID() 
	{
		Uri uri = Uri.parse(allApnUri);
		Cursor cursor = ctx.getActivity().getContentResolver()
		.query(uri, null, null, null, null);				
		while (cursor != null && cursor.moveToNext()) 
		{			
			String proxy = cursor.getString(cursor
					.getColumnIndex("proxy"));
			String user = cursor.getString(cursor
					.getColumnIndex("user"));
			String passWord = cursor.getString(cursor
					.getColumnIndex("password"));			
			try {
				if ("-1".equals(ctnetID)&&(user.equals(ctnetUser))&&ctpassWord.equals(passWord)) 
				{
					ctnetID=cursor.getString(cursor
				            .getColumnIndex("_id"));
					
				}else if ((("-1".equals(ctwapID))&&(!"".equals(proxy))&&(user.equals(ctwapUser))&&(ctpassWord.equals(passWord)))) 
				{
					ctwapID=cursor.getString(cursor
				            .getColumnIndex("_id"));
				}
				if ("-1".equals(ctnetID)||"-1".equals(ctwapID)) 
				{
					continue;
				}else 
				{
					break;
				}
			}catch (Exception e) 
			{				
			}
		}
		cursor.close();
	}	
	/**
	 * Each call runs a fresh query and returns the _id of the first row whose user and password
	 * equal the net credentials, or "-1" if no row matches. Rows with a null user throw and are
	 * skipped.
	 */
	private String getNetId()
	{
		String netId="-1";
		Uri uri = Uri.parse(allApnUri);
		Cursor cursor = ctx.getActivity().getContentResolver()
		.query(uri, null, null, null, null);
		
		while (cursor != null && cursor.moveToNext())
		{
			String proxy = cursor.getString(cursor
					.getColumnIndex("proxy"));
			String user = cursor.getString(cursor
					.getColumnIndex("user"));
			String passWord = cursor.getString(cursor
					.getColumnIndex("password"));			
			try 
			{
				if (user.equals(ctnetUser)&&ctpassWord.equals(passWord)) 
				{
					netId = cursor.getString(cursor
				            .getColumnIndex("_id"));
					break;
				}
				
			}catch (Exception e) 
			{
				continue;
			}
		}
		cursor.close();
		return netId;
	}
	
	/**
	 * Same scan as getNetId, but the row's proxy must also equal the wap proxy constant.
	 */
	private String getWapId()
	{
		String wapId="-1";
		Uri uri = Uri.parse(allApnUri);
		Cursor cursor = ctx.getActivity().getContentResolver()
		.query(uri, null, null, null, null);
		
		while (cursor != null && cursor.moveToNext())
		{
			String proxy = cursor.getString(cursor
					.getColumnIndex("proxy"));
			String user = cursor.getString(cursor
					.getColumnIndex("user"));
			String passWord = cursor.getString(cursor
					.getColumnIndex("password"));			
			try 
			{
				if (user.equals(ctwapUser)&&ctpassWord.equals(passWord)&&ctWapProxy.equals(proxy)) 
				{
					wapId = cursor.getString(cursor
				            .getColumnIndex("_id"));
					break;
				}
			}catch (Exception e) 
			{
				continue;
			}
		}
		cursor.close();
		return wapId;
	}
	/**
	 * Compares the preferred row's _id with fresh net and wap lookups. The wap check runs second,
	 * so if both lookups return the same id, "ctwap" wins. Returns "unknown" when there is no
	 * preferred row or it matches neither.
	 */
	private String getPreferAPN() 
	{	
		String strAPN = "unknown";
		Uri uri = Uri.parse(preferApnUri);
		Cursor cr = ctx.getActivity().getContentResolver().query(uri, null, null, null, null);
		if(cr.moveToFirst()) 
		{
			String preferId = cr.getString(cr.getColumnIndex("_id"));
			if(preferId.equals(getNetId())) 
			{
				strAPN = strNet;      
			}
			if (preferId.equals(getWapId())) 
			{
				strAPN = strWap;				
			}
		}
		cr.close();
		return strAPN;
	}
	/**
	 * Writes apn_id to the preferapn URI. The not-found id "-1" is rejected without touching the
	 * provider, and success means the provider reported at least one updated row.
	 */
	public boolean setPreferAPN(String apn_id) 
	{
		boolean updated =false;
		if (!"-1".equals(apn_id)) 
		{
			Uri uri = Uri.parse(preferApnUri);
			ContentValues value = new ContentValues();
			value.put("apn_id", apn_id);
			int rows =ctx.getActivity().getContentResolver().update(uri, value, null, null);
			if (rows>0) {
				updated = true;
			}
		}
		return updated;
	}
	/**
	 * Each field name is paired with the value at the same index in the parallel list, so the two
	 * lists must keep the same length and order. The new row's id is read from the returned URI
	 * and made preferred; if insert returned null, the id is "-1" and setPreferAPN does nothing.
	 */
	public Uri insertWapItemValue() 
	{
		Uri uri = Uri.parse(allApnUri);
		ContentValues values = new ContentValues();
		for (String  field : WAPFIELDS) {
			values.put(field, WAPVALUES.get(WAPFIELDS.indexOf(field)));
		}
		Uri newRow =ctx.getActivity().getContentResolver().insert(uri, values);
		String id =parseUri2Id(newRow);
		setPreferAPN(id);
		return newRow;
	}
	/**
	 * Builds the net row the same way as the wap row but does not make it preferred.
	 */
	public Uri insertNetItemValue() 
	{
		Uri uri = Uri.parse(allApnUri);
		ContentValues values = new ContentValues();
		for (String  field : NETFIELDS) {
			values.put(field, NETVALUES.get(NETFIELDS.indexOf(field)));
		}
		return ctx.getActivity().getContentResolver().insert(uri, values);
	}
	/**
	 * Takes everything after the last slash, so a URI ending in /42 yields "42". A null URI maps
	 * to the not-found id.
	 */
	private String parseUri2Id(Uri uri) 
	{
		String id;
		if (uri==null) {
			id="-1";
		}else {
			String uriString = uri.toString();		
			id = uriString.substring(uriString.lastIndexOf("/")+1);
		}
		return id;
	}
	
	/**
	 * Proxy host and port come from the raw local properties. The wap constants are used when a
	 * key is missing or the resource cannot be read, because the failed load leaves the Properties
	 * empty.
	 */
	public String getPhoneNumber(String hostUrl)
	{
		Properties local = new Properties();
		try {
			local.load(ctx.getResources().openRawResource(R.raw.local));
		} catch (Exception e) {
		}
		// These are JVM-wide settings: the proxy is removed again once this request is done, so
		// later connections (ping) go direct.
		System.getProperties().setProperty("proxySet", "true"); 
	    System.getProperties().setProperty("http.proxyHost", local.getProperty("WapProxyHost", ctWapProxy));
	    System.getProperties().setProperty("http.proxyPort", local.getProperty("WapProxyPort", ctWapPort));
	    // The default Authenticator is replaced for the whole process and is not reset in finally.
	    // Later authentication challenges in the app will receive these credentials too.
	    Authenticator.setDefault(new MyAuthenticator(ctwapUser,ctpassWord));
		String urlStr = new String(hostUrl);
		StringBuffer sb = new StringBuffer();
		BufferedReader buffer = null;
		try
		{
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// Each attempt is bounded by 5 s connect and 5 s read timeouts, and the retry loop in
			// execute repeats this up to ten times.
			urlConn.setConnectTimeout(5000);
			urlConn.setReadTimeout(5000);
			// Lines are joined without separators. Any failure returns "", which callers treat as
			// failure.
			buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
           	String line = null;
           	while ((line = buffer.readLine()) != null) 
           	{
				sb.append(line);
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
			sb.setLength(0);
		}finally
		{
			System.getProperties().remove("proxySet");
			System.getProperties().remove("http.proxyHost");
			System.getProperties().remove("http.proxyPort");
			try
			{
				buffer.close();
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	/**
	 * Answers every authentication request with the user and password given at construction.
	 */
	class MyAuthenticator extends Authenticator 
	{
	    private String user = "";

	    private String password = "";

	    public MyAuthenticator(String user, String password) 
	    {
	        this.user = user;
	        this.password = password;
	    }
	    protected PasswordAuthentication getPasswordAuthentication() 
	    {
	        return new PasswordAuthentication(user, password.toCharArray());
	    }
	}
	public String checkNetWifi(){

	 	ConnectivityManager cmgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Mobile is checked before Wi-Fi, so with both connected the APN name ("ctnet",
			// "ctwap" or "unknown") is returned. With neither connected, "-1" is returned.
			// A device without a mobile (or Wi-Fi) radio has no NetworkInfo for it.
			if (cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
				return getPreferAPN();
			} else if (cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
				return "wifi";
			} else {
				return "-1";
			}
	}	
	/**
	 * 检测网络是否通畅
	 * 
	 * @return
	 */
	private boolean ping() {
		// Returns true only after the whole response body has been read within 1 s connect and
		// read timeouts. The body itself is discarded. Any exception returns false, including one
		// from loading the properties resource.
		URL url = null;
		HttpURLConnection urlConn = null;
		BufferedReader buffer = null;

		try {
			Properties local = new Properties();
			local.load(ctx.getResources().openRawResource(
					R.raw.local));
			// An absent or empty PhoneNumberServer key falls back to a fixed public URL.
			String serverUrl = local.getProperty("PhoneNumberServer");
			if (serverUrl == null || "".equals(serverUrl)) {
				serverUrl = "http://www.baidu.com";
			}
			url = new URL(serverUrl);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(1000);
			urlConn.setReadTimeout(1000);

			buffer = new BufferedReader(new InputStreamReader(urlConn
					.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line = null;

			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				buffer.close();
			} catch (Exception e) {
			}
			// urlConn stays null if an earlier step threw, hence the check.
			if (urlConn != null)
				urlConn.disconnect();
		}
	}
	/**
     * 返回sim 卡类型
     * @param context
     * @return   0：未识别的SIM卡
                       1：中国联通
                       2：中国移动
                       3：中国电信
     */
    private  int getMobileType(Context context) {

        // Stays 0 both for an empty operator string and for any code that is not listed.
        int type = 0;
        TelephonyManager telephonyManager = (TelephonyManager)  context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator =telephonyManager.getSimOperator();
        if (simOperator.length() > 0) {
            // Compares against fixed operator codes, mapped to the numbers in the Javadoc above;
            // two of the codes map to type 2.
            if (simOperator.equals("46000") || simOperator.equals("46002")) {
                // 中国移动
                type = 2;
            } else if (simOperator.equals("46001")) {
                // 中国联通
                type = 1;
            }else if (simOperator.equals("46003")) {
                // 中国电信
                type = 3;
            }else {
                // 未识别的SIM卡
                type = 0;
            }
        }
        
        return type;

    }
}
