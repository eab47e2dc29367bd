/*
 * Serves every request from one handler on the loopback interface and routes it by the Host
 * header, with any port dropped, and by path; a route that throws a RuntimeException answers 500,
 * and an unknown one answers 404. Accepted uploads, posts and crash reports are written as files
 * under the given folder, one subfolder per service, named by random ids. Graph tokens live only
 * in memory and the server never expires them, while TwitPic accounts come from user:password
 * strings split at the first colon. Refusals take each service's error shape: JSON with status 400
 * for Imgur and Graph, and failure XML with status 200 for TwitPic.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the app talks to that can't be had here, all on port 80 of this
 * machine (stubs/hosts maps their names to it), told apart by the Host header:
 * - staging.example: the crash-report URL, /server.php keeps each stack trace;
 * - imgur.com: Imgur's upload API, /api/upload.json keeps the base64 image and serves it back;
 * - graph.facebook.com: Facebook's Graph, sessions (/oauth/access_token), /me and /ID/feed;
 * - twitpic.com: TwitPic's /api/uploadAndPost, checking the accounts it is given.
 * What it is sent is stored under DIR. Run:
 * java stubs/standin/StandInServer.java DIR [FACEBOOK_NAME [TWITPIC_USER:PASSWORD ...]]
 */
public class StandInServer implements HttpHandler {

	public static final int PORT = 80;
	public static final String FACEBOOK_USER_ID = "100000001";
	public static final int TWITPIC_MAX_BYTES = 4 * 1024 * 1024;
	static final long SESSION_SECONDS = 60L * 24 * 3600;

	final File mDir;
	final String mFacebookName;
	final Map<String, String> mTwitPicAccounts = new HashMap<String, String>();
	final Set<String> mTokens = ConcurrentHashMap.newKeySet();
	final AtomicInteger mCount = new AtomicInteger();
	final SecureRandom mRandom = new SecureRandom();

	StandInServer(File dir, String facebookName, String... twitPicAccounts) {
		mDir = dir;
		mFacebookName = facebookName;
		for (String account : twitPicAccounts) {
			int colon = account.indexOf(':');
			mTwitPicAccounts.put(account.substring(0, colon), account.substring(colon + 1));
		}
	}

