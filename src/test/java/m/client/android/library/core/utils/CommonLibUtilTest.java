/*
 * Tests two CommonLibUtil helpers. getOrientation matches names without regard to case and falls
 * back to DEFAULT for null or an unknown name. getNameWithNumber builds a path under
 * CommonLibHandler's g_strRecForNative plus the given folder and appends _1, _2 and so on while
 * the name is taken, unless the flag is "Y". The test points that shared singleton field at a
 * cache folder, and tearDown restores the value saved when the test object was built.
 */
package m.client.android.library.core.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;

@RunWith(LibTestRunner.class)
public class CommonLibUtilTest {
	private final CommonLibHandler handler = CommonLibHandler.getInstance();
	/**
	 * Saved when the test object is constructed, before any test changes the singleton field, so
	 * tearDown can put it back.
	 */
	private final String recDir = handler.g_strRecForNative;

	@After
	public void tearDown() {
		handler.g_strRecForNative = recDir;
	}

	@Test
	public void orientationNamesMapToTheirValues() {
		assertEquals(LibDefinitions.orientation.PORT, CommonLibUtil.getOrientation("portrait"));
		// "PORT" and "portrait" both map to PORT, and "Land" and "LANDSCAPE" to LAND.
		assertEquals(LibDefinitions.orientation.PORT, CommonLibUtil.getOrientation("PORT"));
		assertEquals(LibDefinitions.orientation.LAND, CommonLibUtil.getOrientation("Land"));
		assertEquals(LibDefinitions.orientation.LAND, CommonLibUtil.getOrientation("LANDSCAPE"));
		assertEquals(LibDefinitions.orientation.ALL, CommonLibUtil.getOrientation("all"));
		assertEquals(LibDefinitions.orientation.LAND_REVERSE, CommonLibUtil.getOrientation("LAND_REVERSE"));
		assertEquals(LibDefinitions.orientation.PORT_REVERSE, CommonLibUtil.getOrientation("PORT_REVERSE"));
		assertEquals(LibDefinitions.orientation.DEFAULT, CommonLibUtil.getOrientation(null));
		// An unknown name gives DEFAULT, the same as null.
		assertEquals(LibDefinitions.orientation.DEFAULT, CommonLibUtil.getOrientation("SIDEWAYS"));
	}

	@Test
	public void existingNamesGetANumberUnlessOverwritten() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice/memo");
		dir.mkdirs();
		// The parent of voice/memo becomes the base, so "memo" in the calls resolves back to dir.
		handler.g_strRecForNative = dir.getParent() + "/";
		String path = dir.getPath() + "/";

		// Nothing exists yet, so the name is returned unchanged.
		assertEquals(path + "a.m4a", CommonLibUtil.getNameWithNumber("memo", "VOICE", "a.m4a", "N"));
		new File(dir, "a.m4a").createNewFile();
		new File(dir, "a_1.m4a").createNewFile();
		new File(dir, "b").createNewFile();
		// a.m4a and a_1.m4a are both taken, so the first free number is 2, inserted before the
		// extension.
		assertEquals(path + "a_2.m4a", CommonLibUtil.getNameWithNumber("memo", "VOICE", "a.m4a", "N"));
		assertEquals(path + "a.m4a", CommonLibUtil.getNameWithNumber("memo", "VOICE", "a.m4a", "Y"));
		// A name without an extension gets the suffix at its end, and a null flag numbers as "N"
		// does.
		assertEquals(path + "b_1", CommonLibUtil.getNameWithNumber("memo", "VOICE", "b", null));
	}
}
