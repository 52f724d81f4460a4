// Stand-in replacement server for tests: answers, on 127.0.0.1, the outside servers the Clicker SDK
// talks to (RVS image search, RVS ping, goo.gl short URLs, linked files). See README.md here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Paths: POST /{databaseID}/links/search (multipart "image" part, matched against the reference
 * pages), GET /rvs/ping, GET http://goo.gl/{code} (through the proxy properties), static files.
 * Data root: system property {@code stubserver.data}, default {@code stubs/data} (relative to the
 * working directory), holding pages/NAME.png + NAME.json, shorturls.properties and files/.
 */
public final class StubServer {

	/** Side of the grid both images are reduced to before comparing. */
	private static final int GRID = 16;
	/** Largest mean absolute difference per RGB channel (0..255) that still counts as a match. */
	private static final double THRESHOLD = 40.0;
	private static final Pattern SEARCH = Pattern.compile("/[^/]+/links/search");
	private static final List<String> HTML = List.of("/home.html", "/info.html", "/other.html",
			"/long.html", "/faq.html", "/support.html", "/about.html", "/manual.html", "/legal.html");

	/** One reference page: its name, its reduced image and the JSON answered for it. */
	private static final class Page {
		final String name;
		final double[] signature;
		final byte[] json;

		Page(String name, double[] signature, byte[] json) {
			this.name = name;
			this.signature = signature;
			this.json = json;
		}
	}

	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final ExecutorService executor;
	private final Path dataDir;
	private final List<Page> pages = new ArrayList<>();
	private final Properties shortUrls = new Properties();

