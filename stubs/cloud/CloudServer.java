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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

public class CloudServer {

	public static final int PORT = 18080;

	public final JSONObject data;

	private final HttpServer http;

	private CloudServer() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("cloud.data", "stubs/cloud.json"))), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		http.createContext("/probe", ex -> send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8)));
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
