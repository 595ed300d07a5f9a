/*
 * Round-trips fixed-width fields through DataHandler: strings are cut or padded to their width
 * with the chosen padding byte, and a reader over the same array gets each field back in order.
 */
package m.client.android.library.core.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import m.client.android.library.core.LibTestRunner;

@RunWith(LibTestRunner.class)
public class DataHandlerTest {

	@Test
	public void fixedWidthStringsArePaddedOrCut() throws Exception {
		DataHandler out = new DataHandler(16);
		out.setPadding((byte) '_');
		out.putString("abcdef", 3, "UTF-8");
		// "한" is 3 bytes in UTF-8, so two padding bytes fill its 5-byte field.
		out.putString("한", 5, "UTF-8");
		out.putShort((short) -2);
		out.putInt(0x01020304);
		// 3 + 5 + 2 + 4 bytes = 14, leaving 2 of 16.
		assertEquals(2, out.remainLength());
		assertEquals("abc한__", new String(out.array(), 0, 8, "UTF-8"));

		DataHandler in = new DataHandler(out.array());
		assertEquals("abc", in.getString(3, "UTF-8"));
		assertEquals("한__", in.getString(5, "UTF-8"));
		assertEquals(-2, in.getShort());
		assertEquals(0x01020304, in.getInt());
		// The unwritten tail reads as "__", which shows that the padding byte also fills unused
		// space.
		assertEquals("__", in.getStringAfterAll("UTF-8"));
		in.rewind();
		assertEquals('a', in.getByte());
		assertEquals(16, in.length());
	}
}
