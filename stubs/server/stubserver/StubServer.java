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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's web servers, on 127.0.0.1 at the port of the system property stub.port
 * (8737 by default, the port the shipped config's URLs use). It serves the data files of its
 * folders (stubs/data, then the app's assets) with a Last-Modified header, records what is posted
 * to /report and /forms/submit, and plays the login script (/login), the registration script
 * (/register) and the community portal (/portal/login, /portal/messages) over its own accounts
 * (stubs/data/accounts.json, to which registration adds) and messages (stubs/data/messages.json),
 * serves the events of stubs/data/events.json at /calendar/events with their days counted from
 * today, and plays the Flickr API and its image hosts under /flickr/<host>/ over the images of
 * stubs/data/flickr (sets and galleries are folders, titles and tags come from the file names).
 */
public class StubServer {
	public static final int PORT = Integer.getInteger("stub.port", 8737);
	private static StubServer running;
	private final List<File> roots = new ArrayList<File>();
	private final File data;
	private final JSONArray accounts;
	private final JSONObject messages;
	private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<String, List<Map<String, String>>>();

	/** Starts the server once; later calls give the running one. */
	public static synchronized StubServer start() throws IOException {
		if (running == null) running = new StubServer(new File("stubs/data"), new File("src/main/assets"));
		return running;
	}

	private StubServer(File... folders) throws IOException {
		for (File folder : folders) roots.add(folder);
		data = folders[0];
		try {
			accounts = new JSONArray(new String(Files.readAllBytes(new File(data, "accounts.json").toPath()), StandardCharsets.UTF_8));
			messages = new JSONObject(new String(Files.readAllBytes(new File(data, "messages.json").toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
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
			if (path.equals("/report") || path.equals("/forms/submit")) {
				record(path, form);
				send(exchange, 200, "text/plain", "recorded".getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.equals("/login")) {
				send(exchange, 200, "application/json", login(form).getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.equals("/register")) {
				send(exchange, 200, "application/json", register(form).getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.equals("/calendar/events")) {
				send(exchange, 200, "application/json", events().getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.startsWith("/flickr/api.flickr.com/services/rest")) {
				send(exchange, 200, "application/json", flickrApi(form).getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.startsWith("/flickr/") && path.contains(".static.flickr.com/")) {
				flickrImage(exchange, path.substring(path.lastIndexOf('/') + 1));
			} else if (path.equals("/portal/login")) {
				send(exchange, 200, "application/json", portalLogin(form).getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.equals("/portal/messages")) {
				send(exchange, 200, "text/xml; charset=utf-8", messagesFeed(form.getOrDefault("userLogInId", "")).getBytes(StandardCharsets.UTF_8), 0);
			} else {
				serveFile(exchange, path);
			}
		} catch (JSONException | RuntimeException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), 0);
		}
	}

	private synchronized JSONObject account(String key, String value) throws JSONException {
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString(key).equalsIgnoreCase(value)) return accounts.getJSONObject(i);
		}
		return null;
	}

	/** The login script: the account of a known e-mail and its password. */
	private String login(Map<String, String> form) throws JSONException {
		JSONObject account = account("email", form.getOrDefault("logInId", ""));
		JSONObject result = new JSONObject().put("status", "invalid");
		if (account != null && account.getString("password").equals(form.get("logInPassword"))) {
			result.put("status", "valid").put("userGuid", account.getString("userGuid")).put("userDisplayName", account.getString("displayName")).put("userEmail", account.getString("email"));
		}
		return new JSONObject().put("result", result).toString();
	}

	/** The registration script: checks the new account and adds it. */
	private synchronized String register(Map<String, String> form) throws JSONException {
		String name = form.getOrDefault("newUserDisplayName", "");
		String email = form.getOrDefault("newUserEmailAddress", "");
		String password = form.getOrDefault("newUserPassword", "");
		String reason = null;
		if (!"ADDUSER".equals(form.get("command")) || !name.matches("[A-Za-z0-9]+")) reason = "invalidName";
		else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !email.equals(form.get("newUserEmailAddressConfirm"))) reason = "invalidEmail";
		else if (!password.matches("[A-Za-z0-9]{4,}") || !password.equals(form.get("newUserPasswordConfirm"))) reason = "invalidPassword";
		else if (account("displayName", name) != null) reason = "duplicateName";
		else if (account("email", email) != null) reason = "duplicateEmail";
		if (reason != null) return new JSONObject().put("result", "failure").put("reason", reason).toString();
		accounts.put(new JSONObject().put("userGuid", "u-" + (1001 + accounts.length())).put("displayName", name).put("email", email).put("password", password));
		return new JSONObject().put("result", "success").toString();
	}

	/** The events with start_date and end_date in Unix seconds, their days counted from today. */
	private String events() throws IOException, JSONException {
		JSONArray stored = new JSONArray(new String(Files.readAllBytes(file("events.json").toPath()), StandardCharsets.UTF_8));
		JSONArray events = new JSONArray();
		java.time.LocalDate today = java.time.LocalDate.now();
		for (int i = 0; i < stored.length(); i++) {
			JSONObject event = new JSONObject(stored.getJSONObject(i).toString());
			java.time.LocalDate day = today.plusDays(event.getInt("day"));
			for (String time : new String[] {"start", "end"}) {
				long seconds = day.atTime(java.time.LocalTime.parse(event.getString(time))).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
				event.put(time + "_date", String.valueOf(seconds));
			}
			events.put(event);
		}
		return events.toString();
	}

	/** The photos of one Flickr folder (a set or a gallery), or of all of them. */
	private List<File> flickrPhotos(String folder) {
		List<File> photos = new ArrayList<File>();
		for (String kind : new String[] {"sets", "galleries"}) {
			File[] albums = new File(data, "flickr/" + kind).listFiles();
			for (File album : albums == null ? new File[0] : albums) {
				File[] files = album.listFiles();
				if (files == null || (folder != null && !album.getName().equals(folder))) continue;
				java.util.Arrays.sort(files);
				photos.addAll(java.util.Arrays.asList(files));
			}
		}
		return photos;
	}

	private static String title(File photo) {
		return photo.getName().replaceAll("\\.jpg$", "");
	}

	private static long photoId(File photo) {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update((photo.getParentFile().getName() + "/" + photo.getName()).getBytes(StandardCharsets.UTF_8));
		return 50000000000L + crc.getValue();
	}

	private static String secret(File photo) {
		return Long.toHexString(photoId(photo) * 2654435761L).substring(0, 10);
	}

	/** flickr.photosets.getPhotos, flickr.galleries.getPhotos and flickr.photos.search (by tags, per_page). */
	private String flickrApi(Map<String, String> query) throws IOException, JSONException {
		// Plain JSON is always returned, whatever the format and nojsoncallback arguments say,
		// whereas Flickr answers in XML by default and wraps JSON in a jsonFlickrApi(...) callback
		// unless nojsoncallback=1 is given.
		String key = new String(Files.readAllBytes(new File(data, "flickr/api_key.txt").toPath()), StandardCharsets.UTF_8).trim();
		if (!key.equals(query.get("api_key"))) {
			return new JSONObject().put("stat", "fail").put("code", 100).put("message", "Invalid API Key (Key has invalid format)").toString();
		}
		String method = query.getOrDefault("method", "");
		List<File> photos;
		// An unknown or missing photoset_id (or gallery_id) gives an empty list with stat ok here,
		// whereas Flickr answers flickr.photosets.getPhotos for a set it does not know with stat
		// fail and code 1, photoset not found.
		if (method.equals("flickr.photosets.getPhotos")) photos = flickrPhotos(query.getOrDefault("photoset_id", ""));
		else if (method.equals("flickr.galleries.getPhotos")) photos = flickrPhotos(query.getOrDefault("gallery_id", ""));
		else if (method.equals("flickr.photos.search")) {
			photos = new ArrayList<File>();
			// Tags are matched against the words of each file's title, and any one tag is enough;
			// tag_mode and every other search argument are ignored, whereas Flickr matches the
			// photos' own tags and needs all of them under tag_mode all.
			List<String> tags = java.util.Arrays.asList(query.getOrDefault("tags", "").toLowerCase(Locale.ROOT).split("[, ]+"));
			int perPage = Integer.parseInt(query.getOrDefault("per_page", "100"));
			for (File photo : flickrPhotos(null)) {
				boolean tagged = false;
				for (String word : title(photo).toLowerCase(Locale.ROOT).split(" ")) tagged |= tags.contains(word);
				if (tagged && photos.size() < perPage) photos.add(photo);
			}
		} else {
			return new JSONObject().put("stat", "fail").put("code", 112).put("message", "Method \"" + method + "\" not found").toString();
		}
		JSONArray list = new JSONArray();
		for (File photo : photos) {
			long id = photoId(photo);
			// Each photo carries only id, secret, server, farm and title, with server and farm
			// derived from the id; Flickr also reports owner and the ispublic, isfriend and
			// isfamily flags, and gives the server and farm where the photo is stored.
			list.put(new JSONObject().put("id", String.valueOf(id)).put("secret", secret(photo)).put("server", String.valueOf(1000 + id % 1000))
					.put("farm", (int) (1 + id % 9)).put("title", title(photo)));
		}
		// Always a single page: the page argument is ignored and perpage and total both equal the
		// number returned, whereas Flickr reports the requested perpage, the total of all matches
		// and the page count.
		JSONObject page = new JSONObject().put("page", 1).put("pages", 1).put("perpage", list.length()).put("total", list.length()).put("photo", list);
		return new JSONObject().put(method.equals("flickr.photosets.getPhotos") ? "photoset" : "photos", page).put("stat", "ok").toString();
	}

	/** A photo as <id>_<secret>.jpg, or its 75 pixel square thumbnail as <id>_<secret>_s.jpg. */
	private void flickrImage(HttpExchange exchange, String name) throws IOException {
		for (File photo : flickrPhotos(null)) {
			String stem = photoId(photo) + "_" + secret(photo);
			// The file is sent at its own size, whereas Flickr's URL without a size suffix gives a
			// medium image, 500 pixels on its longest side.
			if (name.equals(stem + ".jpg")) {
				send(exchange, 200, "image/jpeg", Files.readAllBytes(photo.toPath()), photo.lastModified());
				return;
			}
			if (name.equals(stem + "_s.jpg")) {
				java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(photo);
				java.awt.image.BufferedImage square = new java.awt.image.BufferedImage(75, 75, java.awt.image.BufferedImage.TYPE_INT_RGB);
				int side = Math.min(image.getWidth(), image.getHeight());
				square.getGraphics().drawImage(image, 0, 0, 75, 75, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2,
						(image.getWidth() + side) / 2, (image.getHeight() + side) / 2, null);
				java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
				javax.imageio.ImageIO.write(square, "jpg", jpeg);
				send(exchange, 200, "image/jpeg", jpeg.toByteArray(), photo.lastModified());
				return;
			}
		}
		// Only the full photo and the _s square are made, so Flickr's other size suffixes such as
		// _t, _m or _b end here with a 404, while Flickr serves those sizes.
		send(exchange, 404, "text/plain", ("no photo " + name).getBytes(StandardCharsets.UTF_8), 0);
	}

	/** The portal's single sign-on: a token and an assertion for a known e-mail and its password. */
	private String portalLogin(Map<String, String> form) throws JSONException {
		JSONObject account = account("email", form.getOrDefault("userLogInId", ""));
		JSONObject result = new JSONObject();
		if (account == null) {
			result.put("status", "failed").put("reason", "invalidEmail");
		} else if (!account.getString("password").equals(form.get("userLoginPassword"))) {
			result.put("status", "failed").put("reason", "invalidPassword");
		} else {
			String token = java.util.UUID.randomUUID().toString();
			long time = System.currentTimeMillis() / 1000;
			result.put("status", "valid").put("userDisplayName", account.getString("displayName")).put("ssoToken", token).put("ssoTime", String.valueOf(time))
					.put("ssoAssertion", java.util.Base64.getEncoder().encodeToString((account.getString("userGuid") + ":" + token + ":" + time).getBytes(StandardCharsets.UTF_8)));
		}
		return new JSONObject().put("result", result).toString();
	}

	/** The RSS feed of one user's stored messages. */
	private String messagesFeed(String email) throws JSONException {
		StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n<title>Messages</title>\n");
		JSONArray items = messages.optJSONArray(email.toLowerCase(Locale.ROOT));
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			feed.append("<item>\n<title>").append(xml(item.getString("title"))).append("</title>\n<pubDate>").append(xml(item.getString("pubDate")))
					.append("</pubDate>\n<link>").append(xml(item.getString("link"))).append("</link>\n<description>").append(xml(item.getString("description"))).append("</description>\n");
			if (item.has("image")) {
				feed.append("<media:thumbnail url=\"").append(xml(item.getString("image"))).append("\" />\n");
				feed.append("<media:content url=\"").append(xml(item.getString("image"))).append("\" />\n");
			}
			feed.append("</item>\n");
		}
		return feed.append("</channel>\n</rss>\n").toString();
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private synchronized void record(String route, Map<String, String> form) {
		System.out.println("StubServer " + route + ": " + form);
		records.computeIfAbsent(route, r -> new ArrayList<Map<String, String>>()).add(form);
	}

	/** The file at this path in the first folder that has it, or null. */
	private synchronized File file(String path) throws IOException {
		for (File root : roots) {
			File candidate = new File(root, path);
			if (candidate.isFile() && candidate.getCanonicalPath().startsWith(root.getCanonicalPath())) return candidate;
		}
		return null;
	}

	private void serveFile(HttpExchange exchange, String path) throws IOException {
		File file = file(path);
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
