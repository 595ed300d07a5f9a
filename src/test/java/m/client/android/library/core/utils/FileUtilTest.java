/*
 * Tests FileUtil and FileIoUtil on files under the library root and on the test app's assets.
 * setUp gives the application to the CommonLibHandler singleton and reads its g_strRootDir.
 * FileUtil's relative folders resolve against that root, and the test prefixes it to the absolute
 * paths FileIoUtil takes. The first test runs one sequence where each step depends on the files
 * left by earlier ones. The second reads asset text and key=value config files, and builds a
 * content Uri.
 */
package m.client.android.library.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;

@RunWith(LibTestRunner.class)
public class FileUtilTest {
	private Application app;
	private String root;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		CommonLibHandler.getInstance().setApplicationContext(app);
		root = CommonLibHandler.getInstance().g_strRootDir;
	}

	@Test
	public void filesAreWrittenCopiedReadAndRemoved() throws Exception {
		// FileUtil.writeFile takes a folder relative to the root plus a file name, and creates
		// missing folders, including nested and dotted ones.
		assertTrue(FileUtil.writeFile("doc/", "a.txt", "ab"));
		assertTrue(FileUtil.writeFile("doc/sub/", "b.txt", "sub"));
		assertTrue(FileUtil.writeFile("doc/v1.0/", "README", "r"));	// 점 있는 폴더, 확장자 없는 파일
		// FileIoUtil.writeFile appends: the read-back is "ab" from the first write followed by
		// "cd".
		assertTrue(FileIoUtil.writeFile(root + "doc/a.txt", "cd"));
		assertEquals("abcd", new String(FileUtil.readFile(root + "doc/a.txt")));

		// copyFiles copies the tree recursively, subfolders included; "YES" is the overwrite
		// switch also used below.
		assertTrue(FileIoUtil.copyFiles(root + "doc", root + "copy", "YES"));
		assertEquals("sub", FileIoUtil.readFile(root + "copy/sub/b.txt", "UTF-8"));
		assertEquals("r", FileIoUtil.readFile(root + "copy/v1.0/README", "UTF-8"));
		// "NO" refuses to overwrite the copy/a.txt that already exists, so it returns false; "YES"
		// then succeeds.
		assertFalse(FileIoUtil.copyFile(root + "doc/a.txt", root + "copy/a.txt", "NO"));
		assertTrue(FileIoUtil.copyFile(root + "doc/a.txt", root + "copy/a.txt", "YES"));

		// A second removeFile returns false because the file is gone, and readFile then gives null
		// rather than throwing.
		assertTrue(FileUtil.removeFile("doc/a.txt"));
		assertFalse(FileUtil.removeFile("doc/a.txt"));
		assertNull(FileUtil.readFile(root + "doc/a.txt"));
		FileIoUtil.removeDir(root + "copy");
		assertFalse(new File(root + "copy").exists());

		// Offset 1 and length 2 select the bytes -1 and 127, giving "ff" then "7f"; the leading 0
		// is skipped.
		assertEquals("ff7f", FileIoUtil.toHexString(new byte[] { 0, -1, 127 }, 1, 2));
		assertArrayEquals(new byte[] { 0, -1, 127 }, FileIoUtil.toBytesFromHexString("00ff7f"));
		try {
			// An odd-length hex string cannot split into byte pairs, so the call must throw
			// IllegalArgumentException.
			FileIoUtil.toBytesFromHexString("abc");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void assetsAreRead() throws Exception {
		// Asset paths are relative to the assets root. readFileFromAssets returns "" rather than
		// null for a missing asset.
		assertEquals("<p>sub</p>\n", new String(FileUtil.readFileFromAsset(app, "res/www/sub/page.html")));
		assertEquals("# settingsname = demomode=a=b=c", FileUtil.readFileFromAssets("res/app.conf", app));
		assertEquals("", FileUtil.readFileFromAssets("res/none.txt", app));
		assertTrue(FileUtil.isExistAssetsFile(app, "res/app.conf"));
		assertFalse(FileUtil.isExistAssetsFile(app, "res/none.txt"));

		// key=value 줄, '#' 주석, "a=b=c=d" 는 a=b, c=d
		Parameters conf = FileUtil.readFileByLineFromAsset(app, "res/app.conf");
		// The comment line is dropped, leaving three entries.
		assertEquals(3, conf.size());
		assertEquals("demo", conf.getParam("name"));
		assertEquals("a", conf.getParam("mode"));
		assertEquals("c", conf.getParam("b"));
		conf = FileUtil.readFileByLineFromAsset(app, "res/blank.conf");	// "key", "name=" : 값 없는 키
		assertEquals("", conf.getParam("key"));
		assertEquals("", conf.getParam("name"));

		// getUri builds a content Uri under the "<package>.provider" authority. The file keeps its
		// name but is placed under files/media/photo/media/, whatever folder it came from.
		Uri uri = FileUtil.getUri(app, "/elsewhere/photo.jpg");
		assertEquals("content", uri.getScheme());
		assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
		assertEquals(new File(app.getFilesDir(), "media/photo/media/photo.jpg").getAbsolutePath(), uri.getPath());
	}
}
