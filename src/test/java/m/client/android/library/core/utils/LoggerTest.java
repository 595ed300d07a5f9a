/*
 * Checks how PLog's static setLevel threshold and Logger's static flags gate what reaches logcat,
 * using ShadowLog as the sink. setUp saves isChecked and switches debug output on. tearDown
 * restores isChecked and resets the level, _DEBUG and HEX_LOG, so other tests see defaults.
 */
package m.client.android.library.core.utils;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import m.client.android.library.core.LibTestRunner;

@RunWith(LibTestRunner.class)
public class LoggerTest {
	private boolean checked;

	@Before
	public void setUp() {
		// The previous isChecked value is saved, so tearDown can put back whatever state the test
		// found.
		checked = Logger.isChecked;
		Logger.isChecked = true;
		Logger._DEBUG = true;
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		PLog.setLevel = PLog.VERBOSE;
		Logger._DEBUG = false;
		Logger.isChecked = checked;
		Logger.HEX_LOG = false;
	}

	/**
	 * Keeps only the text after the first "] " so message bodies can be compared. It then clears
	 * the log, so each call returns only lines logged since the last one.
	 */
	private static List<String> messages() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			int i = item.msg.indexOf("] ");
			out.add(i < 0 ? item.msg : item.msg.substring(i + 2));
		}
		ShadowLog.clear();
		return out;
	}

	@Test
	public void levelsGateOutput() {
		// At WARN, PLog.i and Logger.d are dropped, while PLog.e, Logger.w and print at ERROR
		// pass.
		PLog.setLevel = PLog.WARN;
		PLog.i("T", "p-info");
		PLog.e("T", "p-error");
		Logger.d("l-debug");
		Logger.w("l-warn");
		Logger.print(Logger.ERROR, "C", "m", "l-print");
		assertEquals("[p-error, l-warn, l-print]", messages().toString());

		// NONE silences every call, including the error level and printTrace(null).
		PLog.setLevel = PLog.NONE;
		PLog.e("T", "p-error");
		PLog.printTrace(null);
		Logger.e("l-error");
		Logger.print(Logger.ERROR, "C", "m", "l-print");
		assertEquals(0, messages().size());
	}

	@Test
	public void bytesAreDumpedInHex() {
		// With HEX_LOG off, printHex writes nothing at all.
		Logger.printHex(Logger.VERBOSE, "C", "m", "t", new byte[] { 'x', 'A', 'B', 1 }, 1, 3);
		assertEquals(0, messages().size());

		Logger.HEX_LOG = true;
		ByteBuffer buffer = ByteBuffer.wrap(new byte[] { 'x', 'A', 'B', 1 });
		// The position is moved to 2 to show that printHex reads from the given offset 1 for
		// length 3 rather than from the position, and leaves the position unchanged.
		buffer.position(2);
		Logger.printHex(Logger.VERBOSE, "C", "m", "t", buffer, 1, 3); // the 3 bytes from offset 1
		assertEquals(2, buffer.position());
		List<String> lines = messages();
		assertEquals("[t] 3bytes", lines.get(0));
		// The fourth line is a dump row: the offset "0000", the three bytes in hex, 42 spaces of
		// padding, then the text with 0x01 shown as '.'.
		assertEquals("0000 41:42:01:" + new String(new char[42]).replace('\0', ' ') + "AB.\n", lines.get(3));
	}
}
