/*
 * Runs WsUtil.callWs against a local HTTP server, checking both the SOAP 1.1 request it writes and
 * how it turns the answer into nested maps. Each test registers canned answers on fresh paths with
 * answer(). Each handler stores the last request's Content-Type and body in the shared request
 * field, which the test then parses. Non-XML bodies, non-envelope XML, truncated envelopes and a
 * dead server all give null, while a fault envelope still comes back even with status 500.
 */
package com.ralviria.mobile.util;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WsUtilTest {

	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";

	private HttpServer http;
	private String url;
	private String request;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; url is then built from the port actually bound.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void stop() {
		http.stop(0);
	}

	/**
	 * Serves a fixed status and UTF-8 body on one path and records what the client sent, so a test
	 * can inspect the request after callWs returns.
	 */
	private void answer(String path, int status, String body) {
		http.createContext(path, ex -> {
			request = ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\"?><S:Envelope xmlns:S=\"" + SOAP11 + "\"><S:Header/><S:Body>" + body + "</S:Body></S:Envelope>";
	}

	@Test
	public void writesTheEnvelopeAndGivesTheAnswerAsNestedMaps() throws Exception {
		answer("/ws", 200, envelope("<ns:doRes xmlns:ns=\"urn:t\"><Result>0</Result><Dev><Name>a &amp; b</Name><Ch>2</Ch></Dev></ns:doRes>"));
		// Each leaf is an object with value and type; an object without value becomes a nested
		// element, as Opt holds Mode.
		JSONObject params = new JSONObject("{doReq:{Account:{value:'a<&b',type:'string'},Ch:{value:2,type:'int'},Opt:{Mode:{value:'x',type:'string'}}}}");
		Map<String, Object> answer = WsUtil.callWs(url + "/ws", "urn:t", "do", 110, params, "");

		// The prefix is the Content-Type header followed by the single space that answer()
		// inserts.
		assertTrue(request.startsWith("text/xml; charset=utf-8 "));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// substring(24) drops that prefix: "text/xml; charset=utf-8" is 23 characters plus the
		// space.
		Node sent = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.substring(24).getBytes(StandardCharsets.UTF_8)));
		// The operation element carries the given namespace while its children are unqualified,
		// and the value a<&b survives escaping and parsing.
		assertEquals("{" + SOAP11 + "}Envelope[{" + SOAP11 + "}Body[{urn:t}do[doReq[Account=a<&b Ch=2 Opt[Mode=x]]]]]", tree(sent.getFirstChild()));

		// An empty S:Header comes back as an empty string rather than a map.
		assertEquals("", answer.get("Header"));
		Map<?, ?> res = (Map<?, ?>) ((Map<?, ?>) answer.get("Body")).get("doRes");
		assertEquals("0", res.get("Result"));
		// The &amp; entity in the answer is decoded to a plain &.
		assertEquals("a & b", ((Map<?, ?>) res.get("Dev")).get("Name"));
		assertEquals("2", ((Map<?, ?>) res.get("Dev")).get("Ch"));
	}

	/** An element as {namespace}name[children] or name=text. */
	private static String tree(Node e) {
		// Namespace-less nodes such as the unqualified parameters print by local name alone.
		String name = (e.getNamespaceURI() == null ? "" : "{" + e.getNamespaceURI() + "}") + e.getLocalName();
		// An element with no children or a leading text node is treated as a leaf, so mixed
		// content would print only as text.
		if (e.getFirstChild() == null || e.getFirstChild().getNodeType() == Node.TEXT_NODE) {
			return name + "=" + e.getTextContent();
		}
		StringBuilder children = new StringBuilder();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			children.append(children.length() == 0 ? "" : " ").append(tree(c));
		}
		return name + "[" + children + "]";
	}

	@Test
	public void nullWithoutServiceOrEnvelopeButAFaultComesBack() throws Exception {
		JSONObject params = new JSONObject("{doReq:{}}");
		answer("/text", 200, "ok");
		answer("/html", 200, "<html><body/></html>");
		// The envelope is cut off after the Body start tag, so the XML is not well formed.
		answer("/cut", 200, "<S:Envelope xmlns:S=\"" + SOAP11 + "\"><S:Body>");
		// A 500 status with a fault envelope still yields the parsed body, as the next lines
		// check.
		answer("/fault", 500, envelope("<S:Fault><faultcode>S:Client</faultcode></S:Fault>"));
		assertNull(WsUtil.callWs(url + "/text", "urn:t", "do", 110, params, ""));
		assertNull(WsUtil.callWs(url + "/html", "urn:t", "do", 110, params, ""));
		assertNull(WsUtil.callWs(url + "/cut", "urn:t", "do", 110, params, ""));
		Map<?, ?> fault = (Map<?, ?>) ((Map<?, ?>) WsUtil.callWs(url + "/fault", "urn:t", "do", 110, params, "").get("Body")).get("Fault");
		assertEquals("S:Client", fault.get("faultcode"));
		// With the server stopped the connection fails, and callWs gives null instead of throwing.
		http.stop(0);
		assertNull(WsUtil.callWs(url + "/text", "urn:t", "do", 110, params, ""));
	}
}
