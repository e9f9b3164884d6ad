/*
 * Stand-in for the Vex ad server (the maker's ad service, which can't be had here):
 * a small HTTP server for tests and the example, on this machine only.
 */
package com.oblario.vex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Local HTTP server answering like the Vex ad service; every address it hands out is on the request's own host. */
public class VexServer {
	/** The interstitial answer kinds listed in the config's interstitialUrls, in order. */
	public volatile String[] interstitials = { "none", "html", "vast" };
	/** Every request's raw path plus "?query", in arrival order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** User ids who got their BrandBoost item. */
	public final Set<String> granted = Collections.synchronizedSet(new HashSet<String>());

	private static final String HTML = "text/html", JSON = "application/json", XML = "text/xml", TEXT = "text/plain";
	private static final String MRAID = "(function () {\n"
		+ "  var state = 'default', listeners = {};\n"
		+ "  window.mraid = {\n"
		+ "    getVersion: function () { return '2.0'; }, getState: function () { return state; },\n"
		+ "    isViewable: function () { return true; }, open: function (url) { window.location = url; },\n"
		+ "    close: function () { state = 'hidden'; (listeners.stateChange || []).forEach(function (f) { f(state); }); },\n"
		+ "    addEventListener: function (e, f) { (listeners[e] = listeners[e] || []).push(f); },\n"
		+ "    removeEventListener: function (e, f) { var l = listeners[e] || []; if (l.indexOf(f) >= 0) l.splice(l.indexOf(f), 1); }\n"
		+ "  };\n"
		+ "})();\n";
	private static final int VIDEO_SIZE = 256 * 1024;

	private final HttpServer server;
	private final ExecutorService pool;

