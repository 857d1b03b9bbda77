// Stand-in of the cloud service: a plain-Java HTTP server on loopback (the JDK's own), answering
// from the data file stubs/cloud.json (another one named by -Dcloud.data). Tests start it
// in-process; so does the README's start command. res/raw/local points the app at it.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {

	public static final int PORT = 18080;

	public final JSONObject data;

	private final HttpServer http;

	/** Uploaded voice files by fileID. */
	public final Map<String, byte[]> voices = new ConcurrentHashMap<String, byte[]>();

	private CloudServer() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("cloud.data", "stubs/cloud.json"))), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		http.createContext("/probe", ex -> send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8)));
		http.createContext("/tykdFtpServer/ftpsvr/uploadFtpFile.action", this::uploadVoice);
		http.createContext("/tykdFtpServer/voice/", ex -> {
			byte[] file = voices.get(ex.getRequestURI().getPath().substring("/tykdFtpServer/voice/".length()));
			send(ex, file == null ? 404 : 200, "audio/wav", file == null ? new byte[0] : file);
		});
		// The phone-number page. This server is also the WAP proxy: a request that came through it has an
		// absolute URI in its request line and gets the number the gateway knows; a direct one gets nothing.
		http.createContext("/phone", ex -> send(ex, 200, "text/plain", (ex.getRequestURI().isAbsolute() ? data.optJSONObject("wap").optString("phoneNumber") : "").getBytes(StandardCharsets.UTF_8)));
		http.createContext("/services/CloudService", new WebService(data.getJSONObject("webService")));
		http.createContext("/photos/", CloudServer::photo);
		// alarm pictures: /alarm/NAME answers the bytes of stubs/alarm/NAME, an unknown name 404
		http.createContext("/alarm/", ex -> {
			File picture = new File("stubs/alarm", new File(ex.getRequestURI().getPath()).getName());
			if (picture.isFile()) {
				send(ex, 200, "image/png", Files.readAllBytes(picture.toPath()));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		});
	}

	public static CloudServer start() throws Exception {
		CloudServer server = new CloudServer();
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	// The voice upload: a form with fileContent (Base64), fileID, account, devID, channelNo and
	// loginSession; the accounts are those of the web service. Result "1" for a session that isn't
	// the account's current one, "2" for an empty file.
	private void uploadVoice(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String fileID = form.get("fileID");
		byte[] file = Base64.getMimeDecoder().decode(form.getOrDefault("fileContent", ""));
		JSONObject answer = new JSONObject();
		try {
			JSONObject account = data.getJSONObject("webService").getJSONObject("accounts").optJSONObject(String.valueOf(form.get("account")));
			if (account == null || !account.getString("session").equals(form.get("loginSession"))) {
				answer.put("result", "1");
			} else if (file.length == 0 || fileID == null) {
				answer.put("result", "2");
			} else {
				voices.put(fileID, file);
				answer.put("result", "0").put("fileID", fileID).put("fileURL", "http://127.0.0.1:" + PORT + "/tykdFtpServer/voice/" + fileID);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A photo file by its path under stubs/photos/, e.g. /photos/cloud.png. */
	static void photo(HttpExchange ex) throws IOException {
		Path file = Paths.get("stubs").resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		boolean found = file.startsWith("stubs/photos") && Files.isRegularFile(file);
		send(ex, found ? 200 : 404, "image/" + file.toString().substring(file.toString().lastIndexOf('.') + 1), found ? Files.readAllBytes(file) : new byte[0]);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
