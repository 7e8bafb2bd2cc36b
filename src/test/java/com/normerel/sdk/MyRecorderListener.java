/*
 * Stands in for the record receiver on localhost:8080: each request to the recorder path has its
 * query decoded into a map and added to requests, and withAct filters those by their act
 * parameter. The server starts in the constructor and holds the port until close.
 */
package com.normerel.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: listens where the SDK sends its records and keeps each request's parameters.
 */
class MyRecorderListener implements AutoCloseable {
	final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	private final HttpServer server;

	MyRecorderListener() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/NormerelServlet/SDKDataRecorder", exchange -> {
			Map<String, String> params = new HashMap<String, String>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				// Limit 2 keeps any '=' inside a value.
				String[] kv = pair.split("=", 2);
				params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			// The handler runs on the server's threads while tests read the list, so both sides
			// lock requests.
			synchronized (requests) {
				requests.add(params);
			}
			exchange.sendResponseHeaders(200, 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("ok".getBytes());
			}
		});
		server.start();
	}

	List<Map<String, String>> withAct(String act) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		synchronized (requests) {
			for (Map<String, String> r : requests) {
				if (act.equals(r.get("act"))) {
					result.add(r);
				}
			}
		}
		return result;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
