// Stand-in of the cloud's SOAP web service (SOAP 1.1, document style): upgradeDevVersion, getPlayUrlHX,
// ptzControl and voiceControl, answering from the "webService" part of the cloud data file.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class WebService implements HttpHandler {

	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Result codes: login session timed out, account logged in elsewhere since, device not the account's, no PTZ. */
	static final int OK = 0, SESSION_TIMEOUT = 2, NOT_OWN_DEVICE = 3, LOGGED_IN_ELSEWHERE = 11, NO_PTZ = -1;

	private static final List<String> METHODS = Arrays.asList("upgradeDevVersion", "getPlayUrlHX", "ptzControl", "voiceControl");

	private final JSONObject data;

	WebService(JSONObject data) {
		this.data = data;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
			// Body > <method> > <method>Req > one element per parameter
			Element call = child(envelope.getElementsByTagNameNS(SOAP11, "Body").item(0));
			String method = call.getLocalName();
			if (!METHODS.contains(method)) {
				throw new IllegalArgumentException("unknown method " + method);
			}
			Map<String, String> params = new HashMap<String, String>();
			NodeList list = child(call).getElementsByTagName("*");
			for (int i = 0; i < list.getLength(); i++) {
				params.put(list.item(i).getLocalName(), list.item(i).getTextContent());
			}
			body = "<ns:" + method + "Res xmlns:ns=\"" + escape(call.getNamespaceURI()) + "\">" + answer(method, params)
					+ "</ns:" + method + "Res>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP11 + "\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
		CloudServer.send(ex, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private String answer(String method, Map<String, String> params) throws Exception {
		JSONObject account = data.getJSONObject("accounts").optJSONObject(String.valueOf(params.get("Account")));
		String session = params.get("LoginSession");
		if (account == null || !account.getString("session").equals(session)) {
			return result(account != null && contains(account.getJSONArray("earlierSessions"), session)
					? LOGGED_IN_ELSEWHERE : SESSION_TIMEOUT);
		}
		String did = params.get("DevID");
		if (!contains(account.getJSONArray("devices"), did)) {
			return result(NOT_OWN_DEVICE);
		}
		JSONObject device = data.getJSONObject("devices").getJSONObject(did);
		if ("ptzControl".equals(method)) {
			return result(device.getBoolean("ptz") ? OK : NO_PTZ);
		}
		StringBuilder answer = new StringBuilder(result(OK));
		if ("getPlayUrlHX".equals(method)) {
			// StreamType 1 is HD, 2 smooth
			JSONObject urls = device.getJSONObject("playUrls").getJSONObject(params.get("StreamType"));
			for (Iterator<String> names = urls.keys(); names.hasNext();) {
				String name = names.next();
				answer.append('<').append(name).append('>').append(escape(urls.getString(name))).append("</").append(name).append('>');
			}
		}
		return answer.toString();
	}

	private static String result(int code) {
		return "<Result>" + code + "</Result>";
	}

	private static boolean contains(JSONArray array, String value) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (array.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static Element child(Node parent) {
		Node node = parent.getFirstChild();
		while (!(node instanceof Element)) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
