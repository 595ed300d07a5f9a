/*
 * Tests the library's socket client end to end against a ServerSocket on loopback, and checks the
 * realtime registration bookkeeping. serveOne handles one connection on a background thread: it
 * reads a 4-byte tr code, an int length and the body, and optionally replies with an 8-byte head
 * and then the upper-cased body in a separate write. The Net subclass registers each packet with
 * SocketPacketManager before sending it, reads the body length from the head, and puts replies and
 * error codes on one queue that tests poll with a timeout. Both manager singletons are cleared in
 * tearDown, and the packet manager also in setUp, so the sequence starts at 0 in each test.
 */
package m.client.android.library.core.networks.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;

@RunWith(LibTestRunner.class)
public class AsyncSocketNetworkTest {
	// request: trCode(4) + body length(int) + body(5); reply: the same head + the body upper-cased
	private static final String REQUEST = "{\"data\":{\"length\":13,\"dataArray\":[[0,\"TR01\",4],[1,5,0],[0,\"hello\",5]]}}";
	/**
	 * In vo, a type 7 entry takes what remains after the 8-byte head, here the five upper-case
	 * bytes.
	 */
	private static final String REPLY = "{\"data\":{\"vo\":[[0,\"tr\",4],[1,\"len\",0],[7,\"msg\",0]]}}";

	private final SocketPacketManager packets = SocketPacketManager.getInstance();
	private final List<Net> nets = new ArrayList<Net>();
	/**
	 * Its backlog of 5 holds the client's connection until serveOne's thread accepts it.
	 */
	private ServerSocket server;

	/** The app's socket class: head of 8 bytes whose int at 4 is the body length. */
	static class Net extends AsyncSocketNetwork {
		/**
		 * Holds DataHandler replies and Integer error codes alike; tests tell them apart by type.
		 */
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

		public void requestData(String trCode, DataHandler body, String cb, Object progress, NetReqOptions o) {
			// Registered before sending, so the pending packet exists when the reply or a timeout
			// comes back.
			SocketPacketManager.getInstance().putPacketInfo(trCode, o, cb, progress, body, null);
			sendRequest(body);
		}
		/**
		 * ByteBuffer reads big-endian, matching DataOutputStream.writeInt on the server: "RE01"
		 * then 0,0,0,5 gives 5.
		 */
		public int getBodyLen(byte[] head) { return ByteBuffer.wrap(head).getInt(4); }
		public DataHandler setRequestHeader(String trCode, int len, Map<String, Object> head, DataHandler data) { return null; }
		public DataHandler setRequestData(DataHandler head, DataHandler body, NetReqOptions o) { return null; }
		public void getResponseData(DataHandler data) { received.add(data); }
		public DataHandler getResponseHeader(DataHandler data) { return null; }
		public DataHandler getResponseBody(DataHandler data) { return null; }
		public void handlingError(int code, String msg) { received.add(code); }
		public void disconnect() { netDisconnect(); }
	}

