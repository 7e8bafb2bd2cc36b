/*
 * Stand-in for the recorder servlet (the maker's server, not part of this project). It listens on
 * http://localhost:8080/NormerelServlet/SDKDataRecorder and keeps what the SDK sends in a data
 * folder, one folder per user (nn), with "$$" (the end of each entry on the wire) turned into a
 * line break:
 *   act=0  scores.txt      the best line (con) per script (scr), by points (pts)
 *   act=1  transcript.txt  each transcript (sen) appended
 *   act=2  errors.txt      each error (err) appended
 *   act=3  <fil>           the score file, replaced by its content (sco)
 * Start: java stubs/SDKDataRecorder.java <data folder>
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SDKDataRecorder {
	private static Path dataDir;

	public static void main(String[] args) throws IOException {
		dataDir = Paths.get(args.length > 0 ? args[0] : "recorder-data");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/NormerelServlet/SDKDataRecorder", SDKDataRecorder::record);
		server.start();
		System.out.println("SDKDataRecorder: keeping records in " + dataDir.toAbsolutePath());
	}

	private static synchronized void record(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		System.out.println("SDKDataRecorder: " + params);
		Path userDir = dataDir.resolve(params.getOrDefault("nn", "unknown"));
		Files.createDirectories(userDir);
		String act = params.getOrDefault("act", "");
		if (act.equals("0")) {
			keepBest(userDir.resolve("scores.txt"), params.get("scr"), lines(params.get("con")),
					Integer.parseInt(params.get("pts")));
		} else if (act.equals("1")) {
			append(userDir.resolve("transcript.txt"), lines(params.get("sen")));
		} else if (act.equals("2")) {
			append(userDir.resolve("errors.txt"), lines(params.get("err")));
		} else if (act.equals("3")) {
			Files.writeString(userDir.resolve(params.get("fil")), lines(params.get("sco")));
		}
		byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String lines(String wire) {
		return wire.replace("$$", System.lineSeparator());
	}

	private static void append(Path file, String text) throws IOException {
		Files.writeString(file, text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * A score line reads script:passed:points:seconds; a script keeps its line with the most points.
	 */
	private static void keepBest(Path file, String script, String line, int pts) throws IOException {
		List<String> kept = new ArrayList<String>();
		if (Files.exists(file)) {
			for (String old : Files.readAllLines(file)) {
				if (!old.startsWith(script + ":")) {
					kept.add(old);
				} else if (Integer.parseInt(old.split(":")[2]) >= pts) {
					return;
				}
			}
		}
		kept.add(line.trim());
		Files.write(file, kept);
	}
}
