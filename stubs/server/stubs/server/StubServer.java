/*
 * Stands in for the maker's servers, which cannot be had: the listing server (listing-server.example,
 * https api.store-listing.example), the update-check and banner-list server (api.appcatalog.example), the
 * stats server (stats-test.example), the https banner server (api.banner-catalog.example) and the icons
 * and images their answers name.
 * It answers from data.json beside it (keyed by request path and query), serves /img/RRGGBB.png as a plain
 * PNG of that colour and records every request it receives. The hosts file points those host names here;
 * stubs.p12 is its TLS key and the clients' trust store.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One handler serves both HTTP and HTTPS, and every request goes into one shared list.
 */
public class StubServer implements HttpHandler {
	// kept in the system properties: each Robolectric sandbox loads this class anew, the ports are the JVM's
	private static final String KEY = "stubs.server";
	private static final String DIR = "stubs/server/";

	private final JsonObject data;
	private final List<String> requests;

	private StubServer(JsonObject data, List<String> requests) {
		this.data = data;
		this.requests = requests;
	}

	/** Starts the servers on 127.0.0.1:80 and :443 unless they run already. */
	public static void start() throws Exception {
		Properties props = System.getProperties();
		// Locking on the properties stops two sandboxes that start at the same moment from both
		// binding ports 80 and 443.
		synchronized (props) {
			if (props.get(KEY) != null) {
				return;
			}
			List<String> requests = Collections.synchronizedList(new ArrayList<String>());
			StubServer handler = new StubServer(new JsonParser().parse(new FileReader(DIR + "data.json")).getAsJsonObject(), requests);

			char[] password = "stubs".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(new FileInputStream(DIR + "stubs.p12"), password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			InetAddress local = InetAddress.getLoopbackAddress();
			HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			http.createContext("/", handler);
			https.createContext("/", handler);
			http.start();
			https.start();
			// Index 0 is the HTTP server, 1 the HTTPS server, 2 the request list, and stop() and
			// requests() rely on that order. Only JDK types are stored, so another sandbox's copy
			// of this class can cast them.
			props.put(KEY, new Object[] { http, https, requests });
		}
	}

	/** Stops the servers (for the "server down" case); start() starts them again. */
	public static void stop() {
		// Removing the key lets the next start() bind the ports again. HttpsServer extends
		// HttpServer, so both casts hold.
		Object[] running = (Object[]) System.getProperties().remove(KEY);
		if (running != null) {
			((HttpServer) running[0]).stop(0);
			((HttpServer) running[1]).stop(0);
		}
	}

	/** A copy of the requests received so far, as path?query, with "https " before those that came over TLS. */
	@SuppressWarnings("unchecked")
	public static List<String> requests() {
		// Throws NullPointerException if start() has not run.
		return new ArrayList<String>((List<String>) ((Object[]) System.getProperties().get(KEY))[2]);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		// The path and query stay raw, not decoded, so keys in data.json must use the same
		// escaping, e.g. "/2/banner/get/en-US/com.peldatia.android.ddayreminder".
		String request = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
		// Recorded before the answer is sent, so a test waiting on the count sees the request as
		// soon as it arrives.
		requests.add((exchange instanceof HttpsExchange ? "https " : "") + request);

		byte[] body;
		// Only upper-case hex matches. "/img/00ff00.png" falls through to the JSON branch and gets
		// NOT_FOUND.
		if (request.matches("/img/[0-9A-F]{6}\\.png")) {
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			// The six digits after "/img/", e.g. "/img/FF8000.png" gives 0xFF8000.
			int rgb = Integer.parseInt(request.substring(5, 11), 16);
			for (int i = 0; i < 48 * 48; i++) {
				image.setRGB(i % 48, i / 48, rgb);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			JsonObject answer = new JsonObject();
			JsonElement result = data.get(request);
			// stats calls only need an acknowledgement
			answer.addProperty("message", result != null || request.contains("/stat/") ? "SUCCESS" : "NOT_FOUND");
			if (result != null) {
				answer.add("result", result);
			}
			body = answer.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		// The body length is known here, so the response is sent with a fixed length, not chunked.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
