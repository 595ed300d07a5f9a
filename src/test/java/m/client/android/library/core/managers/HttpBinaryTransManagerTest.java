/*
 * Exercises the multipart upload manager against a local HttpServer. The /upload handler records
 * the Content-Type and X-Token headers and the raw body in received, then answers with a small
 * JSON document. Results arrive on callBack from another thread and are queued in results, which
 * tests poll with a timeout, while the last progress ratio is kept in lastRatio. The progress
 * dialog closes through the main looper, so tests idle it before checking the dialog or the final
 * values.
 */
package m.client.android.library.core.managers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;

@RunWith(LibTestRunner.class)
public class HttpBinaryTransManagerTest {
	private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
	/**
	 * Volatile because the server thread writes these fields and the test thread reads them.
	 */
	private volatile String received;
	private volatile int lastRatio = -1;
	private HttpServer server;
	private Activity activity;

	private final HttpBinaryTransManager.HttpBinaryTransCallBack callBack = new HttpBinaryTransManager.HttpBinaryTransCallBack() {
		public void onSuccess(String header, String body) { results.add(header + "\n" + body); }
		public void onFail(String error) { results.add(error); }
		public void onProgress(int total, int sent, int rest, int ratio) { lastRatio = ratio; }
	};

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The library's shared handler gets the activity as its context before any manager is
		// built.
		CommonLibHandler.getInstance().setApplicationContext(activity);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/upload", ex -> {
			received = ex.getRequestHeaders().getFirst("Content-Type") + "\n" + ex.getRequestHeaders().getFirst("X-Token")
					+ "\n" + new String(ex.getRequestBody().readAllBytes(), UTF_8);
			byte[] out = "{\"result\":\"ok\"}".getBytes(UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void aParameterAndAFileArePostedAsMultipart() throws Exception {
		File file = new File(activity.getCacheDir(), "photo.txt");
		Files.write(file.toPath(), "file body".getBytes(UTF_8));
		String files = new JSONArray().put(new JSONObject().put("name", "upfile")
				.put("localpath", "local://" + file.getPath()).put("mimetype", "text/plain")).toString();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";

		new HttpBinaryTransManager(url, "{\"X-Token\":\"t%201\"}", "{\"title\":\"hello\"}", files, false, false,
				callBack, activity, "UTF-8", "3000");
		String result = results.poll(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		// A limit of 3 keeps any newlines inside the multipart body together in the third part.
		String[] seen = received.split("\n", 3);
		assertTrue(seen[0], seen[0].startsWith("multipart/form-data; boundary="));
		assertEquals("t 1", seen[1]);
		// The body uses the header's boundary prefixed by two dashes. For example, boundary=abc
		// gives separator lines "--abc" and a closing "--abc--".
		String boundary = "--" + seen[0].substring(seen[0].indexOf('=') + 1);
		assertTrue(seen[2], seen[2].startsWith(boundary + "\r\nContent-Disposition: form-data; name=\"title\""));
		assertTrue(seen[2], seen[2].contains("\r\n\r\nhello\r\n" + boundary + "\r\n"));
		assertTrue(seen[2], seen[2].contains("name=\"upfile\"; filename=\"photo.txt\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n"));
		assertTrue(seen[2], seen[2].endsWith(boundary + "--\r\n"));

		// The header string passed to onSuccess is JSON holding the status code, and the body is
		// the server's text.
		String[] parts = result.split("\n");
		assertEquals(200, new JSONObject(parts[0]).getInt("code"));
		assertEquals("ok", new JSONObject(parts[1]).getString("result"));
		assertEquals(100, lastRatio);
	}

	@Test
	public void aBadUrlFailsAndTheProgressDialogCloses() throws Exception {
		// A URL without a scheme cannot be opened, so the upload fails with FILE_UPLOAD_ERROR. The
		// dialog shown at the start must close afterwards, which is seen only once the main looper
		// has run.
		new HttpBinaryTransManager("no-scheme/upload", null, "{}", "[]", true, true, callBack, activity, "UTF-8", null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("FILE_UPLOAD_ERROR", results.poll(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cancellingTheProgressDialogStopsTheUpload() throws Exception {
		CountDownLatch arrived = new CountDownLatch(1), cancelled = new CountDownLatch(1);
		// The handler blocks until the test has cancelled, so the cancel lands while the request
		// is still in flight.
		server.createContext("/slow", ex -> {
			arrived.countDown();
			try { cancelled.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes(UTF_8));
			ex.close();
		});
		new HttpBinaryTransManager("http://127.0.0.1:" + server.getAddress().getPort() + "/slow", null, "{}", "[]",
				true, true, callBack, activity, "UTF-8", "3000");
		assertTrue(arrived.await(5, TimeUnit.SECONDS));
		// Cancelling the dialog aborts the upload, so the result is FILE_UPLOAD_ERROR even though
		// the server then answers 200.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		cancelled.countDown();
		assertEquals("FILE_UPLOAD_ERROR", results.poll(5, TimeUnit.SECONDS));
	}
}
