// A plain stand-in for the SDK's ad server, for runs and tests on this machine; not the real server.
// Start it alone from the project's root with `java stubs/AdServer.java [port]` (default 8080),
// or in-process with AdServer.start(0). Its ads are the lines of stubs/ads.txt:
// image|go_point|open_point|package.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdServer {
	private final List<String[]> ads;
	private final byte[] banner;
	private final Set<String> reported = new HashSet<>();
	private int next = 0;
	private final HttpServer server;

	private AdServer(int port) throws IOException {
		ads = Files.readAllLines(Path.of("stubs/ads.txt")).stream()
				.filter(line -> !line.isBlank()).map(line -> line.split("[|]", -1)).toList();
		banner = Files.readAllBytes(Path.of("stubs/banner.png"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/partner/lock_ad.php", this::lockAd);
		server.createContext("/partner/put_cpi.php", this::putCpi);
		server.createContext("/test/", this::banner);
		server.start();
	}

	public static AdServer start(int port) throws IOException {
		return new AdServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	// The ads in turn, as image|go_point|open_point.
	private synchronized void lockAd(HttpExchange ex) throws IOException {
		String[] ad = ads.get(next++ % ads.size());
		send(ex, 200, (ad[0] + "|" + ad[1] + "|" + ad[2]).getBytes(StandardCharsets.UTF_8));
	}

	// 1 the first time a package that an ad names is reported, 2 after that, 0 for any other package.
	private synchronized void putCpi(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		String name = query != null && query.startsWith("package_name=") ? query.substring(13) : "";
		int status = 0;
		if (ads.stream().anyMatch(ad -> ad.length > 3 && ad[3].equals(name)))
			status = reported.add(name) ? 1 : 2;
		send(ex, 200, String.valueOf(status).getBytes(StandardCharsets.UTF_8));
	}

	// /test/<480|720|800>/<image>: the placeholder banner for each ad's image.
	private void banner(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		boolean known = parts.length == 4 && parts[2].matches("480|720|800")
				&& ads.stream().anyMatch(ad -> ad[0].equals(parts[3]));
		send(ex, known ? 200 : 404, known ? banner : new byte[0]);
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		AdServer ads = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("ad server stand-in on port " + ads.port());
	}
}
