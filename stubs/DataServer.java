// Stand-in for the remote data API that DataFetcher reads, which cannot be had here.
// Start it from the project root: java stubs/DataServer.java <port> <key code> [data folder]
// The records of /<from>.json are the rows of <data folder>/<from>.tsv, whose first line names
// the fields; it listens on the loopback address only.

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DataServer {

	/** Parameters that steer the answer rather than filter the records. */
	private static final List<String> STEERING = Arrays.asList("list", "code", "page", "amount");

	public static void main(String[] args) throws IOException {
		String keyCode = args[1];
		Path folder = Paths.get(args.length > 2 ? args[2] : "stubs/data");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, keyCode, folder);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("DataServer listening on " + server.getAddress());
	}

	private static void answer(HttpExchange exchange, String keyCode, Path folder) throws IOException {
		String raw = "POST".equals(exchange.getRequestMethod())
				? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: exchange.getRequestURI().getRawQuery();
		Map<String, List<String>> params = new LinkedHashMap<>();
		for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			params.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
		}
		if (!keyCode.equals(first(params, "code"))) {
			exchange.sendResponseHeaders(403, -1);
			return;
		}
		String path = exchange.getRequestURI().getPath();
		Path file = folder.resolve(path.substring(1).replaceFirst("\\.json$", "") + ".tsv");
		if (!path.endsWith(".json") || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		String[] fields = lines.get(0).split("\t", -1);
		List<Map<String, String>> records = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] values = line.split("\t", -1);
			Map<String, String> record = new LinkedHashMap<>();
			for (int i = 0; i < fields.length; i++) {
				record.put(fields[i], i < values.length ? values[i] : "");
			}
			if (params.entrySet().stream().allMatch(param -> STEERING.contains(param.getKey())
					|| param.getValue().contains(record.get(param.getKey())))) {
				records.add(record);
			}
		}
		String json;
		if ("true".equals(first(params, "list"))) {
			if (params.containsKey("page") && params.containsKey("amount")) {
				int amount = Integer.parseInt(first(params, "amount"));
				int start = Math.min((Integer.parseInt(first(params, "page")) - 1) * amount, records.size());
				records = records.subList(start, Math.min(start + amount, records.size()));
			}
			json = records.stream().map(DataServer::json).collect(Collectors.joining(",", "[", "]"));
		} else if (records.isEmpty()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		} else {
			json = json(records.get(0));
		}
		byte[] out = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
	}

	private static String first(Map<String, List<String>> params, String name) {
		return params.containsKey(name) ? params.get(name).get(0) : null;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static String json(Map<String, String> record) {
		return record.entrySet().stream().map(field -> quote(field.getKey()) + ":" + quote(field.getValue()))
				.collect(Collectors.joining(",", "{", "}"));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