	/** Starts a server on the loopback address at once; port 0 takes any free port. */
	public VexServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "vex-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The server's address, "http://localhost:PORT". */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** Stops the server at once. */
	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath(), raw = ex.getRequestURI().getRawQuery();
			requests.add(raw == null ? path : path + "?" + raw);
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "localhost:" + server.getAddress().getPort());
			Map<String, String> q = query(raw);
			if (q == null) {
				send(ex, 400, TEXT, "bad query");
			} else if (!"GET".equals(ex.getRequestMethod())) {
				send(ex, 404, TEXT, "not found");
			} else if (path.equals("/register")) {
				if (missing(q, "partner", "site", "game")) {
					send(ex, 400, TEXT, "partner, site and game are required");
					return;
				}
				StringBuilder urls = new StringBuilder();
				for (String kind : interstitials)
					urls.append(urls.length() > 0 ? ", " : "").append(str(base + "/interstitial/" + kind + "?ord=**ORD**"));
				send(ex, 200, JSON, "{\"adUrl\": " + str(base + "/banner/**ADSIZE**?site=" + URLEncoder.encode(q.get("site"), "UTF-8"))
					+ ", \"interstitialUrls\": [" + urls + "], \"mraidUrl\": " + str(base + "/mraid.js")
					+ ", \"controlImages\": {\"closeButtonUrl\": " + str(base + "/img/close.png")
					+ ", \"backButtonUrl\": " + str(base + "/img/back.png")
					+ ", \"refreshButtonUrl\": " + str(base + "/img/refresh.png")
					+ ", \"forwardButtonUrl\": " + str(base + "/img/forward.png")
					+ "}, \"refreshRateSeconds\": 30, \"minRequestSeconds\": 5, \"cellBitrate\": 400"
					+ ", \"defaults\": {\"skipDelay\": 5, \"skipText\": \"Close\", \"countdownText\": \"Close in ##\", \"autoCloseDelay\": 35}}");
			} else if (path.equals("/mraid.js")) {
				send(ex, 200, "text/javascript", MRAID);
			} else if (path.matches("/img/(close|back|refresh|forward)\\.png")) {
				InputStream in = VexServer.class.getResourceAsStream(path.substring(5));
				if (in == null) send(ex, 404, TEXT, "not found");
				else send(ex, 200, "image/png", readAll(in));
			} else if (path.startsWith("/banner/")) {
				String size = path.substring(8);
				if (!size.matches("\\d+x\\d+")) {
					send(ex, 400, TEXT, "bad size");
					return;
				}
				String p = missing(q, "adId") ? "none" : q.get("adId");
				send(ex, 200, HTML, "<html><head><script src=\"mraid.js\"></script></head><body><p>Banner " + size
					+ " for placement " + p.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					+ "</p><a href=\"" + base + "/landing\">Visit the sponsor</a></body></html>");
			} else if (path.startsWith("/interstitial/")) {
				String kind = path.substring(14);
				if (kind.equals("none")) send(ex, 200, HTML, "<html><body></body></html>");
				else if (kind.equals("empty")) send(ex, 200, HTML, "");
				else if (kind.equals("html")) send(ex, 200, HTML, "<html><head><script src=\"mraid.js\"></script></head><body>"
					+ "<h1>Interstitial ad</h1><a href=\"" + base + "/landing\">Visit the sponsor</a></body></html>");
				else if (kind.matches("vast|expired|novideo|broken")) send(ex, 200, XML, vast(base, kind));
				else send(ex, 404, TEXT, "not found");
			} else if (path.equals("/video.mp4")) {
				sendVideo(ex);
			} else if (path.equals("/impression")) {
				send(ex, 200, TEXT, "");
			} else if (path.equals("/landing")) {
				send(ex, 200, HTML, "<html><body><h1>Sponsor page</h1></body></html>");
			} else if (path.equals("/brandboost/campaign")) {
				if (missing(q, "user")) send(ex, 400, TEXT, "user is required");
				else if (granted.contains(q.get("user"))) send(ex, 200, JSON, "{}");
				else send(ex, 200, JSON, "{\"itemName\": \"Golden Sword\", \"itemKey\": \"golden-sword\", \"url\": " + str(base + "/landing") + "}");
			} else if (path.equals("/brandboost/grant")) {
				if (missing(q, "user", "item")) {
					send(ex, 400, TEXT, "user and item are required");
					return;
				}
				granted.add(q.get("user"));
				send(ex, 200, JSON, "{\"granted\": " + str(q.get("item")) + "}");
			} else {
				send(ex, 404, TEXT, "not found");
			}
		} finally {
			ex.close();
		}
	}

	private static String vast(String base, String kind) {
		return "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>Vex</AdSystem><AdTitle>Video ad</AdTitle>"
			+ (kind.equals("expired") ? "<Expires>0</Expires>" : "")
			+ "<Impression><![CDATA[" + base + "/impression]]></Impression><Creatives><Creative><Linear>"
			+ "<Duration>00:00:15</Duration><VideoClicks><ClickThrough><![CDATA[" + base + "/landing]]></ClickThrough></VideoClicks>"
			+ (kind.equals("novideo") ? "" : "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"240\">"
				+ "<![CDATA[" + base + (kind.equals("broken") ? "/missing.mp4" : "/video.mp4") + "]]></MediaFile></MediaFiles>")
			+ "</Linear></Creative></Creatives></InLine></Ad></VAST>";
	}

	/** Placeholder MP4: an ISO "ftyp" box followed by zeros, in 64 KiB chunks. */
	private static void sendVideo(HttpExchange ex) throws IOException {
		byte[] chunk = new byte[64 * 1024];
		byte[] ftyp = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
		System.arraycopy(ftyp, 0, chunk, 0, ftyp.length);
		ex.getResponseHeaders().set("Content-Type", "video/mp4");
		ex.sendResponseHeaders(200, VIDEO_SIZE);
		OutputStream out = ex.getResponseBody();
		for (int sent = 0; sent < VIDEO_SIZE; sent += chunk.length) {
			out.write(chunk, 0, Math.min(chunk.length, VIDEO_SIZE - sent));
			if (sent == 0) chunk = new byte[chunk.length];
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends a whole answer with its Content-Length (-1 makes the server send "Content-Length: 0"). */
	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Parses a raw query string (a name without "=" gets ""); null if it is malformed. */
	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		try {
			if (raw != null) for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (!pair.isEmpty()) m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
			return m;
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return null;
		}
	}

	/** True if any of the names is absent or empty. */
	private static boolean missing(Map<String, String> q, String... names) {
		for (String n : names) if (q.get(n) == null || q.get(n).isEmpty()) return true;
		return false;
	}

	/** A JSON string literal (control characters are dropped). */
	private static String str(String s) {
		return "\"" + s.replaceAll("[\\x00-\\x1f]", "").replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
