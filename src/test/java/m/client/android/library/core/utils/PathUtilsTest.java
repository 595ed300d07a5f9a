/*
 * Tests PathUtils' rewriting of page names and URLs against the asset www folder. Results depend
 * on the CommonLibHandler flags g_bIsMultiPath and g_bPowerSaveMode, and on the
 * KEY_USE_LOCAL_SERVER config value. setUp gives the handler the application, and tearDown resets
 * both flags.
 */
package m.client.android.library.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.lws.webserver.WebServer;

@RunWith(LibTestRunner.class)
public class PathUtilsTest {
	private static final String WWW = "file:///android_asset/res/www/";
	private final CommonLibHandler handler = CommonLibHandler.getInstance();

	@Before
	public void setUp() {
		handler.setApplicationContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		handler.g_bIsMultiPath = false;
		handler.g_bPowerSaveMode = false;
	}

	@Test
	public void pageNamesAreMadeFullRegularAndSimple() {
		// Names resolve as follows: a relative name resolves against the base, and a leading "/"
		// against the www root. An absolute https URL passes unchanged, and "image.png" yields "".
		assertEquals(WWW + "sub/page.html", PathUtils.getFullPath(WWW, "sub/page.html"));
		assertEquals(WWW + "top.html", PathUtils.getFullPath(WWW + "sub/", "/top.html"));
		assertEquals("https://h/a.html", PathUtils.getFullPath(WWW, "https://h/a.html"));
		assertEquals("", PathUtils.getFullPath(WWW, "image.png"));

		// ".." and "." segments are collapsed. With multi-path off only the file name is left;
		// with it on, the path below www is kept with a leading slash. null gives "".
		assertEquals("b.html", PathUtils.getRegularPageName(WWW + "a/../b.html"));
		handler.g_bIsMultiPath = true;
		assertEquals("/sub/b.html", PathUtils.getRegularPageName(WWW + "sub/./b.html"));
		assertEquals("", PathUtils.getRegularPageName(null));

		// A page under www is cut to its file name, while "img/a.png" is returned as given.
		assertEquals("page.html", PathUtils.getSimeplePageName("www/sub/page.html"));
		assertEquals("img/a.png", PathUtils.getSimeplePageName("img/a.png"));
	}

	@Test
	public void localPagesGoThroughTheLocalServerUnlessTurnedOff() {
		// Asset pages become the local server domain plus the path under the asset root, and
		// remote URLs pass unchanged.
		assertEquals(WebServer.getLocalServerDomain() + "/res/www/a.html", PathUtils.getLocalWebServerPath(WWW + "a.html"));
		assertEquals("http://h/a.html", PathUtils.getLocalWebServerPath("http://h/a.html"));
		assertEquals("res/www/a.html", PathUtils.removeLocalScheme("/android_asset/res/www/a.html"));

		handler.g_bPowerSaveMode = true;
		assertEquals(WWW + "x.html", PathUtils.getLocalWebServerPath("file:///res/x.html"));

		handler.g_bPowerSaveMode = false;
		// With KEY_USE_LOCAL_SERVER set to FALSE, asset URLs are also left as they are.
		CommonLibUtil.setConfigInfomation("KEY_USE_LOCAL_SERVER", "FALSE", handler.getApplicationContext());
		assertEquals(WWW + "a.html", PathUtils.getLocalWebServerPath(WWW + "a.html"));
	}
}
