/*
 * Covers Parameters parsed from a query string: trimmed keys, encoded values, independent clones,
 * JSON listing, and reset versus clear.
 */
package m.client.android.library.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import m.client.android.library.core.LibTestRunner;

@RunWith(LibTestRunner.class)
public class ParametersTest {

	@Test
	public void queryStringIsStoredListedAndCloned() throws Exception {
		// Only the first "=" splits, so b is "x=y"; the bare "c" stops parsing, so d is never
		// stored.
		Parameters params = new Parameters("a=1&b=x=y&c&d=4");
		assertEquals("1", params.getParam(" a "));
		assertEquals("x=y", params.getParam("b"));
		assertNull(params.getParam("d"));	// "c" 에서 멈춘다

		params.putParam(" name ", "한 글&=", "UTF-8");
		assertEquals("한 글&=", params.getParam("name", "UTF-8"));
		// A value stored encoded survives the trip through getParamString and back.
		assertEquals(params.getParam("name"), new Parameters(params.getParamString()).getParam("name"));

		Parameters copy = (Parameters) params.clone();
		copy.putParam("a", "2");
		assertEquals("1", params.getParam("a"));

		JSONObject list = new JSONObject(params.listAllParameters());
		assertEquals("SUCCESS", list.getString("status"));
		// The three keys are a, b and name.
		assertEquals(3, list.getJSONArray("keys").length());
		assertEquals("x=y", list.getJSONObject("values").getString("b"));
		assertEquals("x=y", params.toJSON().getString("b"));

		params.resetAllParameters();
		// Reset blanks the values but keeps the keys; clear removes the keys.
		assertEquals("", params.getParam("b"));
		params.putParam("n", Integer.valueOf(1));
		// A non-string value makes the listing report FAIL.
		assertEquals("FAIL", new JSONObject(params.listAllParameters()).getString("status"));
		params.clearParameters();
		assertTrue(params.isEmpty());
		assertFalse(params.containsKey("a"));
	}
}
