/*
 * Tests SocketPacketManager's conversion both ways: a JSON template of type, value and length
 * becomes a fixed-layout byte packet, and a received packet becomes JSON through a vo template.
 * The first test checks truncation, padding and big-endian numbers. The second builds packets with
 * DataHandler and checks repeat blocks, whose row count is read from a count field or, when there
 * is none, worked out from the remaining length, including two blocks in one packet and a block
 * whose count is 0.
 */
package m.client.android.library.core.networks.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.DataHandler;

@RunWith(LibTestRunner.class)
public class SocketPacketTemplateTest {
	private final SocketPacketManager manager = SocketPacketManager.getInstance();

	@Test
	public void jsonTemplateBecomesAFixedLayoutPacket() throws Exception {
		DataHandler packet = manager.convertRequestJsonToPacket(
				"{\"data\":{\"length\":14,\"dataArray\":[[0,\"ABCDE\",3],[0,\"X\",2],[1,258],[2,-1],[3,\"Z\"],[9,\"?\"]]}}", "UTF-8", (byte) '0');

		// The packet comes back readable from its start: all 14 bytes remain.
		assertEquals(14, packet.remainLength());
		// "ABCDE" is cut to 3 bytes and "X" is padded to 2 with '0'; 258 becomes int 0,0,1,2 and
		// -1 a short of two 0xFF bytes; "Z" takes one byte and the two bytes up to 14 hold '0',
		// with no '?' anywhere.
		assertArrayEquals(new byte[] { 'A', 'B', 'C', 'X', '0', 0, 0, 1, 2, -1, -1, 'Z', '0', '0' }, packet.array());
	}

	@Test
	public void packetBecomesJsonWithRepeatBlocks() throws Exception {
		// 5 + 2 + two rows of (3 + 2) + 3 = 20 bytes.
		DataHandler counted = new DataHandler(20);
		counted.putString("TOP", 5, "UTF-8");
		counted.putString("2", 2, "UTF-8");
		counted.putString("A1", 3, "UTF-8");
		counted.putShort((short) 5);
		counted.putString("B2", 3, "UTF-8");
		counted.putShort((short) 6);
		counted.putString("ok", 3, "UTF-8");
		// [4,0,2] reads the row count from the two-byte text "2"; rows repeat code (3 bytes) and
		// qty (a short) until the [6] that ends the block, and [7] takes the rest as tail.
		String vo = "{\"data\":{\"vo\":[[0,\"title\",5],[4,0,2],[5,\"rows\",10],[0,\"code\",3],[2,\"qty\",0],[6,\"\",0],[7,\"tail\",0]]}}";
		assertEquals(new JSONObject("{\"title\":\"TOP\",\"rows\":[{\"code\":\"A1\",\"qty\":5},{\"code\":\"B2\",\"qty\":6}],\"tail\":\"ok\"}").toString(),
				manager.convertReceivedPacketToJson(counted, vo, "UTF-8"));

		// 반복 횟수가 없으면 (길이 - 고정 길이) / 한 항목 길이
		DataHandler sized = new DataHandler(new byte[] { 'T', 'a', 1, 'b', 2, 'c', 3 });
		// With no count field: 7 bytes minus the 1-byte title leaves 6, and each row is a 1-byte c
		// plus a 1-byte n, so there are 6 / 2 = 3 rows.
		vo = "{\"data\":{\"vo\":[[0,\"title\",1],[5,\"rows\",1],[0,\"c\",1],[3,\"n\",0],[6,\"\",0]]}}";
		assertEquals("{\"title\":\"T\",\"rows\":[{\"c\":\"a\",\"n\":1},{\"c\":\"b\",\"n\":2},{\"c\":\"c\",\"n\":3}]}",
				manager.convertReceivedPacketToJson(sized, vo, "UTF-8"));

		// 두 번째 반복 블록도 처음부터 센다
		DataHandler book = new DataHandler(49);
		book.putString("OB01", 4, "UTF-8");
		book.putInt(2);
		book.putString("71500", 5, "UTF-8");
		book.putShort((short) 10);
		book.putString("71600", 5, "UTF-8");
		book.putShort((short) 20);
		book.putInt(3);
		book.putString("71400", 5, "UTF-8");
		book.putShort((short) 30);
		book.putString("71300", 5, "UTF-8");
		book.putShort((short) 40);
		book.putString("71200", 5, "UTF-8");
		book.putShort((short) 50);
		book.putString("#E", 2, "UTF-8");
		vo = "{\"data\":{\"vo\":[[0,\"tr\",4],[4,1,0],[5,\"asks\",0],[0,\"px\",5],[2,\"qty\",0],[6,\"\",0],"
				+ "[4,1,0],[5,\"bids\",0],[0,\"px\",5],[2,\"qty\",0],[6,\"\",0],[0,\"tail\",2]]}}";
		assertEquals(new JSONObject("{\"tr\":\"OB01\",\"asks\":[{\"px\":\"71500\",\"qty\":10},{\"px\":\"71600\",\"qty\":20}],"
				+ "\"bids\":[{\"px\":\"71400\",\"qty\":30},{\"px\":\"71300\",\"qty\":40},{\"px\":\"71200\",\"qty\":50}],\"tail\":\"#E\"}").toString(),
				manager.convertReceivedPacketToJson(book, vo, "UTF-8"));

		// 반복 횟수가 0인 블록은 읽지 않는다
		DataHandler noAsks = new DataHandler(21);
		noAsks.putString("OB01", 4, "UTF-8");
		noAsks.putInt(0);
		noAsks.putInt(1);
		noAsks.putString("71400", 5, "UTF-8");
		noAsks.putShort((short) 30);
		noAsks.putString("#E", 2, "UTF-8");
		assertEquals(new JSONObject("{\"tr\":\"OB01\",\"asks\":[],\"bids\":[{\"px\":\"71400\",\"qty\":30}],\"tail\":\"#E\"}").toString(),
				manager.convertReceivedPacketToJson(noAsks, vo, "UTF-8"));
	}
}
