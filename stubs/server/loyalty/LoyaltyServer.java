/*
 * Stand-in for the loyalty web service, which can't be reached here: a small HTTP server on
 * 127.0.0.1 answering the app's services/* calls from the records of a data file
 * (stubs/server/loyalty-data.json), filtering them by the asked timestamp and card, and keeping
 * what the app sends to setAuth, setStats and setCollector so tests can read it back.
 */
package loyalty;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class LoyaltyServer {

	/** The lists getData answers with, in the order the app's parser knows them. */
	private static final String[] LISTS = {"news", "sponsors", "offers", "rewards", "rewards_categories", "contents", "sponsors_stores"};
	/** Dates as the app stores and compares them (NectarApplication.INPUT_DATE_FORMAT, 0-23 hours). */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern NOW = Pattern.compile("\\{now([+-]\\d+)d\\}");
	private static final String DEFAULT_DATA = "stubs/server/loyalty-data.json";

	private static final ObjectMapper MAPPER = new ObjectMapper();
	static {
		MAPPER.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
	}

	private static LoyaltyServer shared;

	private final HttpServer server;
	private final ExecutorService executor;
	private final JsonNode data;
	private final File imageDir;
	private final List<String> stats = new ArrayList<String>();
	private final List<String> collected = new ArrayList<String>();
	private final List<String> authRequests = new ArrayList<String>();

	private LoyaltyServer(int port, File dataFile) throws IOException {
		data = MAPPER.readTree(dataFile);
		imageDir = new File(dataFile.getAbsoluteFile().getParentFile(), "images");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on the port (0 for any free one) serving the records of dataFile. */
	public static LoyaltyServer start(int port, File dataFile) {
		try {
			return new LoyaltyServer(port, dataFile);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The one server of this JVM, with the default data file on a free port; the first call also
	 * points the app at it through the system property nectar.service.
	 */
	public static synchronized LoyaltyServer shared() {
		if (shared == null) {
			shared = start(0, new File(DEFAULT_DATA));
			System.setProperty("nectar.service", shared.base());
		}
		return shared;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The json values received by setStats, oldest first. */
	public List<String> getStats() {
		synchronized (stats) { return new ArrayList<String>(stats); }
	}

	/** The json values received by setCollector, oldest first. */
	public List<String> getCollected() {
		synchronized (collected) { return new ArrayList<String>(collected); }
	}

	/** The json values received by setAuth, oldest first. */
	public List<String> getAuthRequests() {
		synchronized (authRequests) { return new ArrayList<String>(authRequests); }
	}

	private String base() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/images/") && ex.getRequestMethod().equals("GET")) {
				serveImage(ex, path.substring("/images/".length()));
			} else if (path.startsWith("/services/") && ex.getRequestMethod().equals("POST")) {
				String json = jsonParam(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				service(ex, path.substring("/services/".length()), json);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer(ex, 500, error(String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private void service(HttpExchange ex, String name, String json) throws Exception {
		JsonNode req;
		try {
			req = MAPPER.readTree(json);
		} catch (IOException e) {
			answer(ex, 400, error("json non valido"));
			return;
		}
		if (req == null) {
			answer(ex, 400, error("json mancante"));
		} else if (name.equals("getData")) {
			answer(ex, 200, changes(timestamp(req), LISTS, null));
		} else if (name.equals("getOffers")) {
			answer(ex, 200, changes(timestamp(req), new String[] {"offers"}, cardNumber(req.path("card_number").asText())));
		} else if (name.equals("getNewItemsCount")) {
			answer(ex, 200, obj("news", String.valueOf(newsAfter(timestamp(req)))));
		} else if (name.equals("setAuth")) {
			record(authRequests, json);
			answer(ex, 200, auth(req.path("cardId").asText()));
		} else if (name.equals("getBarCode")) {
			String cardId = req.path("cardId").asText();
			if (card(cardId) == null) {
				answer(ex, 404, error("carta sconosciuta"));
				return;
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(new MultiFormatWriter().encode(cardId, BarcodeFormat.CODE_128, 400, 120), "png", png);
			send(ex, 200, "image/png", png.toByteArray());
		} else if (name.equals("setStats")) {
			record(stats, json);
			answer(ex, 200, obj("result", "ok", "received", String.valueOf(req.isArray() ? req.size() : 1)));
		} else if (name.equals("setCollector")) {
			record(collected, json);
			answer(ex, 200, obj("result", "ok"));
		} else {
			answer(ex, 404, error("servizio sconosciuto: " + name));
		}
	}

	/**
	 * The records of the given lists changed after ts, as {"ts": now, "data": {list: [...]}}. Offers
	 * reserved to cards are left out when card is null, and only those reserved to card are kept
	 * otherwise. "ts" comes before "data": the app saves whatever ts it has read when data ends.
	 */
	private ObjectNode changes(long ts, String[] lists, String card) {
		ObjectNode out = MAPPER.createObjectNode();
		out.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
		ObjectNode d = out.putObject("data");
		for (String list : lists) {
			ArrayNode rows = d.putArray(list);
			for (JsonNode r : data.path(list)) {
				boolean reserved = r.path("cards").size() > 0;
				if (r.path("changed").asLong() <= ts || reserved != (card != null) || (card != null && !contains(r.path("cards"), card)))
					continue;
				ObjectNode row = MAPPER.createObjectNode();
				row.putAll((ObjectNode) r);
				row.remove("changed");
				row.remove("cards");
				rows.add(row);
			}
		}
		return out;
	}

	private static boolean contains(JsonNode array, String value) {
		for (JsonNode n : array) {
			if (n.asText().equals(value)) return true;
		}
		return false;
	}

	/** How many news not deleted were published after ts (unix seconds). */
	private int newsAfter(long ts) {
		int count = 0;
		for (JsonNode n : data.path("news")) {
			LocalDateTime pub = LocalDateTime.parse(fill(n.path("news_pub_date").asText()), DATE);
			if (!n.path("news_delete").asText().equals("1") && pub.atZone(ZoneId.systemDefault()).toEpochSecond() > ts) count++;
		}
		return count;
	}

	/** The card's points and holder name, or an answer without them for a card not in the data. */
	private ObjectNode auth(String cardId) {
		JsonNode card = card(cardId);
		if (card == null) return error("Carta non riconosciuta");
		return obj("points", card.path("points").asText(), "coll_name", card.path("coll_name").asText());
	}

	/** The data file's card whose number, prefixed with "04" as the app sends it, is cardId. */
	private JsonNode card(String cardId) {
		String number = cardNumber(cardId);
		for (JsonNode c : data.path("cards")) {
			if (c.path("card").asText().equals(number)) return c;
		}
		return null;
	}

	/** The card number inside a "04"-prefixed card id, or "" (no card) if the prefix is missing. */
	private static String cardNumber(String cardId) {
		return cardId.startsWith("04") ? cardId.substring(2) : "";
	}

	/** Unix seconds from "ts", a number or a string; 0 when missing or empty. */
	private static long timestamp(JsonNode req) {
		try {
			return Long.parseLong(req.path("ts").asText().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The value of the json field: either raw JSON after "json=" (the app's HttpURLConnection
	 * writers) or URL-encoded form data (Apache HttpClient), decoded only if not already JSON.
	 */
	static String jsonParam(String body) {
		int at = body.indexOf("json=");
		String value = at < 0 ? body : body.substring(at + 5);
		if (isJson(value)) return value.trim();
		int end = value.indexOf('&');
		return URLDecoder.decode(end < 0 ? value : value.substring(0, end), StandardCharsets.UTF_8);
	}

	private static boolean isJson(String s) {
		try {
			MAPPER.readTree(s);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Puts the server's address in place of {base} and dates relative to now in place of {now-Nd}. */
	private String fill(String text) {
		text = text.replace("{base}", base());
		Matcher m = NOW.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, LocalDateTime.now().plusDays(Long.parseLong(m.group(1))).format(DATE));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private void serveImage(HttpExchange ex, String name) throws IOException {
		File f = new File(imageDir, name);
		if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	private void answer(HttpExchange ex, int status, JsonNode body) throws IOException {
		send(ex, status, "application/json; charset=UTF-8", fill(MAPPER.writeValueAsString(body)).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static ObjectNode error(String message) {
		return obj("error", message);
	}

	/** An object of the given name, value pairs. */
	private static ObjectNode obj(String... pairs) {
		ObjectNode o = MAPPER.createObjectNode();
		for (int i = 0; i < pairs.length; i += 2) o.put(pairs[i], pairs[i + 1]);
		return o;
	}

	private static void record(List<String> list, String json) {
		synchronized (list) { list.add(json); }
	}

	/** Arguments: data file (default stubs/server/loyalty-data.json) and port (default 8080). */
	public static void main(String[] args) {
		LoyaltyServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, new File(args.length > 0 ? args[0] : DEFAULT_DATA));
		System.out.println("Loyalty service stand-in at " + s.base());
	}
}
