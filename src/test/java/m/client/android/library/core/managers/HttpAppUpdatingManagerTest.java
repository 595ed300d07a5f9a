/*
 * Runs the resource updater against a local JDK HttpServer that serves byte arrays from the files
 * map. Each version is described as JSON listing file URLs, their md5 and files to remove.
 * Constructing the manager starts the update, which reports through callBack from other threads.
 * The per-version onSuccess appends to events, and the final onSuccess or onFail puts one entry on
 * ends, which tests poll with a timeout. The download path depends on the network manager class
 * registered for SERVER in the handler's shared netConnInfos, which setUp sets and tearDown
 * removes.
 */
package m.client.android.library.core.managers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;

@RunWith(LibTestRunner.class)
public class HttpAppUpdatingManagerTest {
	private static final String SERVER = "UPDATE_TEST_SERVER";
	/**
	 * This is static because ExtendedNet reaches the handler only as a class name, so it has no
	 * reference to a test instance. Tests clear it before use.
	 */
	private static final BlockingQueue<String> extended = new LinkedBlockingQueue<String>();

	private final CommonLibHandler handler = CommonLibHandler.getInstance();
	/**
	 * Maps a request path to its response body; a path that is absent is answered with 404.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * A copy-on-write list lets callbacks append from download threads while the test thread reads
	 * it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final BlockingQueue<String> ends = new LinkedBlockingQueue<String>();
	private HttpServer server;
	private String base;
	private String root;

	/** The app's network manager without a download of its own. */
	public static class PlainNet {
	}

	/** A network manager that takes the download over and hands the file back. */
	public static class ExtendedNet {
		/**
		 * Writes a zip whose bytes match the md5 the test expects, then calls downloadFinish
		 * itself. The updater therefore carries on without this URL being fetched, even though
		 * /none.zip is never put in files and would get a 404.
		 */
		public void extendResourceFileDownload(String url, File file, HttpAppUpdatingManager.DownloadResourcesThread thread) throws Exception {
			extended.add(url);
			Files.write(file.toPath(), zip("res/ext.html", "E"));
			thread.downloadFinish();
		}
	}

	private final HttpAppUpdatingManager.HttpUpdateCallBack callBack = new HttpAppUpdatingManager.HttpUpdateCallBack() {
		public void onSuccess(String version, String roleId) { events.add(version + "/" + roleId); }
		public void onSuccess() { ends.add("done"); }
		public void onFail(String type, Exception e) { events.add(type); ends.add(type); }
	};

	@Before
	public void setUp() throws Exception {
		handler.setApplicationContext(RuntimeEnvironment.getApplication());
		root = handler.g_strRootDir;
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath());
			// A length of -1 tells HttpServer there is no body, which is what a 404 sends here.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The default manager has no extendResourceFileDownload, so downloads go over HTTP to this
		// server unless a test switches it.
		useNetworkManager(PlainNet.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
		handler.netConnInfos.remove(SERVER);
	}

	private void useNetworkManager(Class<?> type) {
		HashMap<String, Object> settings = new HashMap<String, Object>();
		settings.put(CommonLibHandler.KEY_NETWORK_MANAGER, type.getName());
		handler.netConnInfos.put(SERVER, settings);
	}

