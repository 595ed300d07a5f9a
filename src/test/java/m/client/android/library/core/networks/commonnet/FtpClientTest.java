/*
 * Drives FtpClient against an in-memory MockFtpServer with one account whose home is "/", covering
 * login, directory and file commands, binary transfer and disconnect. The server runs on its own
 * threads. setUp requests port 0 and waits up to three seconds for the server to start, so tests
 * use the control port the server was actually given.
 */
package m.client.android.library.core.networks.commonnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.core.session.DefaultSession;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.LibTestRunner;

@RunWith(LibTestRunner.class)
public class FtpClientTest {
	private LocalFtpServer server;
	private final FtpClient ftp = new FtpClient();

	/** In-memory FTP server whose control and passive data sockets listen on 127.0.0.1 only. */
	static class LocalFtpServer extends FakeFtpServer {
		LocalFtpServer() {
			// The factory builds each listening socket with a backlog of 50.
			serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}

		@Override
		protected Session createSession(Socket socket) {
			Session session = super.createSession(socket);
			try {
				// Copies the loopback factory into the session's private field by reflection, so
				// data sockets the session opens are bound the same way. If the field cannot be
				// found, the test fails with IllegalStateException.
				Field factory = DefaultSession.class.getDeclaredField("serverSocketFactory");
				factory.setAccessible(true);
				factory.set(session, serverSocketFactory);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			return session;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new LocalFtpServer();
		// Port 0 lets the system choose; getServerControlPort gives the real port once the server
		// is up.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("user", "pw", "/"));
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/"));
		server.setFileSystem(fs);
		server.start();
		long end = System.currentTimeMillis() + 3000;
		// Polls isStarted for up to three seconds before any test connects.
		while (!server.isStarted() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginTransferListRenameDeleteAndDisconnect() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File local = new File(dir, "up.txt");
		byte[] bytes = new byte[256]; // every byte value, CR and LF among them, crosses unchanged in binary mode
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		Files.write(local.toPath(), bytes);
		int port = server.getServerControlPort();

		assertTrue(ftp.ftpConnect("127.0.0.1", "user", "pw", port, new FtpSetupOptions()));
		assertTrue(ftp.ftpMakeDirectory("/up"));
		// Takes the local path, remote name and remote folder; afterwards the working directory is
		// that folder, as the next check shows.
		assertTrue(ftp.ftpUpload(local.getPath(), "a.txt", "up"));
		assertEquals("/up", ftp.ftpGetCurrentWorkingDirectory());
		assertFalse(ftp.ftpUpload(local.getPath(), "a.txt", "missing")); // a directory it cannot enter: /up/a.txt stays

		JSONArray list = new JSONArray();
		assertTrue(ftp.ftpPrintFilesList("/up", list));
		JSONObject entry = list.getJSONObject(0);
		assertEquals(1, list.length());
		assertEquals("a.txt", entry.getString("name"));
		assertEquals("256", entry.getString("size"));
		assertEquals("FILE", entry.getString("type"));
		// Only the length of the date is checked, since its value depends on when the file was
		// stored.
		assertEquals(14, entry.getString("date").length());

		File down = new File(dir, "down.txt");
		assertTrue(ftp.ftpDownload("/up/a.txt", down.getPath()));
		assertArrayEquals(bytes, Files.readAllBytes(down.toPath()));

		assertTrue(ftp.ftpRenameFile("/up/a.txt", "/up/b.txt"));
		assertTrue(ftp.ftpRemoveFile("/up/b.txt"));
		// Removing a file that no longer exists returns false rather than throwing.
		assertFalse(ftp.ftpRemoveFile("/up/b.txt"));
		assertTrue(ftp.ftpChangeDirectory("/"));
		assertTrue(ftp.ftpRemoveDirectory("/up"));
		// The directory is gone, so changing into it fails.
		assertFalse(ftp.ftpChangeDirectory("/up"));

		ftp.toggleControlEncodingType(); // the control channel keeps working in the other encoding
		assertEquals("/", ftp.ftpGetCurrentWorkingDirectory());

		assertTrue(ftp.ftpDisconnect());
		// After disconnect, ftpIsAvailable reports false.
		assertFalse(ftp.ftpIsAvailable());
	}

	@Test
	public void aWrongPasswordOrPortGivesFalse() throws Exception {
		assertFalse(ftp.ftpConnect("127.0.0.1", "user", "wrong", server.getServerControlPort(), null));
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connect attempt below is refused; null options are passed in both attempts.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		assertFalse(new FtpClient().ftpConnect("127.0.0.1", "user", "pw", closedPort, null));
		ftp.ftpDisconnect();
	}
}
