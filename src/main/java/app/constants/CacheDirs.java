package app.constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The way to the game's server. Every address the code asks for passes resolveUrl, which sends it
 * to the server that the "server" setting names, when one is set.
 */
public class CacheDirs {
	private static CacheDirs instance;

	public static void init() {
		getInstance();
	}

	public static CacheDirs getInstance() {
		if (instance == null)
			instance = new CacheDirs();
		return instance;
	}

	public static String resolveUrl(String url) {
		ConfigStore config = ConfigStore.getInstance();
		String server = config == null ? null : config.getStr("server", null);
		if (server == null || url == null || !url.contains("://"))
			return url;
		// Looks for the first slash after the host, starting past the two slashes of "://".
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		return server + (pathStart < 0 ? "" : url.substring(pathStart));
	}

	public static String normalizeUrl(String url) {
		return resolveUrl(url);
	}

	/**
	 * The server's message for a favorite's key, or null when it cannot be had.
	 */
	public String fetch(String key) {
		try {
			// The key is form-encoded, so spaces become "+" and reserved signs are escaped.
			return request("https://games.example/m4/api/share?key=" + URLEncoder.encode(key, "UTF-8"), null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends a finished game's score; true when the server took it.
	 */
	public boolean submit(String album, String userId, String serverId, String secret, String sessionKey,
			String name, int columns, int rows, int limit, int flipIndex, int hintMode, int boardMode) {
		try {
			// String.valueOf turns a null album into the text "null". Every other string must not
			// be null: the encoding would throw, and false is returned.
			String body = "album=" + URLEncoder.encode(String.valueOf(album), "UTF-8")
					+ "&user=" + URLEncoder.encode(userId, "UTF-8")
					+ "&server=" + URLEncoder.encode(serverId, "UTF-8")
					+ "&secret=" + URLEncoder.encode(secret, "UTF-8")
					+ "&session=" + URLEncoder.encode(sessionKey, "UTF-8")
					+ "&name=" + URLEncoder.encode(name, "UTF-8")
					+ "&columns=" + columns + "&rows=" + rows + "&limit=" + limit
					+ "&flip=" + flipIndex + "&hint=" + hintMode + "&board=" + boardMode;
			// Only success counts here; the reply's text is not looked at.
			return request("https://games.example/m4/api/score", body) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * GET, or POST of a form when a body is given. The reply's text, or null unless the server
	 * answers 200.
	 */
	private String request(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
		// Ten seconds each to connect and to read, so a silent server cannot hold the caller
		// forever.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		if (body != null) {
			// setDoOutput makes HttpURLConnection send a POST instead of a GET.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		// disconnect runs also when the status is not 200 or reading throws.
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				data.write(buffer, 0, n);
			in.close();
			return data.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
