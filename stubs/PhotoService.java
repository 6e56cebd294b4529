/*
 * Stand-in for the public photo service that PanoramioSource queries, which no longer exists:
 * a small HTTP server over a folder of photos. The folder holds index.txt, one photo a line,
 * tab-separated: photo id, title, latitude, longitude, file (a name inside the folder).
 *
 *   GET /map/get_panoramas.php?minx=..&miny=..&maxx=..&maxy=..&from=..&to=..
 *       {"count": n, "photos": [...]}: the n photos inside the box (x is longitude, y latitude),
 *       photos from..to of them listed with photo_id, photo_title, photo_file_url, longitude, latitude.
 *   GET /photos/<photo id>
 *       the photo's file, as application/octet-stream (a JVM's URL.getContent() then gives a stream).
 *
 * Run: java stubs/PhotoService.java PORT FOLDER, then set the app's photo_service_url setting
 * to http://<this machine>:PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoService {
	private final HttpServer server;
	private final File folder;

	public PhotoService(InetSocketAddress address, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(address, 0);
		server.createContext("/map/get_panoramas.php", this::search);
		server.createContext("/photos/", this::photo);
		server.start();
	}

	/** The address to put in the photo_service_url setting. */
	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private List<String[]> index() throws IOException {
		List<String[]> photos = new ArrayList<>();
		for (String line : Files.readAllLines(new File(folder, "index.txt").toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank())
				photos.add(line.split("\t"));
		}
		return photos;
	}

	private void search(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		double minx = Double.parseDouble(query.getOrDefault("minx", "-180"));
		double maxx = Double.parseDouble(query.getOrDefault("maxx", "180"));
		double miny = Double.parseDouble(query.getOrDefault("miny", "-90"));
		double maxy = Double.parseDouble(query.getOrDefault("maxy", "90"));
		List<String> inside = new ArrayList<>();
		for (String[] p : index()) {
			double latitude = Double.parseDouble(p[2]), longitude = Double.parseDouble(p[3]);
			if (longitude >= minx && longitude <= maxx && latitude >= miny && latitude <= maxy)
				inside.add("{\"photo_id\": " + p[0] + ", \"photo_title\": " + quote(p[1])
						+ ", \"photo_file_url\": " + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/photos/" + p[0])
						+ ", \"longitude\": " + longitude + ", \"latitude\": " + latitude + "}");
		}
		int from = Math.min(Integer.parseInt(query.getOrDefault("from", "0")), inside.size());
		int to = Math.max(from, Math.min(Integer.parseInt(query.getOrDefault("to", "20")), inside.size()));
		String json = "{\"count\": " + inside.size() + ", \"photos\": [" + String.join(", ", inside.subList(from, to)) + "]}";
		send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private void photo(HttpExchange exchange) throws IOException {
		String id = exchange.getRequestURI().getPath().substring("/photos/".length());
		for (String[] p : index()) {
			if (p[0].equals(id)) {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(folder, p[4]).toPath()));
				return;
			}
		}
		send(exchange, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char ch : text.toCharArray()) {
			if (ch == '"' || ch == '\\')
				quoted.append('\\').append(ch);
			else if (ch < 0x20)
				quoted.append(String.format("\\u%04x", (int) ch));
			else
				quoted.append(ch);
		}
		return quoted.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		new PhotoService(new InetSocketAddress(Integer.parseInt(args[0])), new File(args[1]));
		System.out.println("photo service on port " + args[0] + " over " + args[1]);
	}
}
