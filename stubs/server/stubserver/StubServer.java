package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the app's web servers, on 127.0.0.1 at the port of the system property stub.port
 * (8737 by default, the port the shipped config's URLs use). It serves the data files of its
 * folders (stubs/data, then the app's assets) with a Last-Modified header, and records what is
 * posted to /report.
 */
public class StubServer {
	public static final int PORT = Integer.getInteger("stub.port", 8737);
	private static StubServer running;
	private final List<File> roots = new ArrayList<File>();
	private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<String, List<Map<String, String>>>();

	/** Starts the server once; later calls give the running one. */
	public static synchronized StubServer start() throws IOException {
		if (running == null) running = new StubServer(new File("stubs/data"), new File("src/main/assets"));
		return running;
	}

	private StubServer(File... folders) throws IOException {
		for (File folder : folders) roots.add(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.setExecutor(null);
		server.start();
	}

	/** Serves the files of this folder before the others. */
	public synchronized void addFirstFolder(File folder) {
		roots.add(0, folder);
	}

	public synchronized void removeFolder(File folder) {
		roots.remove(folder);
	}

	/** What was posted to a route, oldest first. */
	public synchronized List<Map<String, String>> records(String route) {
		return new ArrayList<Map<String, String>>(records.getOrDefault(route, new ArrayList<Map<String, String>>()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
		form.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		try {
			if (path.equals("/report")) {
				record(path, form);
				send(exchange, 200, "text/plain", "recorded".getBytes(StandardCharsets.UTF_8), 0);
			} else {
				serveFile(exchange, path);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), 0);
		}
	}

	private synchronized void record(String route, Map<String, String> form) {
		System.out.println("StubServer " + route + ": " + form);
		records.computeIfAbsent(route, r -> new ArrayList<Map<String, String>>()).add(form);
	}

	private void serveFile(HttpExchange exchange, String path) throws IOException {
		File file = null;
		synchronized (this) {
			for (File root : roots) {
				File candidate = new File(root, path);
				if (candidate.isFile() && candidate.getCanonicalPath().startsWith(root.getCanonicalPath())) {
					file = candidate;
					break;
				}
			}
		}
		if (file == null) {
			send(exchange, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8), 0);
			return;
		}
		String name = file.getName().toLowerCase(Locale.ROOT);
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".xml") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()), file.lastModified());
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body, long lastModified) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (lastModified > 0) {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(lastModified)));
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> parseForm(String text) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) return form;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}
}
