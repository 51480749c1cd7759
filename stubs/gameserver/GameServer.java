// Stand-in for the game's server and the photo search service, which are not rebuilt here: it
// makes every answer from the request itself.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves on 127.0.0.1 what the code's addresses ask for, once the "server" setting names url().
 * Album N holds the levels 1 to N; a bottle of any name has its one image; a photo search finds
 * eight photos for each letter of its text. Pictures are PNG whatever their name says, in a colour
 * that comes from their path (colorOf). A favorite's key gets the count of times it was asked
 * for; a score is kept on its album's list unless its name holds other than letters, digits,
 * spaces, - and _. Anything else gets a 404. A new address is one more route.
 */
public class GameServer {
	/** Answers a matching path, given the parameters of the query and of a form body; null for a 404. */
	private interface Route {
		byte[] answer(Matcher path, Map<String, String> params) throws IOException;
	}

	private final HttpServer server;
	private final List<Pattern> paths = new ArrayList<>();
	private final List<Route> routes = new ArrayList<>();
	private final Map<String, Integer> shares = new HashMap<>();
	private final Map<String, List<String>> scores = new HashMap<>();

	public GameServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		route("/m4/albums/(\\d+)/(\\d+)\\.webp", (m, p) -> {
			int level = Integer.parseInt(m.group(2));
			return level >= 1 && level <= Integer.parseInt(m.group(1)) ? picture(m.group()) : null;
		});
		route("/m4/bottles/[^/]+\\.webp", (m, p) -> picture(m.group()));
		// Any api_key is accepted here, whereas Flickr rejects a request without a valid one.
		route("/services/rest/", (m, p) -> "flickr.photos.search".equals(p.get("method"))
				? search(p.get("text"), Integer.parseInt(p.get("page")), Integer.parseInt(p.get("per_page"))) : null);
		route("/\\d+/\\w+_\\w+_[cm]\\.jpg", (m, p) -> picture(m.group()));
		route("/m4/api/share", (m, p) -> share(p.get("key")));
		route("/m4/api/score", (m, p) -> score(p));
	}

	private void route(String path, Route route) {
		paths.add(Pattern.compile(path));
		routes.add(route);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The colour, opaque ARGB, of the picture at that path. */
	public static int colorOf(String path) {
		return 0xff000000 | path.hashCode();
	}

	private static byte[] picture(String path) throws IOException {
		BufferedImage image = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(colorOf(path)));
		g.fillRect(0, 0, 240, 180);
		g.setColor(new Color(~colorOf(path)));
		g.fillOval(60, 30, 120, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** One page of the results for the text; a photo's id, secret and server come from the text, its place and the page. */
	private static byte[] search(String text, int page, int perPage) {
		int total = 8 * (int) text.chars().filter(Character::isLetter).count();
		StringBuilder photos = new StringBuilder();
		for (int i = (page - 1) * perPage; i < Math.min(total, page * perPage); i++)
			photos.append(photos.length() > 0 ? "," : "").append(String.format(
					"{\"id\":\"%08x%d\",\"secret\":\"%x\",\"server\":\"%d\",\"farm\":1}", text.hashCode(), i, (text + i).hashCode(), page));
		return String.format("{\"stat\":\"ok\",\"photos\":{\"page\":%d,\"pages\":%d,\"total\":%d,\"photo\":[%s]}}",
				page, (total + perPage - 1) / perPage, total, photos).getBytes(StandardCharsets.UTF_8);
	}

	private synchronized byte[] share(String key) {
		int times = shares.merge(key, 1, Integer::sum);
		return String.format("{\"err\":0,\"msg\":\"<b>%s</b> was shared %d times\"}", key, times)
				.getBytes(StandardCharsets.UTF_8);
	}

	private synchronized byte[] score(Map<String, String> form) {
		String name = form.get("name");
		if (name == null || !name.matches("[\\p{L}\\p{N} _-]+"))
			return null;
		List<String> list = scores.computeIfAbsent(form.get("album"), k -> new ArrayList<>());
		list.add(name + " " + form.get("columns") + "x" + form.get("rows"));
		return String.format("{\"err\":0,\"place\":%d}", list.size()).getBytes(StandardCharsets.UTF_8);
	}

	/** The scores kept for an album, each "name columnsxrows", in the order they came. */
	public synchronized List<String> scoresOf(String album) {
		return scores.getOrDefault(album, new ArrayList<>());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		byte[] answer = null;
		for (int i = 0; i < paths.size() && answer == null; i++) {
			Matcher m = paths.get(i).matcher(exchange.getRequestURI().getPath());
			if (m.matches())
				answer = routes.get(i).answer(m, params);
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		if (answer != null)
			exchange.getResponseBody().write(answer);
		exchange.close();
	}
}
