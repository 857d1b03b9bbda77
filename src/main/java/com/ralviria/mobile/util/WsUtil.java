package com.ralviria.mobile.util;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Client of the cloud's SOAP web service. serviceURL and nameSpace are read from res/raw/local
 * when the app starts (ClientApplication).
 */
public class WsUtil {

	private static final String TAG = WsUtil.class.getSimpleName();

	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";

	public static String serviceURL;

	public static String nameSpace;

	/**
	 * Posts a SOAP 1.1 envelope (soapVersion 110 is that version, the only one spoken) whose Body
	 * holds the method's element in nameSpace, with params written as elements: an object with
	 * "value" and "type" gives its element's text, any other object nested elements.
	 *
	 * @return the answer's envelope as nested maps keyed by element name, leaves as strings; null
	 *         when the service can't be reached or answers no envelope
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> callWs(String url, String nameSpace, String method, int soapVersion,
			JSONObject params, String soapAction) {
		try {
			StringWriter body = new StringWriter();
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(body);
			xml.startDocument("UTF-8", null);
			xml.setPrefix("soap", SOAP11);
			xml.setPrefix("n0", nameSpace);
			xml.startTag(SOAP11, "Envelope").startTag(SOAP11, "Body").startTag(nameSpace, method);
			write(xml, params);
			xml.endTag(nameSpace, method).endTag(SOAP11, "Body").endTag(SOAP11, "Envelope");
			xml.endDocument();

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// a SOAP fault comes with an error status, its envelope in the error stream
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				if (parser.nextTag() != XmlPullParser.START_TAG || !"Envelope".equals(parser.getName())) {
					return null;
				}
				Object envelope = read(parser);
				return envelope instanceof Map ? (Map<String, Object>) envelope : null;
			} finally {
				in.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, method + ": " + e, e);
			return null;
		}
	}

	private static void write(XmlSerializer xml, JSONObject params) throws Exception {
		for (Iterator<String> keys = params.keys(); keys.hasNext();) {
			String name = keys.next();
			Object value = params.get(name);
			xml.startTag("", name);
			if (value instanceof JSONObject && !((JSONObject) value).has("value")) {
				write(xml, (JSONObject) value);
			} else {
				xml.text(String.valueOf(value instanceof JSONObject ? ((JSONObject) value).get("value") : value));
			}
			xml.endTag("", name);
		}
	}

	/** The current element's children as a map by name, or its text when it has none. */
	private static Object read(XmlPullParser parser) throws Exception {
		Map<String, Object> children = null;
		StringBuilder text = new StringBuilder();
		for (int e = parser.next(); e != XmlPullParser.END_TAG; e = parser.next()) {
			if (e == XmlPullParser.START_TAG) {
				if (children == null) {
					children = new HashMap<String, Object>();
				}
				String name = parser.getName();
				children.put(name, read(parser));
			} else if (e == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (e == XmlPullParser.END_DOCUMENT) {
				throw new IllegalStateException("envelope cut short");
			}
		}
		return children != null ? children : text.toString();
	}
}
