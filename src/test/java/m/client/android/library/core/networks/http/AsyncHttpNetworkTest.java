/*
 * Tests the library's asynchronous HTTP client against a loopback HttpServer whose single handler
 * echoes what it received as method|query|body|X-App|Cookie and changes that reply by path. Each
 * test builds a Net subclass that records what the library hands to getResponseData and
 * handlingError. Because callbacks arrive through the main looper, tests poll with waitFor, which
 * idles that looper. The last test checks HttpPacketManager's sequence bookkeeping directly.
 * tearDown disconnects every Net and clears that singleton, so the sequence numbers start fresh in
 * each test.
 */
package m.client.android.library.core.networks.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;

@RunWith(LibTestRunner.class)
public class AsyncHttpNetworkTest {
	/**
	 * Bound to port 0 on loopback in setUp, so each test gets a free port.
	 */
	private HttpServer server;
	/**
	 * Set only after server.start(), from the port the server actually bound; the handler reads it
	 * when it builds the absolute redirect.
	 */
	private String base;
	/**
	 * Every Net a test creates, so tearDown can disconnect it even when an assertion failed first.
	 */
	private final List<Net> nets = new ArrayList<Net>();

	/** The app's network class: keeps what reaches it. */
	static class Net extends AsyncHttpNetwork {
		/**
		 * The fields are volatile so the waitFor loop sees values written from whichever thread
		 * delivers the callback.
		 */
		volatile Header[] headers;
		volatile String body;
		/**
		 * Stays -1 until a response arrives, so a missing callback shows as a wrong id rather than
		 * a stale one.
		 */
		volatile int id = -1;
		/**
		 * The one-argument overload adds only the code and the two-argument one adds code:data;
		 * for a 500 both are called, which gives two entries.
		 */
		final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * The request-building hooks do nothing; the tests call requestAndReceiveData and
		 * extendRequestAndReceiveData directly.
		 */
		public void requestData(String mode, DataHandler data, String url, Object src, NetReqOptions o) {}
		public JSONObject setRequestHttpHeader(String url, NetReqOptions o, int id) { return null; }
		public JSONObject setRequestHeader(String url, int id, NetReqOptions o) { return null; }
		public String setRequestData(JSONObject json, DataHandler data, NetReqOptions o, int id) { return null; }
		/**
		 * body is written last, so once a test sees it non-null, headers and id from the same
		 * response are already set.
		 */
		public void getResponseData(Header[] hd, String s, int packetId) { headers = hd; id = packetId; body = s; }
		public void handlingError(int code, String msg, int packetId) { errors.add(code + ""); }
		public void handlingError(int code, String msg, String data, int packetId) { errors.add(code + ":" + data); }
		public void disconnect() { netDisconnect(); }
	}

	@Before
	public void setUp() throws Exception {
		CommonLibHandler.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
		// A backlog of 0 lets the system pick its default queue length.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path starts from the echo bytes; the branches below replace the reply or add
		// headers.
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// the body tells what the server saw: method|query|body|X-App|Cookie
			byte[] out = (ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|"
					+ new String(ex.getRequestBody().readAllBytes(), UTF_8) + "|" + ex.getRequestHeaders().getFirst("X-App")
					+ "|" + ex.getRequestHeaders().getFirst("Cookie")).getBytes(UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			if (path.equals("/json")) {
				out = "{\"a\":1}".getBytes(UTF_8);
				// set replaces the text/plain type added just above, so the client sees no charset
				// here.
				ex.getResponseHeaders().set("Content-Type", "application/json"); // names no charset
			} else if (path.startsWith("/text/")) { // two lines in the charset the path names
				// substring(6) drops "/text/", so "/text/EUC-KR" encodes the Korean text, CRLF and
				// LF in EUC-KR.
				out = "한글\r\nb\n".getBytes(path.substring(6));
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=" + path.substring(6));
			} else if (path.equals("/login")) {
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
			} else if (path.equals("/gzip") && "gzip".equals(ex.getRequestHeaders().getFirst("Accept-Encoding"))) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				// Closing the stream writes the gzip trailer before toByteArray reads the buffer.
				try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
					gz.write(out);
				}
				out = zipped.toByteArray();
				ex.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			// Both "/moved" and "/moved-relative" match; the second gets a relative Location
			// "echo", which resolves against its own path to "/echo".
			if (path.startsWith("/moved")) {
				ex.getResponseHeaders().add("Location", path.equals("/moved") ? base + "/echo" : "echo");
			}
			// "/short" promises 10 bytes more than it sends
			ex.sendResponseHeaders(path.equals("/fail") ? 500 : path.startsWith("/moved") ? 307 : 200, out.length + (path.equals("/short") ? 10 : 0));
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		for (Net net : nets) {
			net.disconnect();
		}
		server.stop(0);
		// Clears the singleton's pending packets so later tests, which expect the sequence to
		// restart at 0, are not affected.
		HttpPacketManager.getInstance().clearAllPacketInfo();
	}