	/** Starts the server on this machine's port 80; each account is user:password. */
	public static HttpServer start(File dir, String facebookName, String... twitPicAccounts) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", new StandInServer(dir, facebookName, twitPicAccounts));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		String[] accounts = new String[Math.max(0, args.length - 2)];
		System.arraycopy(args, Math.min(2, args.length), accounts, 0, accounts.length);
		start(new File(args[0]), args.length > 1 ? args[1] : "Fatty Tester", accounts);
		System.out.println("stand-in server on port " + PORT + ", storing under " + args[0]);
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		try {
			if (host.equals("staging.example") && path.equals("/server.php")) {
				crashReport(ex, form(new String(body, StandardCharsets.UTF_8)));
			} else if (host.equals("imgur.com") && path.equals("/api/upload.json")) {
				imgurUpload(ex, multipart(ex, body));
			} else if (host.equals("imgur.com")) {
				imgurImage(ex, path);
			} else if (host.equals("graph.facebook.com")) {
				Map<String, String> params = form(ex.getRequestURI().getRawQuery());
				params.putAll(form(new String(body, StandardCharsets.UTF_8)));
				graph(ex, ex.getRequestMethod(), path, params);
			} else if (host.equals("twitpic.com") && path.equals("/api/uploadAndPost")) {
				twitPic(ex, multipart(ex, body));
			} else {
				answer(ex, 404, "text/plain", "no stand-in for " + host + path);
			}
		} catch (RuntimeException e) {
			answer(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	void crashReport(HttpExchange ex, Map<String, String> params) throws IOException {
		String trace = params.get("stacktrace");
		if (trace == null || trace.isEmpty()) {
			answer(ex, 400, "text/plain", "no stacktrace");
			return;
		}
		store("crash", randomId(10) + ".txt", (params.get("package_name") + "\n" + trace).getBytes(StandardCharsets.UTF_8));
		answer(ex, 200, "text/plain", "ok");
	}

	void imgurUpload(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
		byte[] image = null;
		try {
			image = Base64.getMimeDecoder().decode(parts.getOrDefault("image", new byte[0]));
		} catch (IllegalArgumentException e) {
			// not base64: refused below
		}
		if (!parts.containsKey("key") || parts.get("key").length == 0) {
			imgurError(ex, 1001, "No API key was sent");
		} else if (image == null || image.length == 0) {
			imgurError(ex, 1002, "No image was sent");
		} else {
			String hash = randomId(7);
			String deleteHash = randomId(10);
			store("imgur", hash + ".jpg", image);
			String url = "http://imgur.com/" + hash;
			answer(ex, 200, "application/json", "{\"rsp\":{\"stat\":\"ok\",\"image\":{\"image_hash\":\"" + hash
					+ "\",\"delete_hash\":\"" + deleteHash + "\",\"original_image\":\"" + url + ".jpg\",\"large_thumbnail\":\""
					+ url + "l.jpg\",\"small_thumbnail\":\"" + url + "s.jpg\",\"imgur_page\":\"" + url
					+ "\",\"delete_page\":\"http://imgur.com/delete/" + deleteHash + "\"}}}");
		}
	}

	void imgurError(HttpExchange ex, int code, String message) throws IOException {
		answer(ex, 400, "application/json", "{\"rsp\":{\"stat\":\"fail\",\"error_code\":" + code + ",\"error_msg\":"
				+ quote(message) + "}}");
	}

	/** An uploaded image at its address; its thumbnails are the image itself. */
	void imgurImage(HttpExchange ex, String path) throws IOException {
		Matcher m = Pattern.compile("/(\\w{7})[ls]?\\.jpg").matcher(path);
		File file = m.matches() ? new File(new File(mDir, "imgur"), m.group(1) + ".jpg") : null;
		if (file != null && file.isFile()) {
			ex.getResponseHeaders().set("Content-Type", "image/jpeg");
			send(ex, 200, Files.readAllBytes(file.toPath()));
		} else {
			answer(ex, 404, "text/plain", "no such image");
		}
	}

	void graph(HttpExchange ex, String method, String path, Map<String, String> params) throws IOException {
		if (path.equals("/oauth/access_token")) {
			if (params.getOrDefault("client_id", "").isEmpty()) {
				graphError(ex, "OAuthException", "Missing client_id parameter.");
				return;
			}
			String token = randomId(32);
			mTokens.add(token);
			answer(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"expires_in\":" + SESSION_SECONDS + "}");
		} else if (!mTokens.contains(params.get("access_token"))) {
			graphError(ex, "OAuthException", "Invalid OAuth access token.");
		} else if (path.equals("/me") && method.equals("GET")) {
			answer(ex, 200, "application/json", "{\"id\":\"" + FACEBOOK_USER_ID + "\",\"name\":" + quote(mFacebookName) + "}");
		} else if ((path.equals("/me/feed") || path.equals("/" + FACEBOOK_USER_ID + "/feed")) && method.equals("POST")) {
			String message = params.getOrDefault("message", "");
			String picture = params.getOrDefault("picture", "");
			if (message.isEmpty() && picture.isEmpty()) {
				graphError(ex, "FacebookApiException", "(#100) A post needs a message or a picture.");
				return;
			}
			String postId = FACEBOOK_USER_ID + "_" + randomId(10);
			store("feed", postId + ".txt", ("message=" + message + "\npicture=" + picture + "\n").getBytes(StandardCharsets.UTF_8));
			answer(ex, 200, "application/json", "{\"id\":\"" + postId + "\"}");
		} else {
			graphError(ex, "GraphMethodException", "Unsupported " + method + " request.");
		}
	}

	void graphError(HttpExchange ex, String type, String message) throws IOException {
		answer(ex, 400, "application/json", "{\"error\":{\"type\":\"" + type + "\",\"message\":" + quote(message) + "}}");
	}

	void twitPic(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
		String username = text(parts.get("username"));
		byte[] media = parts.get("media");
		if (!mTwitPicAccounts.containsKey(username) || !mTwitPicAccounts.get(username).equals(text(parts.get("password")))) {
			twitPicError(ex, 1001, "Invalid twitter username or password");
		} else if (media == null || media.length == 0) {
			twitPicError(ex, 1002, "Image not found");
		} else if (!isImage(media)) {
			twitPicError(ex, 1003, "Invalid image type");
		} else if (media.length > TWITPIC_MAX_BYTES) {
			twitPicError(ex, 1004, "Image larger than " + TWITPIC_MAX_BYTES + " bytes");
		} else {
			String mediaId = randomId(6);
			store("twitpic", mediaId + ".jpg", media);
			store("twitpic", mediaId + ".txt", (username + "\n" + text(parts.get("message"))).getBytes(StandardCharsets.UTF_8));
			answer(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp status=\"ok\">\n<statusid>"
					+ mCount.incrementAndGet() + "</statusid>\n<userid>" + username + "</userid>\n<mediaid>" + mediaId
					+ "</mediaid>\n<mediaurl>http://twitpic.com/" + mediaId + "</mediaurl>\n</rsp>\n");
		}
	}

	void twitPicError(HttpExchange ex, int code, String message) throws IOException {
		answer(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"fail\">\n<err code=\"" + code
				+ "\" msg=\"" + message + "\" />\n</rsp>\n");
	}

	/** JPEG, PNG or GIF, by their first bytes. */
	static boolean isImage(byte[] data) {
		String head = new String(data, 0, Math.min(4, data.length), StandardCharsets.ISO_8859_1);
		return head.startsWith("\u00ff\u00d8") || head.equals("\u0089PNG") || head.startsWith("GIF");
	}

	static String text(byte[] part) {
		return part == null ? "" : new String(part, StandardCharsets.UTF_8);
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	String randomId(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append("abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(mRandom.nextInt(57)));
		}
		return sb.toString();
	}

	void store(String folder, String name, byte[] data) throws IOException {
		File dir = new File(mDir, folder);
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), data);
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : String.valueOf(encoded).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** The parts of a multipart/form-data body by name; none if the body is of another type. */
	static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Matcher type = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)")
				.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!type.find()) {
			return parts;
		}
		// ISO-8859-1 keeps one char a byte, so binary parts come back unchanged
		String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "\r\n--" + type.group(1);
		for (String part : text.split(Pattern.quote(delimiter))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headerEnd >= 0 && name.find() && name.start() < headerEnd) {
				parts.put(name.group(1), part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	static void answer(HttpExchange ex, int status, String contentType, String text) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		send(ex, status, text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, byte[] data) throws IOException {
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