	static byte[] zip(String... nameAndText) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < nameAndText.length; i += 2) {
				ZipEntry entry = new ZipEntry(nameAndText[i]);
				// Zip entries store a modification time, so without a fixed one two zips with the
				// same contents would differ in bytes. Md5 values computed from a second zip call
				// would then not match.
				entry.setTime(1000000000000L); // the same bytes every time, so the md5 is known
				zip.putNextEntry(entry);
				zip.write(nameAndText[i + 1].getBytes(UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	static String md5(byte[] bytes) throws Exception {
		// Signum 1 treats the digest as unsigned, and %032x pads it to 32 hex digits, so a digest
		// starting with byte 0x0a keeps its leading "0a".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	/** A version whose files are served at the given paths. */
	private JSONObject version(String version, String roleId, String[] paths, String... removeFiles) throws Exception {
		JSONArray list = new JSONArray();
		for (String path : paths) {
			byte[] body = files.get(path);
			// A path not yet in files gets md5 "0", which no 32-digit digest can equal. That file
			// cannot pass the check unless a test replaces the value afterwards.
			list.put(new JSONObject().put("url", base + path).put("md5", body == null ? "0" : md5(body)));
		}
		return new JSONObject().put("version", version).put("role_id", roleId).put("files", list)
				.put("remove_files", new JSONArray(removeFiles));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, path).toPath()), UTF_8);
	}

	@Test
	public void twoVersionsAreDownloadedUnzippedAndCleanedUp() throws Exception {
		files.put("/v1.zip", zip("res/www/a.html", "A1", "res/www/old.html", "O"));
		files.put("/v2.zip", zip("res/www/a.html", "A2", "res/www/b.html", "B"));
		new File(root, "res/www").mkdirs();
		// A stale encrypted copy of a.html that the update is expected to delete once the plain
		// a.html arrives.
		Files.write(new File(root, "res/www/a.html.enc").toPath(), new byte[] {1});
		JSONObject[] items = {
				version("1.1", "R1", new String[] {"/v1.zip"}),
				version("1.2", "R2", new String[] {"/v2.zip"}, "res/www/old.html")};

		new HttpAppUpdatingManager(items, root, SERVER, callBack, null);
		// The work finishes on other threads, so the test waits on ends.
		assertEquals("done", ends.poll(5, TimeUnit.SECONDS));
		// Only the last version's onSuccess(version, roleId) is reported, not one per version.
		assertEquals("[1.2/R2]", events.toString());
		assertEquals("A2", read("res/www/a.html"));
		assertEquals("B", read("res/www/b.html"));
		assertFalse(new File(root, "res/www/old.html").exists());
		assertFalse(new File(root, "res/www/a.html.enc").exists());
		// Apart from hidden entries, nothing but res is left in the root, so downloaded archives
		// and working files are gone.
		assertEquals("[res]", Arrays.toString(new File(root).list((d, n) -> !n.startsWith("."))));
	}

	@Test
	public void aRefusedZipEntryAndAMissingFileFailOnce() throws Exception {
		// The entry name climbs out of the target folder; the check at the end confirms nothing
		// was written outside root.
		files.put("/slip.zip", zip("../outside.html", "X"));
		JSONObject[] items = {version("2.0", "R", new String[] {"/slip.zip", "/missing.zip"})};

		new HttpAppUpdatingManager(items, root, SERVER, callBack, null);
		assertEquals("UPDATE_RESOURCE_ERROR", ends.poll(5, TimeUnit.SECONDS));
		// Waiting past that start lets the 404 for /missing.zip happen. The single entry in events
		// then shows that the failure is reported only once.
		Thread.sleep(1200); // the second file's thread starts a second later
		assertEquals("[UPDATE_RESOURCE_ERROR]", events.toString());
		assertFalse(new File(root, "../outside.html").exists());
	}

	@Test
	public void aPackageWhoseMd5DiffersIsRefusedOnce() throws Exception {
		files.put("/altered.zip", zip("res/www/altered.html", "X"));
		JSONObject[] items = {version("4.0", "R4", new String[] {"/altered.zip"})};
		// Declares the md5 of a zip with different text, so the downloaded bytes fail the check
		// and nothing from the package may be unpacked.
		items[0].getJSONArray("files").getJSONObject(0).put("md5", md5(zip("res/www/altered.html", "Y")));

		new HttpAppUpdatingManager(items, root, SERVER, callBack, null);
		assertEquals("UPDATE_RESOURCE_ERROR", ends.poll(5, TimeUnit.SECONDS));
		assertEquals("[UPDATE_RESOURCE_ERROR]", events.toString());
		assertFalse(new File(root, "res/www/altered.html").exists());
	}

	@Test
	public void aNetworkManagerWithExtendResourceFileDownloadTakesOver() throws Exception {
		// With ExtendedNet registered, and /none.zip served nowhere, success can only come through
		// extendResourceFileDownload.
		useNetworkManager(ExtendedNet.class);
		extended.clear();
		JSONObject[] items = {version("3.0", "R3", new String[] {"/none.zip"})};
		items[0].getJSONArray("files").getJSONObject(0).put("md5", md5(zip("res/ext.html", "E")));

		new HttpAppUpdatingManager(items, root, SERVER, callBack, null);
		assertEquals("done", ends.poll(5, TimeUnit.SECONDS));
		assertEquals(base + "/none.zip", extended.poll());
		assertEquals("E", read("res/ext.html"));
	}
}
