package com.ralviria.pinganyun;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose keys keep the order of the map it is made from, so the days of
 * DbUtil.query stay in the order of the rows.
 */
public class LinkedJSONObject extends JSONObject {

	public LinkedJSONObject(Map<String, ?> map) {
		super();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			try {
				put(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
