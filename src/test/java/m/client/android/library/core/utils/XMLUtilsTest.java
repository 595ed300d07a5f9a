/*
 * Tests XMLUtils' key lookup in nested JSON and its indented dump to the log, which is read back
 * from ShadowLog.
 */
package m.client.android.library.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import m.client.android.library.core.LibTestRunner;

@RunWith(LibTestRunner.class)
public class XMLUtilsTest {

	@After
	public void tearDown() {
		Logger._DEBUG = false;
	}

	@Test
	public void valuesAreFoundInNestedJson() throws Exception {
		JSONObject json = new JSONObject("{\"app\":{\"net\":{\"Timeout\":30,\"list\":[1]}},\"name\":\"m\"}");
		// find searches nested objects ignoring key case. Values come back as strings, as with 30
		// and [1]; objects come back as themselves, and a missing key gives null.
		assertEquals("30", XMLUtils.find(json, "timeout"));
		assertEquals("[1]", XMLUtils.find(json, "LIST"));
		assertEquals(json.getJSONObject("app").getJSONObject("net"), XMLUtils.find(json, "net"));
		assertNull(XMLUtils.find(json, "none"));
		// get reads a key at the top level and returns null when it is absent.
		assertEquals("m", XMLUtils.get(json, "name"));
		assertNull(XMLUtils.get(json, "none"));

		// as in a fresh app: print asks ISDEBUG(), which reads the app's BuildConfig
		Logger.setContext(RuntimeEnvironment.getApplication());
		Logger.isChecked = false;
		ShadowLog.clear();
		XMLUtils.show(json, 0);
		// Each logged line is cut to its body and joined with '|'. Each nested object is framed by
		// [Start] and [End] lines, indented four spaces per depth.
		StringBuilder out = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			out.append(item.msg.substring(item.msg.indexOf("] ") + 2)).append('|');
		}
		assertEquals("[Start] : app|    [Start] : net|        Timeout : 30|        list : [1]|    [End] : net|[End] : app|name : m|",
				out.toString());
	}
}