	private Net connect() {
		Net net = new Net();
		nets.add(net);
		net.initFoundationInfo(base + "/", null, 3000, "UTF-8", null);
		// connect returns false when there is no active network, as errorsReachHandlingError
		// shows; here the default Robolectric network lets it succeed.
		assertTrue(net.connect(0));
		return net;
	}

	private static NetReqOptions options(String method) {
		NetReqOptions options = new NetReqOptions();
		options.method = method;
		return options;
	}

	/**
	 * Case-insensitive, first match wins, null when absent; the library reports the HTTP status as
	 * a "status_code" entry in these headers.
	 */
	private static String header(Header[] headers, String name) {
		for (Header h : headers) {
			if (h.getName().equalsIgnoreCase(name)) {
				return h.getValue();
			}
		}
		return null;
	}

	/** Runs main-looper messages until the condition holds (5 s at most). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void getAndPostReachTheServerAndTheAppGetsHeadersAndBody() throws Exception {
		Net net = connect();
		RequestParams params = new RequestParams("UTF-8");
		params.put("p", "2");
		// The q=1 from the URL and p=2 from params both land in the query, and the JSON entry
		// becomes an X-App header; no cookie yet, hence the trailing "null".
		net.requestAndReceiveData(base + "/echo?q=1", new JSONObject().put("X-App", "a1"), params, null, options("GET"), 7);
		waitFor(() -> net.body != null);
		assertTrue(net.body, net.body.startsWith("GET|") && net.body.contains("q=1") && net.body.contains("p=2")
				&& net.body.endsWith("||a1|null"));
		assertEquals("200", header(net.headers, "status_code"));
		assertEquals(7, net.id);

		// Reset before each request so waitFor waits for the new reply, not the previous one.
		net.body = null;
		// With a string body and a POST, "k=v" goes in the request body and nothing in the query.
		net.requestAndReceiveData(base + "/echo", new JSONObject().put("X-App", "a2"), null, "k=v", options("POST"), 8);
		waitFor(() -> net.body != null);
		assertEquals("POST|null|k=v|a2|null", net.body);
		assertEquals(8, net.id);

		for (String method : new String[] { "PUT", "DELETE", "PATCH" }) {
			net.body = null;
			// For PUT, DELETE and PATCH the test checks only that the method arrives and the query
			// m=1 survives.
			net.requestAndReceiveData(base + "/echo?m=1", new JSONObject(), null, null, options(method), 9);
			waitFor(() -> net.body != null);
			assertTrue(net.body, net.body.startsWith(method + "|") && net.body.contains("m=1"));
		}

		for (String moved : new String[] { "/moved", "/moved-relative" }) {
			net.body = null;
			// The 307 is followed to /echo, so the final status is 200 and the method is still
			// GET.
			net.requestAndReceiveData(base + moved, new JSONObject(), null, null, options("GET"), 10);
			waitFor(() -> net.body != null);
			assertEquals("200", header(net.headers, "status_code"));
			assertTrue(net.body, net.body.startsWith("GET|"));
		}

		net.body = null;
		// The reply is decoded with the EUC-KR named in Content-Type even though
		// initFoundationInfo was given UTF-8; CRLF and LF come through unchanged.
		net.requestAndReceiveData(base + "/text/EUC-KR", new JSONObject(), null, null, options("GET"), 11);
		waitFor(() -> net.body != null);
		assertEquals("한글\r\nb\n", net.body);
	}

	@Test
	public void gzipIsInflatedAndAStoredSessionIdIsSentAsCookie() throws Exception {
		Net first = connect();
		first.requestAndReceiveData(base + "/login", new JSONObject(), null, null, options("GET"), 1);
		// The Set-Cookie from /login is stored as the variable JSESSIONID holding "JSESSIONID=s1".
		waitFor(() -> "JSESSIONID=s1".equals(CommonLibUtil.getVariable("JSESSIONID", true)));

		Net second = connect(); // a new client: the cookie comes from the stored JSESSIONID only
		second.requestAndReceiveData(base + "/gzip", new JSONObject(), null, null, options("GET"), 2);
		waitFor(() -> second.body != null);
		// The plain echo proves two things: the gzip body was inflated, and the stored session id
		// went out as the Cookie header.
		assertEquals("GET|null||null|JSESSIONID=s1", second.body);
		assertEquals("gzip", header(second.headers, "Content-Encoding"));
	}

	@Test
	public void errorsReachHandlingError() throws Exception {
		Net net = connect();
		net.requestAndReceiveData(base + "/fail", new JSONObject(), null, null, options("GET"), 1);
		// A 500 produces two error entries, and the second carries the response body.
		waitFor(() -> net.errors.size() == 2);
		assertEquals("[500, 500:GET|null||null|null]", net.errors.toString());

		net.requestAndReceiveData("ftp://127.0.0.1/x", new JSONObject(), null, null, options("GET"), 2);
		// No waitFor: the unsupported scheme is reported before this call returns.
		assertEquals("9994", net.errors.get(2));

		int closedPort;
		// The socket is opened and closed at once, leaving a port with no listener.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		net.requestAndReceiveData("http://127.0.0.1:" + closedPort + "/", new JSONObject(), null, null, options("GET"), 3);
		waitFor(() -> net.errors.size() == 4);
		assertEquals("9997", net.errors.get(3));

		net.requestAndReceiveData(base + "/short", new JSONObject(), null, null, options("GET"), 5);
		waitFor(() -> net.errors.size() == 5);
		assertEquals("9997", net.errors.get(4));
		// A truncated body ends in handlingError with no call to getResponseData.
		assertNull(net.body);

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network, connect fails at once with 9996 and leaves no HTTP client.
		assertFalse(net.connect(4));
		assertEquals("9996", net.errors.get(5));
		assertNull(net.getHttpClient());
	}

	@Test
	public void jsonHandlerExtendedRequestAndDirectConnection() throws Exception {
		// Only initFoundationInfo is called here, with no connect(); the extended request and
		// directUrlConnection run without it.
		Net net = new Net();
		nets.add(net);
		net.initFoundationInfo(base + "/", null, 3000, "UTF-8", null);
		final Object[] json = new Object[1];
		net.extendRequestAndReceiveData(base + "/json", null, "x=1", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(Object response) {
				if (json[0] == null) {
					json[0] = response;
				}
			}
		});
		waitFor(() -> json[0] != null);
		assertEquals(1, ((JSONObject) json[0]).getInt("a")); // the first value is the parsed one

		// directUrlConnection is synchronous: null parameters make a GET and non-null Parameters
		// make a POST whose body is their text.
		assertEquals("GET|null||null|null", net.directUrlConnection(base + "/echo", null, "UTF-8"));
		assertEquals("POST|null|k=v|null|null", net.directUrlConnection(base + "/echo", new Parameters("k=v"), "UTF-8"));
		assertEquals("한글\r\nb\n", net.directUrlConnection(base + "/text/UTF-8", null, "UTF-8"));
	}

	@Test
	public void packetManagerKeepsPendingRequestsBySequence() {
		HttpPacketManager packets = HttpPacketManager.getInstance();
		packets.clearAllPacketInfo();
		NetReqOptions options = options("GET");
		// Ids are handed out in sequence; TR1 gets the next free one and TR2 the one after.
		int first = packets.putPacketInfo("TR1", options, "cbA", null, null);
		int second = packets.putPacketInfo("TR2", null, "cbB", null, null);
		assertEquals(first + 1, second);
		assertSame(options, packets.getNetworkOptions(first));
		assertEquals("TR1", packets.getTrCode(first));
		assertEquals("cbB", packets.getCallBackFunctionName(second));
		assertTrue(packets.removePacketInfo(first));
		// A second remove of the same id returns false, and its callback lookup gives null.
		assertFalse(packets.removePacketInfo(first));
		assertNull(packets.getCallBackFunctionName(first));
		assertEquals(1, packets.getPacketInfoCount());
		packets.clearAllPacketInfo();
		// After clearAllPacketInfo the sequence restarts at 0.
		assertEquals(0, packets.putPacketInfo("TR3", null, null, null, null));
	}
}
