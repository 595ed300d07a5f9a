/*
 * Tests PFileLog's rotation between two log files in a MCore_Log folder, and FileLogger's copying
 * of logcat output into them. setUp initialises PFileLog with the app and derives both file paths
 * under the external files dir. fill pads a file past the size limit and sets its modification
 * time, so a file can be forced to count as full or as older. FileLogger.proc and reader are
 * static, so tearDown clears them after the logcat test swaps in a fake proc.
 */
package m.client.android.library.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.LibTestRunner;

@RunWith(LibTestRunner.class)
public class PFileLogTest {
	/**
	 * One byte over 3 * 1024 * 1024, so a file of this length counts as full.
	 */
	private static final int FULL = 3 * 1024 * 1024 + 1;
	private File log1;
	private File log2;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PFileLog.initialize(app);
		File dir = new File(app.getExternalFilesDir(null).getCanonicalPath(), "MCore_Log");
		log1 = new File(dir, "mcore_log1.txt");
		log2 = new File(dir, "mcore_log2.txt");
	}

	@After
	public void tearDown() {
		FileLogger.proc = null;
		FileLogger.reader = null;
	}

	/**
	 * setLength grows the file without writing content, and the timestamp decides which full file
	 * is the older.
	 */
	private static void fill(File f, long modified) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.setLength(FULL);
		raf.close();
		f.setLastModified(modified);
	}

	private static String text(File f) throws Exception {
		return FileIoUtil.readFile(f.getPath(), "UTF-8");
	}

	@Test
	public void fileLogRotatesBetweenTwoFiles() throws Exception {
		PFileLog.write("first %d", 1);
		// The empty message adds nothing, so log1 holds exactly one line.
		PFileLog.write("");
		// Each entry is a "yyyy-MM-dd HH:mm:ss" stamp, a space, the formatted message, then CRLF.
		assertTrue(text(log1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d first 1\r\n"));

		fill(log1, 1000000000000L);		// 1 이 차면 2 에 쓴다
		PFileLog.write("second");
		// log1 is full, so "second" goes to log2.
		assertTrue(text(log2).endsWith(" second\r\n"));

		fill(log2, 1000000010000L);		// 둘 다 차면 오래된 1 을 지우고 다시 쓴다
		PFileLog.write("third");
		assertTrue(text(log1).endsWith(" third\r\n"));
		// Only the older file was cleared; log2 keeps its padded length.
		assertEquals(FULL, log2.length());

		fill(log1, 1000000020000L);		// 1 이 더 최근이면 2 를 지운다
		PFileLog.write("fourth");
		assertTrue(text(log2).endsWith(" fourth\r\n"));
		// log2 was emptied before "fourth" was written, so it holds only that short line.
		assertTrue(log2.length() < 100);
	}

	@Test
	public void withoutExternalStorageTheLogGoesToTheFilesFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This ContextWrapper returns null for external storage, which sends the log to
		// getFilesDir instead.
		PFileLog.initialize(new ContextWrapper(app) {
			public File getExternalFilesDir(String type) {
				return null;	// 외부 저장소를 쓸 수 없을 때
			}
		});
		PFileLog.write("internal");
		// Reinitialising with the real app puts later writes back on external storage.
		PFileLog.initialize(app);
		assertTrue(text(new File(app.getFilesDir().getCanonicalPath(), "MCore_Log/mcore_log1.txt")).endsWith(" internal\r\n"));
	}

	@Test
	public void logcatLinesOfThisProcessAreWritten() throws Exception {
		String pid = String.valueOf(android.os.Process.myPid());
		// The fake logcat holds two lines tagged with this process id, one of them a dalvikvm GC
		// line, and one line with another id.
		final String logcat = "I/a( " + pid + "): hello\nD/dalvikvm( " + pid + "): GC_CONCURRENT freed\nI/b( #): other\n";
		// With the static proc set, getAdbLogCat reads this fake stream instead of starting a
		// process.
		FileLogger.proc = new Process() {
			public InputStream getInputStream() {
				return new ByteArrayInputStream(logcat.getBytes());
			}

			public OutputStream getOutputStream() {
				return null;
			}

			public InputStream getErrorStream() {
				return null;
			}

			public int waitFor() {
				return 0;
			}

			public int exitValue() {
				return 0;
			}

			public void destroy() {
			}
		};
		FileLogger.getAdbLogCat();

		String log = text(log1);
		// Lines from this pid are written with the "Morpheus Log:  \t" prefix; GC lines and other
		// processes' lines are dropped.
		assertTrue(log.contains("Morpheus Log:  \t I/a( " + pid + "): hello"));
		assertFalse(log.contains("GC_CONCURRENT"));
		assertFalse(log.contains("other"));
	}
}
