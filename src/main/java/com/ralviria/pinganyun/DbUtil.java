/*
 * Wraps one SQLite file on external storage that holds device files, voice recordings and
 * data-usage rows. initDb must run first, because it sets dbName, which every other method opens,
 * and it creates the three untyped tables. Each method opens its own connection into the shared
 * static myDb, runs one statement or query, then closes it and sets myDb back to null, so no
 * connection stays open between calls. Nothing guards against two calls running at once. Queries
 * hand back plain maps, lists or JSON built from the cursor rows.
 */
package com.ralviria.pinganyun;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbUtil {
	
	/**
	 * Set only by initDb; every other method opens this path as it stands.
	 */
	private static String dbName;
	
	/**
	 * Shared handle that is left null between calls.
	 */
	private static SQLiteDatabase myDb;
	
	/**
	 * Day-only format for device_file createdtime, which query groups by.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	public static void initDb(){
		dbName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/189eys/pinganyun.db";
		// Opens with openOrCreateDatabase so the file exists, then reopens it read-write. This
		// step is skipped if myDb is already open, and that handle is used instead.
		if(myDb==null){
			myDb = SQLiteDatabase.openOrCreateDatabase(dbName, null);
			if(myDb!=null)myDb.close();
			myDb = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READWRITE);
		}
		// The columns declare no type, so SQLite keeps each value in the storage class it was
		// bound with. The inserts below bind numbers as text so that comparisons with text
		// parameters match.
		myDb.execSQL("CREATE TABLE IF NOT EXISTS device_file(" +
	    		"id, deviceid, type, filename, filepath, createdtime)");	
		myDb.execSQL("CREATE TABLE IF NOT EXISTS voice_file(" +
	    		"id, deviceid, filetime, filename, filepath, createdtime, status)");
		myDb.execSQL("CREATE TABLE IF NOT EXISTS data_flow(" +
	    		"id, deviceid, dataflow, nettype, createdtime)");
		// Leaves myDb null, the state every other method expects on entry.
		myDb.close();
		myDb = null;
    }
	
	/**
	 * Runs the given SQL with no bound arguments, opening the handle if needed and closing it
	 * afterwards.
	 */
	public static void execMySQL(String sql){
		if(myDb==null)
			myDb = SQLiteDatabase.openOrCreateDatabase(dbName, null);
		myDb.execSQL(sql);
		myDb.close();
		myDb = null;
	}
    
	public static void insertVoice(String deviceId, long filetime, String filename, String filepath, int status, String createtime){
		try{
			myDb = SQLiteDatabase.openOrCreateDatabase(dbName, null);
			String id = UUID.randomUUID().toString();
			StringBuffer sql = new StringBuffer("insert into voice_file(id, deviceid, filetime, filename, filepath, createdtime, status) values(?,?,?,?,?,?,?)");
			// 数值按文本绑定，与按文本查询的列保持一致
			Object[] bindArgs = new Object[]{id, deviceId, String.valueOf(filetime), filename, filepath, createtime, String.valueOf(status)};
			myDb.execSQL(sql.toString(), bindArgs);
			// On success the handle is closed and nulled here, so closeDb in finally does nothing;
			// if execSQL throws, closeDb closes the handle that is still open.
			myDb.close();
			myDb = null;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeDb();
		}
	}
	
	/**
	 * Returns an empty list when the device has no rows. Each map holds text under filetime,
	 * filename, filepath, status and createtime, with the oldest createdtime first.
	 */
	public static List<Map<String, String>> queryVoice(String deviceId){
		myDb = SQLiteDatabase.openOrCreateDatabase(dbName, null);
		List<Map<String, String>> voiceList = new ArrayList<Map<String, String>>();
		StringBuffer sql = new StringBuffer("select filetime, filename, filepath, status, createdtime from voice_file where deviceid=?");
		sql.append(" order by createdtime asc");
		Cursor cur = myDb.rawQuery(sql.toString(), new String[]{deviceId});
		if(cur.moveToFirst()){
			do{
				Map<String, String> fileinfo = new HashMap<String, String>();
				String filetime = cur.getString(0);
				String filename = cur.getString(1);
				String filepath = cur.getString(2);
				String status = cur.getString(3);
				String createtime = cur.getString(4);
				try{
					fileinfo.put("filetime", filetime);
					fileinfo.put("filename", filename);
					fileinfo.put("filepath", filepath);
					fileinfo.put("status", status);
					fileinfo.put("createtime", createtime);
					voiceList.add(fileinfo);
				}catch(Exception e){
					e.printStackTrace();
				}
			}while(cur.moveToNext());
		}		
		cur.close();
		myDb.close();
		myDb = null;
		return voiceList;
    }
	
	public static void insertRecord(String deviceId, int type, String filename, String filepath){
		try{
			myDb = SQLiteDatabase.openOrCreateDatabase(dbName, null);
			// Only the day is stored, so files recorded on the same day share a createdtime, and
			// query groups them together.
			String createtime = sdf.format(new Date());
			String id = UUID.randomUUID().toString();
			StringBuffer sql = new StringBuffer("insert into device_file(id, deviceid, type, filename, filepath, createdtime) values(?,?,?,?,?,?)");
			// type按文本绑定，query(type)按文本比较
			Object[] bindArgs = new Object[]{id, deviceId, String.valueOf(type), filename, filepath, createtime};
			myDb.execSQL(sql.toString(), bindArgs);
			myDb.close();
			myDb = null;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeDb();
		}
	}
	
	public static void closeDb(){
		if(myDb!=null)myDb.close();
		myDb = null;
	}
	
	/**
	 * Groups file names and paths of the given type by createdtime; a null deviceId drops the
	 * device filter. For example, rows dated A, A and B give {A:[f1,f2], B:[f3]}. The
	 * LinkedHashMap keeps the ascending date order from the query until it is passed to
	 * LinkedJSONObject.
	 */
	public static JSONObject query(String type, String deviceId){
		myDb = SQLiteDatabase.openOrCreateDatabase(dbName, null);
		Map<String, JSONArray> map = new LinkedHashMap<String, JSONArray>();
		StringBuffer sql = new StringBuffer("select filename, filepath, createdtime from device_file where type=?");
		String[] params;
		if(deviceId!=null){
			params = new String[]{type, deviceId};
			sql.append(" and deviceid=?");
		}else{
			params = new String[]{type};
		}
		sql.append(" order by createdtime asc");
		Cursor cur = myDb.rawQuery(sql.toString(), params);
		if(cur.moveToFirst()){
			do{
				JSONObject fileinfo = new JSONObject();
				String createtime = cur.getString(2);
				String filename = cur.getString(0);
				String filepath = cur.getString(1);
				try{
					fileinfo.put("fileName", filename);
					fileinfo.put("filePath", filepath);
					// For a new date the list is created, and the put below stores it; for an
					// existing date the put replaces the list with itself.
					JSONArray list = map.get(createtime);
					if(list==null){
						list = new JSONArray();
					}
					list.put(fileinfo);
					map.put(createtime, list);
				}catch(Exception e){
					e.printStackTrace();
				}
			}while(cur.moveToNext());
		}
		cur.close();
		myDb.close();
		myDb = null;
		return new LinkedJSONObject(map);
    }
	
	// 用于拍照查询
	public static JSONArray query(String type) throws JSONException{
		// Both photo and preView hold the stored file path. A JSONException from put goes to the
		// caller.
		myDb = SQLiteDatabase.openOrCreateDatabase(dbName, null);
		StringBuffer sql = new StringBuffer("select filename, filepath, createdtime from device_file where type=?");
		String[] params = new String[]{type};
		sql.append(" order by createdtime asc");
		Cursor cur = myDb.rawQuery(sql.toString(), params);
		JSONArray result = new JSONArray();
		if(cur.moveToFirst()){
			do{
				JSONObject info = new JSONObject();
				String filepath = cur.getString(1);
				info.put("photo", filepath);
				info.put("preView", filepath);
				result.put(info);
			}while(cur.moveToNext());
		}
		cur.close();
		myDb.close();
		myDb = null;
		return result;
    }
	
	/**
	 * Removes rows from device_file only where both path and name match; no file on disk is
	 * touched here.
	 */
	public static void delFile(String filepath, String filename){
		myDb = SQLiteDatabase.openOrCreateDatabase(dbName, null);
		String sql = "delete from device_file where filepath=? and filename=?";
		Object[] bindArgs = new Object[]{filepath, filename};
		myDb.execSQL(sql, bindArgs);
		myDb.close();
		myDb = null;
	}
	
	/**
	 * 按月查询流量统计
	 * @param netType 网络类型
	 */
	public static List<Map<String, Object>> queryDataFlowEveryMonth(int netType) {
		// Current year as four digits, used for the bounds of the ym filter.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy");
		String currYear = dateformat.format(new Date()); 
		List<Map<String, Object>> result =new ArrayList<Map<String, Object>> ();
		myDb = SQLiteDatabase.openOrCreateDatabase(dbName, null);
		// SQLite lets WHERE use the ym alias. strftime yields NULL for createdtime text it cannot
		// parse, which drops that row. ym is compared as text, so a range from Y-01 to Y-12 keeps
		// only the current year. The result has one row per month with data; months without data
		// are absent.
		StringBuffer sql = new StringBuffer("select sum(dataflow) flow, strftime('%Y-%m' ," +
				"createdtime) ym, strftime('%m' ,createdtime) month from data_flow where nettype = ? and ym between ? and ? group by ym order by ym asc");
		String[] params = new String[]{String.valueOf(netType), currYear+"-01", currYear+"-12"};
		Cursor cur = myDb.rawQuery(sql.toString(), params);
		if(cur.moveToFirst()){
			do{
				Map<String, Object> monthFlow = new HashMap<String,Object>();
				monthFlow.put("dataflow", cur.getDouble(0));
				// Two-digit month text such as "03", which the caller parses with Integer.valueOf.
				monthFlow.put("month", cur.getString(2));
				result.add(monthFlow);
			}while(cur.moveToNext());
		}
		cur.close();
		myDb.close();
		myDb = null;
		return result;
	}
	
	/**
	 * 查询当月流量统计
	 * @param netType 网络类型
	 */
	public static Map<String, Object> queryDataFlowCurrMonth(int netType) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM");
		String currYearMonth = dateformat.format(new Date()); 
		Map<String, Object> result = new HashMap<String,Object>();
		myDb = SQLiteDatabase.openOrCreateDatabase(dbName, null);
		// An equality filter grouped by ym yields at most one row. With no matching rows the map
		// stays empty, so callers get null for "dataflow".
		StringBuffer sql = new StringBuffer("select sum(dataflow) flow, strftime('%Y-%m' ," +
				"createdtime) ym from data_flow where nettype = ? and ym = ? group by ym order by ym asc");
		String[] params = new String[]{String.valueOf(netType), currYearMonth};
		Cursor cur = myDb.rawQuery(sql.toString(), params);
		if(cur.moveToFirst()){
				result.put("dataflow", cur.getDouble(0));
				result.put("yearmonth", cur.getString(1));
		}
		cur.close();
		myDb.close();
		myDb = null;
		return result;
	}
	
	/**
	 * 查询当天流量统计
	 * @param netType 网络类型
	 */
	public static Map<String, Object> queryDataFlowToday(int netType) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		String today = dateformat.format(new Date()); 
		Map<String, Object> result = new HashMap<String,Object>();
		myDb = SQLiteDatabase.openOrCreateDatabase(dbName, null);
		// Same shape as the month query but matching the whole day; the map is empty when nothing
		// was recorded today.
		StringBuffer sql = new StringBuffer("select sum(dataflow) flow, strftime('%Y-%m-%d' ," +
				"createdtime) ymd from data_flow where nettype = ? and ymd = ? group by ymd order by ymd asc");
		String[] params = new String[]{String.valueOf(netType), today};
		Cursor cur = myDb.rawQuery(sql.toString(), params);
		if(cur.moveToFirst()){
				result.put("dataflow", cur.getDouble(0));
				result.put("date", cur.getString(1));
		}
		cur.close();
		myDb.close();
		myDb = null;
		return result;
	}
	
	
}