	@Before
	public void setUp() throws Exception {
		CommonLibHandler.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
		packets.clearAllPacketInfo();
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	@After
	public void tearDown() throws Exception {
		for (Net net : nets) {
			net.disconnect();
		}
		server.close();
		packets.clearAllPacketInfo();
		SocketRealtimePacketManager.getInstance().removeAllRealtimeDistributionInfo();
	}

	private Net connect(int port) {
		Net net = new Net();
		nets.add(net);
		// Only stores the settings; a test must call connect() itself.
		net.initNetowrkInfo("S1", "127.0.0.1", port, 1000, "UTF-8");
		return net;
	}

	/** Answers each request with the reply head and then, in a second write, the body. */
	private void serveOne(final boolean answer) {
		new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] tr = new byte[4];
				in.readFully(tr);
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				// When answer is false the request is read but never answered, which drives the
				// 9998 case.
				if (answer) {
					out.write("RE01".getBytes("UTF-8"));
					out.writeInt(body.length);
					out.flush();
					// The pause splits head and body into two arrivals, so the client must wait
					// for the body length the head announced.
					Thread.sleep(100);
					out.write(new String(body, "UTF-8").toUpperCase().getBytes("UTF-8"));
					out.flush();
				}
				// Blocks until the client closes, keeping the socket open meanwhile.
				in.read(); // until the client closes
			} catch (Exception e) {
				// the test sees it as a missing reply
			}
		}).start();
	}

	@Test
	public void aPacketGoesOutAndTheFramedReplyReachesGetResponseData() throws Exception {
		serveOne(true);
		Net net = connect(server.getLocalPort());
		assertTrue(net.connect());
		// The 8-byte head is the 4-byte tr code plus the int length, and there is no tail; it is
		// set before the first request.
		net.setHeadTailLen(8, 0);
		DataHandler request = packets.convertRequestJsonToPacket(REQUEST, "UTF-8");
		// The int 5 is written big-endian as three zero bytes and then 5.
		assertEquals("TR01\0\0\0\5hello", new String(request.array(), "UTF-8"));

		net.requestData("TR01", request, "cb", null, new NetReqOptions());
		Object reply = net.received.poll(3, TimeUnit.SECONDS);
		assertTrue(String.valueOf(reply), reply instanceof DataHandler);
		JSONObject json = new JSONObject(packets.convertReceivedPacketToJson((DataHandler) reply, REPLY, "UTF-8"));
		assertEquals("RE01", json.getString("tr"));
		assertEquals(5, json.getInt("len"));
		assertEquals("HELLO", json.getString("msg"));
		// The packet is the first since setUp cleared the manager, so its sequence is 0, and it is
		// still registered after the reply.
		assertEquals("cb", packets.getCallBackFunctionName(0));
	}

	@Test
	public void noServerGives9996AndASilentServerWithPendingPackets9998() throws Exception {
		int closedPort;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		Net refused = connect(closedPort);
		assertFalse(refused.connect());
		assertEquals(9996, refused.received.poll(1, TimeUnit.SECONDS));

		// a server whose backlog is full leaves the connect unfinished past the timeout: 9996 too
		try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			List<Socket> queued = new ArrayList<Socket>();
			try {
				// Up to 20 sockets queue on a backlog of 1; the loop ends at the first connect
				// that fails to finish within 300 ms.
				for (int i = 0; i < 20; i++) {
					queued.add(new Socket());
					queued.get(i).connect(full.getLocalSocketAddress(), 300);
				}
			} catch (SocketTimeoutException e) {
				// the backlog is full
			}
			Net slow = connect(full.getLocalPort());
			assertFalse(slow.connect());
			assertEquals(9996, slow.received.poll(1, TimeUnit.SECONDS));
			for (Socket s : queued) {
				s.close();
			}
		}

		serveOne(false);
		Net net = connect(server.getLocalPort());
		assertTrue(net.connect());
		net.setHeadTailLen(8, 0);
		net.requestData("TR01", packets.convertRequestJsonToPacket(REQUEST, "UTF-8"), "cb", null, new NetReqOptions());
		// With a packet pending and no reply, the client reports 9998 within 4 s and leaves the
		// connection closed.
		assertEquals(9998, net.received.poll(4, TimeUnit.SECONDS));
		assertFalse(net.isConnected());
	}

	@Test
	public void realtimeItemsRegisterAndUnregister() {
		SocketRealtimePacketManager realtime = SocketRealtimePacketManager.getInstance();
		NetReqOptions options = new NetReqOptions();
		options.tagId = "tag1";
		SocketRealtimeItemsInfo item = new SocketRealtimeItemsInfo(options);
		Object screen = new Object();
		assertTrue(realtime.registerRealtimeDistributionInfo("TR01", item, screen));
		// A duplicate registration of the same tr code, item and screen returns false; a second
		// unregister also returns false, as does one for a tr code never registered.
		assertFalse(realtime.registerRealtimeDistributionInfo("TR01", item, screen));
		assertTrue(realtime.unregisterRealtimeDistributionInfo("TR01", item, screen));
		assertFalse(realtime.unregisterRealtimeDistributionInfo("TR01", item, screen));
		assertFalse(realtime.unregisterRealtimeDistributionInfo("TR02", item, screen));
		// a second screen on the same tr code keeps the first screen's items
		Object second = new Object();
		assertTrue(realtime.registerRealtimeDistributionInfo("TR01", item, screen));
		assertTrue(realtime.registerRealtimeDistributionInfo("TR01", item, second));
		assertTrue(realtime.unregisterRealtimeDistributionInfo("TR01", item, screen));
		assertTrue(realtime.unregisterRealtimeDistributionInfo("TR01", item, second));
	}
}
