/*
 * Each test starts a new server on a free loopback port and points DataFetcher's static base
 * address and key code at it. It then calls DataFetcher and asserts on the method, path, query and
 * body that the handler last saved, and on the records returned. The handler overwrites those
 * fields on every request, so a test that makes several calls checks each request right after its
 * call. Query strings and form bodies are compared as decoded pair lists, so parameter order does
 * not matter.
 */
package cn.edu.obdatra.hci.info.person.datafetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.entity.Record;
import org.nutz.lang.Streams;

import com.sun.net.httpserver.HttpServer;

/**
 * Tests through DataFetcher and Params as a caller uses them, against a local HTTP server that
 * keeps the request it got and answers the status and JSON a test sets.
 */
public class DataFetcherTest {

	/**
	 * Created anew in start and stopped in stop, so each test gets its own server and port.
	 */
	private HttpServer server;
	/**
	 * These hold only the latest request. query stays null when the URI has no query part, which
	 * the POST test asserts.
	 */
	private String method, path, query, body;
	/**
	 * JUnit makes a new instance for each test method, so a status or answer a test sets does not
	 * carry over into the next test.
	 */
	private int status = 200;
	private String answer = "[]";

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, and backlog 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			query = exchange.getRequestURI().getRawQuery();
			body = Streams.readAndClose(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
			byte[] out = answer.getBytes("UTF-8");
			// The length is the UTF-8 byte count, which differs from the character count for
			// non-ASCII JSON.
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		// The port changes per test, so the static base must be set again each time. "key" is what
		// every test expects back as code=key.
		DataFetcher.setBase("http://127.0.0.1:" + server.getAddress().getPort());
		DataFetcher.setKeyCode("key");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** The decoded key=value pairs of a query string or form body, sorted. */
	private static List<String> pairs(String raw) throws Exception {
		List<String> pairs = new ArrayList<>();
		// Splitting on & before decoding keeps an encoded %26 inside a value from splitting it.
		// For example, "id=1&id=2" gives [id=1, id=2]. raw must not be null.
		for (String pair : raw.split("&")) {
			pairs.add(URLDecoder.decode(pair, "UTF-8"));
		}
		Collections.sort(pairs);
		return pairs;
	}

	@Test
	public void fetchGetsOneRecord() throws Exception {
		answer = "{\"id\":\"7\",\"name\":\"Li\"}";
		Record record = DataFetcher.fetch("person", Params.make("id", 7));
		assertEquals("GET", method);
		assertEquals("/person.json", path);
		// list=false goes with fetch here and list=true with query in the tests below.
		assertEquals(Arrays.asList("code=key", "id=7", "list=false"), pairs(query));
		assertEquals("7", record.getString("id"));
		assertEquals("Li", record.getString("name"));
	}

	@Test
	public void queryGetsWholeListInOrder() throws Exception {
		answer = "[{\"id\":\"1\",\"name\":\"A\"},{\"id\":\"2\",\"name\":\"B\"}]";
		List<Record> records = DataFetcher.query("person", null);
		assertEquals(Arrays.asList("code=key", "list=true"), pairs(query));
		assertEquals(2, records.size());
		assertEquals("1", records.get(0).getString("id"));
		assertEquals("A", records.get(0).getString("name"));
		assertEquals("2", records.get(1).getString("id"));
		assertEquals("B", records.get(1).getString("name"));
	}

	@Test
	public void queryPagesOnlyWhenPageAndAmountArePositive() throws Exception {
		// Page 2 with amount 10 sends both page and amount, while a zero in either omits both.
		DataFetcher.query("person", null, 2, 10);
		assertEquals(Arrays.asList("amount=10", "code=key", "list=true", "page=2"), pairs(query));
		DataFetcher.query("person", null, 0, 10);
		assertEquals(Arrays.asList("code=key", "list=true"), pairs(query));
		DataFetcher.query("person", null, 2, 0);
		assertEquals(Arrays.asList("code=key", "list=true"), pairs(query));
	}

	@Test
	public void iterableValueIsPostedOnePairPerElement() throws Exception {
		DataFetcher.query("person", Params.make("id", Arrays.asList(1, 2)).add("name", "张三"));
		assertEquals("POST", method);
		// This is null because the parameters went in the form body, not the URL.
		assertNull(query);
		// Both list elements arrive as separate id pairs, and the Chinese name decodes intact from
		// UTF-8.
		assertEquals(Arrays.asList("code=key", "id=1", "id=2", "list=true", "name=张三"), pairs(body));
	}

	@Test
	public void failedRequestGivesNullOrEmptyList() {
		// The default answer "[]" still comes with status 500, so the results below follow from
		// the status, not the body.
		status = 500;
		assertNull(DataFetcher.fetch("person", null));
		assertTrue(DataFetcher.query("person", null).isEmpty());
		// Once the server is stopped, the next calls fail to connect rather than getting an error
		// status.
		server.stop(0);
		assertNull(DataFetcher.fetch("person", null));
		assertTrue(DataFetcher.query("person", null).isEmpty());
	}

	@Test
	public void nullValueIsSentAsTextNull() throws Exception {
		// An empty JSON object gives fetch something parseable, so only the sent query matters.
		answer = "{}";
		DataFetcher.fetch("person", Params.make("name", null));
		assertEquals(Arrays.asList("code=key", "list=false", "name=null"), pairs(query));
	}
}