	private StubServer(int port) throws IOException {
		dataDir = Paths.get(System.getProperty("stubserver.data", "stubs/data"));
		loadPages(dataDir.resolve("pages"));
		try (Reader r = Files.newBufferedReader(dataDir.resolve("shorturls.properties"))) {
			shortUrls.load(r);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		// The same answers over TLS on the next port, for the SDK's https search requests.
		tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				port == 0 ? 0 : port + 1), 0);
		// Unlike a public server, this TLS side presents the self-signed certificate from
		// stubserver.p12, which a client accepts only when that certificate is in its trust store.
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext(dataDir.resolve("stubserver.p12"))));
		tlsServer.setExecutor(executor);
		tlsServer.createContext("/", this::handle);
		tlsServer.start();
	}

	/** A TLS context serving the self-signed 127.0.0.1 certificate in the PKCS12 file (password "stubserver"). */
	private static SSLContext tlsContext(Path keyStore) throws IOException {
		char[] password = "stubserver".toCharArray();
		try (InputStream in = Files.newInputStream(keyStore)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Starts the server on 127.0.0.1; port 0 picks any free port. */
	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The TLS port: port() + 1, or any free port when started on port 0. */
	public int tlsPort() {
		return tlsServer.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		tlsServer.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("StubServer listening on 127.0.0.1:" + s.port() + " and, over TLS, 127.0.0.1:" + s.tlsPort());
	}

	// ---- data ----

	private void loadPages(Path dir) throws IOException {
		List<Path> pngs;
		try (Stream<Path> files = Files.list(dir)) {
			pngs = files.filter(p -> p.toString().endsWith(".png")).sorted().toList();
		}
		for (Path png : pngs) {
			String name = png.getFileName().toString().replaceFirst("\\.png$", "");
			byte[] image = Files.readAllBytes(png);
			String json = Files.readString(dir.resolve(name + ".json"), StandardCharsets.UTF_8).trim();
			// The page JSON is an object: add the thumbnail as one more key before its closing brace.
			int end = json.lastIndexOf('}');
			String served = json.substring(0, end) + ",\"thumbnailImage\":\""
					+ Base64.getEncoder().encodeToString(image) + "\"}";
			pages.add(new Page(name, signature(decode(image)), served.getBytes(StandardCharsets.UTF_8)));
		}
		if (pages.isEmpty()) {
			throw new IOException("no reference pages in " + dir.toAbsolutePath());
		}
	}

	private static BufferedImage decode(byte[] data) throws IOException {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img == null) {
			throw new IOException("not a readable image");
		}
		return img;
	}

	/** Mean R, G, B of each cell of a GRID x GRID split of the image. */
	static double[] signature(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		double[] sig = new double[GRID * GRID * 3];
		for (int cy = 0; cy < GRID; cy++) {
			for (int cx = 0; cx < GRID; cx++) {
				int x0 = cx * w / GRID, x1 = Math.max(x0 + 1, (cx + 1) * w / GRID);
				int y0 = cy * h / GRID, y1 = Math.max(y0 + 1, (cy + 1) * h / GRID);
				long r = 0, g = 0, b = 0, n = 0;
				for (int y = y0; y < y1 && y < h; y++) {
					for (int x = x0; x < x1 && x < w; x++) {
						int rgb = img.getRGB(x, y);
						r += (rgb >> 16) & 0xff;
						g += (rgb >> 8) & 0xff;
						b += rgb & 0xff;
						n++;
					}
				}
				int i = (cy * GRID + cx) * 3;
				sig[i] = (double) r / n;
				sig[i + 1] = (double) g / n;
				sig[i + 2] = (double) b / n;
			}
		}
		return sig;
	}

	static double distance(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += Math.abs(a[i] - b[i]);
		}
		return sum / a.length;
	}

	// ---- requests ----

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			URI uri = ex.getRequestURI();
			String path = uri.getPath() == null ? "" : uri.getPath();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String method = ex.getRequestMethod();
			if (host.equals("goo.gl")) {
				// Only codes listed in shorturls.properties resolve here and any other code gets
				// 404, unlike the public goo.gl service, which resolved every code it had issued.
				String target = shortUrls.getProperty(path.replaceFirst("^/", ""));
				if (target == null) {
					send(ex, 404, "text/plain", "unknown short URL\n".getBytes(StandardCharsets.UTF_8));
				} else {
					ex.getResponseHeaders().set("Location", target);
					send(ex, 301, "text/plain", ("Moved to " + target + "\n").getBytes(StandardCharsets.UTF_8));
				}
			} else if (SEARCH.matcher(path).matches()) {
				if (!method.equals("POST")) {
					send(ex, 405, "text/plain", "POST only\n".getBytes(StandardCharsets.UTF_8));
				} else {
					search(ex);
				}
			} else if (path.equals("/rvs/ping")) {
				send(ex, 200, "text/plain", "OK\n".getBytes(StandardCharsets.UTF_8));
			} else if (!method.equals("GET") && !method.equals("HEAD")) {
				send(ex, 405, "text/plain", "GET only\n".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/files/sample.pdf")) {
				send(ex, 200, "application/pdf", Files.readAllBytes(dataDir.resolve("files/sample.pdf")));
			} else if (path.equals("/clip.mp4")) {
				send(ex, 200, "video/mp4", clip());
			} else if (HTML.contains(path)) {
				String html = "<!DOCTYPE html><html><head><title>" + path + "</title></head><body><h1>"
						+ path + "</h1></body></html>\n";
				send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/** The RVS search: 200 with the best page's JSON, 404 when no page is close enough. */
	private void search(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = type == null ? null
				: Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(type);
		if (m == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !m.find()) {
			send(ex, 400, "text/plain", "multipart/form-data expected\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String boundary = m.group(1) != null ? m.group(1) : m.group(2);
		byte[] image;
		try (InputStream in = ex.getRequestBody()) {
			image = part(in.readAllBytes(), boundary, "image");
		}
		BufferedImage query = null;
		try {
			query = image == null ? null : decode(image);
		} catch (IOException e) {
			// falls through to the 400 below
		}
		if (query == null) {
			send(ex, 400, "text/plain", "no readable image part\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		double[] sig = signature(query);
		Page best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Page p : pages) {
			double d = distance(sig, p.signature);
			if (d < bestDistance) {
				bestDistance = d;
				best = p;
			}
		}
		if (bestDistance < THRESHOLD) {
			send(ex, 200, "application/json; charset=utf-8", best.json);
		} else {
			send(ex, 404, "text/plain", "no matching page\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The body of the multipart part whose Content-Disposition name is {@code name}, or null. */
	static byte[] part(byte[] body, String boundary, String name) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Pattern disposition = Pattern.compile("(?im)^content-disposition:.*;\\s*name=\"?" + Pattern.quote(name) + "\"?(;|\\s*$)");
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2; // skip CRLF (or "--" on the last one)
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				return null;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			if (disposition.matcher(headers).find()) {
				byte[] content = new byte[next - (headersEnd + 4)];
				System.arraycopy(body, headersEnd + 4, content, 0, content.length);
				return content;
			}
			start = next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** A minimal MP4 file: just an "ftyp" box (brand isom) and an empty "free" box. */
	private static byte[] clip() {
		return new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
				'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'f', 'r', 'e', 'e' };
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
