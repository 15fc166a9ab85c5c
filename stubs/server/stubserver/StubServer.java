// Stand-in for the app's server (shared/SERVER.md): answers the app's urls from its own data file
// (stubs/data/server.json) and keeps accounts, sessions, seals, tickets and purchases in memory.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	private static final String JSON = "application/json; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";

	/** A report sent through the deny url: the seal id and the type (1 normal, 2 error). */
	public static class DenyReport {
		public final String id;
		public final int type;

		DenyReport(String id, int type) {
			this.id = id;
			this.type = type;
		}
	}

	private static class Account {
		String id;
		int ticket;
	}

	private final JSONObject data;
	private final JSONObject seals;
	private final JSONObject pages;
	private final JSONObject messages;
	private final JSONArray versions;
	private final long startTime = System.currentTimeMillis();
	private final Map<String, Account> accounts = new HashMap<>();     // by uuid
	private final Map<String, String> accessTokens = new HashMap<>();  // token -> uuid
	private final Map<String, String> sessions = new HashMap<>();      // session id -> uuid
	private final Map<String, String> fileSeals = new HashMap<>();     // file name -> seal id
	private final Set<String> paidSeals = new HashSet<>();
	private final Map<String, String> paidTokens = new HashMap<>();    // purchase token -> product id
	private final Set<String> creditedTokens = new HashSet<>();
	private final List<DenyReport> denyReports = new ArrayList<>();
	private final Map<String, byte[]> media = new HashMap<>();
	private int nextAccountId;
	private Http http;

	/** Seeds the state from the classpath resource /server/server.json. */
	public StubServer() throws IOException, JSONException {
		this(readData(StubServer.class.getResourceAsStream("/server/server.json")));
	}

	public StubServer(JSONObject data) throws JSONException {
		this.data = data;
		seals = data.getJSONObject("seals");
		pages = data.getJSONObject("pages");
		messages = data.getJSONObject("messages");
		versions = new JSONArray(data.getJSONObject("versions").getJSONArray("list").toString());
		nextAccountId = data.getInt("first_account_id");
		JSONArray list = data.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			Account account = new Account();
			account.id = a.getString("id");
			account.ticket = a.optInt("ticket", 0);
			accounts.put(a.getString("uuid"), account);
			if (a.has("access_token")) accessTokens.put(a.getString("access_token"), a.getString("uuid"));
		}
		for (Iterator<String> it = seals.keys(); it.hasNext(); ) {
			String id = it.next();
			JSONObject seal = seals.getJSONObject(id);
			if (seal.optInt("paid", 0) == 1) paidSeals.add(id);
			JSONArray images = seal.optJSONArray("images");
			for (int i = 0; images != null && i < images.length(); i++) fileSeals.put(images.getString(i), id);
		}
	}

	public static JSONObject readData(InputStream in) throws IOException, JSONException {
		try (InputStream is = in) {
			return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public synchronized void start() throws IOException {
		http = new Http(this::handle);
		http.start();
	}

	/** "http://127.0.0.1:PORT/" once started. */
	public String getBaseUrl() {
		return "http://" + http.host() + ":" + http.port() + "/";
	}

	public synchronized void stop() {
		if (http != null) http.stop();
	}

	// ---- test hooks

	/** The store stand-in's word that this purchase token was paid for this product. */
	public synchronized void registerPaidToken(String token, String productId) {
		paidTokens.put(token, productId);
	}

	public synchronized void setTickets(String uuid, int n) {
		account(uuid).ticket = n;
	}

	public synchronized int getTickets(String uuid) {
		return account(uuid).ticket;
	}

	public synchronized List<DenyReport> getDenyReports() {
		return new ArrayList<>(denyReports);
	}

	public synchronized boolean isPaid(String sealId) {
		return paidSeals.contains(sealId);
	}

	/** Adds a release to the version list (e.g. a newer one, so the app is told to update). */
	public synchronized void addVersion(String version, String explain, boolean update) throws JSONException {
		versions.put(new JSONObject().put("version", version).put("explain", explain).put("update", update));
	}

	// ---- answers

	private synchronized Http.Response handle(Http.Request r) throws Exception {
		String path = r.path;
		if (path.equals("version/")) return version(r);
		if (path.equals("1.3/app/login")) return login(r);
		if (path.equals("ticket/select")) return new Http.Response(200, HTML, ticketSelectPage());
		if (pages.has(path)) return new Http.Response(200, HTML, pages.getString(path));
		if (newsImages().contains(path)) return file(path, "news");
		switch (path) {
			case "news/info/":
			case "1.3/list":
			case "1.3/ticket/using":
			case "1.3/ticket/purchase":
			case "1.3/thumb":
			case "1.3/image":
			case "1.3/movie/download":
			case "1.3/deny":
				break;
			default:
				return new Http.Response(404, TEXT, "not found");
		}
		Account account = sessionAccount(r);
		if (account == null) return new Http.Response(303, TEXT, "session required");
		switch (path) {
			case "news/info/": return news();
			case "1.3/list": return ticket(r.param("id"), account, false);
			case "1.3/ticket/using": return ticket(r.param("id"), account, true);
			case "1.3/ticket/purchase": return purchase(r, account);
			case "1.3/thumb": return sealFile(r.param("filename"), "thumb", false);
			case "1.3/image": return sealFile(r.param("filename"), "image", true);
			case "1.3/movie/download": return sealFile(r.param("filename"), "image", true);
			default: return deny(r);
		}
	}

	private Account account(String uuid) {
		Account account = accounts.get(uuid);
		if (account == null) {
			account = new Account();
			account.id = String.valueOf(nextAccountId++);
			accounts.put(uuid, account);
		}
		return account;
	}

	private Account sessionAccount(Http.Request r) {
		for (String name : new String[] {"dordavia", "dordavia_dev"}) {
			String uuid = sessions.get(r.cookie(name));
			if (uuid != null) return accounts.get(uuid);
		}
		return null;
	}

	private String resolve(String url) {
		return url.startsWith("http://") || url.startsWith("https://") ? url : getBaseUrl() + url;
	}

	private static Http.Response json(int status, JSONObject json) {
		return new Http.Response(status, JSON, json.toString());
	}

	/** uuid, or access_token + type=8 for a signed-in user; the session travels in a cookie. */
	private Http.Response login(Http.Request r) throws JSONException {
		String token = r.param("access_token");
		String uuid = r.param("uuid");
		if (token != null && !token.isEmpty()) {
			uuid = accessTokens.get(token);
			if (uuid == null) return json(404, new JSONObject().put("message", messages.getString("unknown_account")));
		} else if (uuid == null || uuid.isEmpty()) {
			return json(200, new JSONObject().put("message", messages.getString("login_refused")));
		}
		Account account = account(uuid);
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, uuid);
		// Debug builds add DEBUG_TIME to every url and read the cookie under the _dev name.
		String name = r.query.containsKey("DEBUG_TIME") ? "dordavia_dev" : "dordavia";
		String host = r.header("host") != null ? r.header("host").replaceFirst(":\\d+$", "") : http.host();
		return json(200, new JSONObject().put("id", account.id).put("ticket", account.ticket).put("message", JSONObject.NULL))
				.header("Set-Cookie", name + "=" + sid + "; Domain=" + host + "; Path=/");
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(number(x, i), number(y, i));
			if (d != 0) return d;
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Releases newer than the caller's, whose version is in the User-Agent "DordaVia/1.0(...)". */
	private Http.Response version(Http.Request r) throws JSONException {
		String agent = r.header("user-agent");
		String current = "";
		if (agent != null && agent.startsWith("DordaVia/")) {
			current = agent.substring("DordaVia/".length()).replaceFirst("\\(.*$", "");
		}
		JSONArray newer = new JSONArray();
		for (int i = 0; i < versions.length(); i++) {
			JSONObject v = versions.getJSONObject(i);
			if (compareVersions(v.getString("version"), current) > 0) newer.put(v);
		}
		return json(200, new JSONObject().put("versions", newer).put("url", resolve(data.getJSONObject("versions").getString("url"))));
	}

	private Set<String> newsImages() throws JSONException {
		Set<String> paths = new HashSet<>();
		JSONArray urls = data.getJSONObject("news").getJSONArray("url");
		for (int i = 0; i < urls.length(); i++) paths.add(urls.getString(i));
		return paths;
	}

	private Http.Response news() throws JSONException {
		JSONObject news = data.getJSONObject("news");
		JSONArray urls = new JSONArray();
		for (int i = 0; i < news.getJSONArray("url").length(); i++) urls.put(resolve(news.getJSONArray("url").getString(i)));
		return json(200, new JSONObject().put("info_url", resolve(news.getString("info_url")))
				.put("url", urls).put("banner", resolve(news.getString("banner"))));
	}

	private String date(JSONObject seal, String key) throws JSONException {
		String zone = data.getString("time_zone");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.format(new Date(startTime + seal.optLong(key, 0) * 3600 * 1000)) + " " + zone;
	}

	/** The list answer; using spends required_ticket of the account's tickets and pays the seal. */
	private Http.Response ticket(String id, Account account, boolean using) throws JSONException {
		JSONObject seal = id != null ? seals.optJSONObject(id) : null;
		if (seal == null) return json(200, new JSONObject().put("error", "NOT_FOUND").put("message", messages.getString("not_found")));
		if (seal.has("alert")) return new Http.Response(200, TEXT, seal.getString("alert"));
		if (seal.has("redirect")) return new Http.Response(302, TEXT, "").header("Location", resolve(seal.getString("redirect")));
		if (seal.has("error")) return json(200, new JSONObject().put("error", seal.getString("error")).put("message", seal.opt("message") != null ? seal.opt("message") : JSONObject.NULL));
		if (using && !paidSeals.contains(id)) {
			int required = seal.optInt("required_ticket", 1);
			if (account.ticket < required) {
				return json(200, new JSONObject().put("error", "NOT_ENOUGH_TICKET").put("message", messages.getString("not_enough_ticket")));
			}
			account.ticket -= required;
			paidSeals.add(id);
		}
		JSONObject answer = new JSONObject(seal.toString());
		answer.remove("played_hours");
		answer.remove("closed_hours");
		answer.put("played", date(seal, "played_hours"));
		answer.put("closed", date(seal, "closed_hours"));
		answer.put("paid", paidSeals.contains(id) ? 1 : 0);
		answer.put("ticket", account.ticket);
		JSONObject notification = seal.optJSONObject("notification");
		if (notification != null) {
			answer.put("notification", new JSONObject().put("url", resolve(notification.getString("url")))
					.put("banner", resolve(notification.getString("banner"))));
		}
		return json(200, answer);
	}

	/** Credits a product's tickets once per purchase token the store has confirmed. */
	private Http.Response purchase(Http.Request r, Account account) throws JSONException {
		String productId = r.param("product_id");
		String token = r.param("purchase_token");
		if (token != null && creditedTokens.contains(token)) return json(200, new JSONObject().put("ticket", account.ticket));
		JSONArray products = data.getJSONArray("products");
		for (int i = 0; token != null && productId != null && i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			if (productId.equals(product.getString("id")) && productId.equals(paidTokens.get(token))) {
				creditedTokens.add(token);
				account.ticket += product.getInt("tickets");
				return json(200, new JSONObject().put("ticket", account.ticket));
			}
		}
		return json(402, new JSONObject().put("error", "NOT_CONFIRMED").put("message", messages.getString("not_confirmed")));
	}

	private String ticketSelectPage() throws JSONException {
		StringBuilder buttons = new StringBuilder();
		JSONArray products = data.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			buttons.append("<p><button onclick=\"dordavia.setProductId('").append(product.getString("id")).append("')\">")
					.append(product.getString("label")).append("</button></p>");
		}
		return String.format(data.getString("ticket_select"), buttons);
	}

	private static boolean isSelected(JSONObject seal, int index) {
		JSONArray selected = seal.optJSONArray("selected");
		if (selected == null) return seal.has("selected") && seal.optInt("selected", -1) == index;
		for (int i = 0; i < selected.length(); i++) {
			if (selected.optInt(i, -1) == index) return true;
		}
		return false;
	}

	/** A seal's image or movie: 404 unknown, 402 when the seal is not paid and the file not selected. */
	private Http.Response sealFile(String name, String size, boolean checkPaid) throws Exception {
		String id = name != null ? fileSeals.get(name) : null;
		if (id == null) return new Http.Response(404, TEXT, "not found");
		if (checkPaid && !paidSeals.contains(id)) {
			JSONObject seal = seals.getJSONObject(id);
			int index = -1;
			JSONArray images = seal.getJSONArray("images");
			for (int i = 0; i < images.length(); i++) {
				if (name.equals(images.getString(i))) index = i;
			}
			if (!isSelected(seal, index)) return new Http.Response(402, TEXT, "payment required");
		}
		return file(name, size);
	}

	/** Bytes made here: a JPEG or PNG of the size the data gives, or a small .mp4 file. */
	private Http.Response file(String name, String size) throws Exception {
		String lower = name.toLowerCase();
		String type = lower.endsWith(".mp4") ? "video/mp4" : lower.endsWith(".png") ? "image/png" : "image/jpeg";
		String key = size + "/" + name;
		byte[] bytes = media.get(key);
		if (bytes == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (type.equals("video/mp4")) {
				// an ftyp box: enough for a file that names itself mp4
				out.write(new byte[] {0, 0, 0, 24});
				out.write("ftypmp42".getBytes(StandardCharsets.US_ASCII));
				out.write(new byte[] {0, 0, 0, 0});
				out.write("mp42isom".getBytes(StandardCharsets.US_ASCII));
			} else {
				JSONArray wh = data.getJSONObject("image_sizes").getJSONArray(size);
				int w = wh.getInt(0);
				int h = wh.getInt(1);
				int color = name.hashCode() & 0xffffff;
				BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						image.setRGB(x, y, ((x + y) / 16) % 2 == 0 ? color : ~color & 0xffffff);
					}
				}
				ImageIO.write(image, type.equals("image/png") ? "png" : "jpg", out);
			}
			bytes = out.toByteArray();
			media.put(key, bytes);
		}
		return new Http.Response(200, type, bytes);
	}

	/** Records a report on a seal; the answer says whether the seal is known. */
	private Http.Response deny(Http.Request r) throws JSONException {
		String id = r.param("id");
		int type = 0;
		try {
			type = Integer.parseInt(r.param("type"));
		} catch (NumberFormatException e) {
			// recorded as 0
		}
		denyReports.add(new DenyReport(id, type));
		boolean known = id != null && seals.has(id);
		return json(200, new JSONObject().put("result", known).put("message", known ? JSONObject.NULL : messages.getString("deny_unknown")));
	}

	/** Starts the server standalone on a free port; the data file is args[0], else the classpath one. */
	public static void main(String[] args) throws Exception {
		StubServer server = args.length > 0 ? new StubServer(readData(new FileInputStream(new File(args[0])))) : new StubServer();
		server.start();
		System.out.println(server.getBaseUrl());
		Thread.sleep(Long.MAX_VALUE);
	}
}
