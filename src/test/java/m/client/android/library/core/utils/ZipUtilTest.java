/*
 * Tests ZipUtil zipping a folder and a JSON list of paths, and unzipping from files and streams
 * with and without a password. It also checks that entries pointing outside the target are
 * skipped, and that an unwritable entry fails the unzip. A last test covers ".enc" twins and the
 * start-page flag. setUp builds a small src tree in the cache dir. tearDown deletes the tree and
 * resets the CommonLibHandler start-page fields.
 */
package m.client.android.library.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;

@RunWith(LibTestRunner.class)
public class ZipUtilTest {
	private Application app;
	private File root;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		root = new File(app.getCacheDir(), "zip");
		new File(root, "src/sub").mkdirs();
		FileIoUtil.writeFile(root + "/src/a.txt", "alpha");
		FileIoUtil.writeFile(root + "/src/sub/b.html", "<b>");
	}

	@After
	public void tearDown() {
		FileIoUtil.removeDir(root.getPath());
		CommonLibHandler.getInstance().g_strStartPageName = null;
		CommonLibHandler.getInstance().startPageUpdateFlag = false;
	}

	/**
	 * Builds an in-memory zip from alternating name and content pairs, so tests can use crafted
	 * entry names such as "../evil.txt".
	 */
	private static byte[] zipOf(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(out);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zos.write(namesAndTexts[i + 1].getBytes("UTF-8"));
		}
		zos.close();
		return out.toByteArray();
	}

	@Test
	public void folderIsZippedAndUnzippedBack() throws Exception {
		String zip = root + "/out.zip";
		FileIoUtil.writeFile(root + "/src/menu (1).txt", "menu"); // a name that is no regex of itself
		FileIoUtil.writeFile(root + "/src/sub/sub", "s"); // a name that is also its folder's
		ZipUtil.zip(root + "/src", zip, app);
		assertTrue(ZipUtil.unZip(new File(zip), new File(root, "out")));

		// 항목 이름은 파일 이름만 (폴더 구조는 남지 않는다)
		assertEquals("alpha", FileIoUtil.readFile(root + "/out/a.txt", "UTF-8"));
		assertEquals("<b>", FileIoUtil.readFile(root + "/out/b.html", "UTF-8"));
		assertEquals("menu", FileIoUtil.readFile(root + "/out/menu (1).txt", "UTF-8"));
		assertEquals("s", FileIoUtil.readFile(root + "/out/sub", "UTF-8"));
		// A target not ending in .zip makes zip throw, with the mp_check_zip_file_extension
		// resource string as the message.
		try {
			ZipUtil.zip(root + "/src", root + "/out.jar", app);
			fail();
		} catch (Exception e) {
			assertEquals(CommonLibUtil.getResourceString(app, "mp_check_zip_file_extension"), e.getMessage());
		}
	}

	@Test
	public void passwordZipRoundTrip() throws Exception {
		JSONArray list = new JSONArray("[{\"path\":\"src/a.txt\"},{\"path\":\"src/sub\"}]");
		// Listed paths are relative to the base folder given third. The folder entry keeps its
		// sub/ level in the archive, unlike the folder zip above.
		ZipUtil.zip(list, "p.zip", root + "/", 8, "secret", app);

		// A wrong password makes unZip return false; the right one extracts both files.
		assertFalse(ZipUtil.unZip(root + "/p.zip", root + "/bad", "wrong"));
		assertTrue(ZipUtil.unZip(root + "/p.zip", root + "/good", "secret"));
		assertEquals("alpha", FileIoUtil.readFile(root + "/good/a.txt", "UTF-8"));
		assertEquals("<b>", FileIoUtil.readFile(root + "/good/sub/b.html", "UTF-8"));
	}

	@Test
	public void entriesOutsideTheTargetAreSkipped() throws Exception {
		byte[] zip = zipOf("../evil.txt", "x", "ok.txt", "y");
		File target = new File(root, "t");
		// The "../" entry is skipped, yet ok.txt is extracted and the unzip still reports success.
		assertTrue(ZipUtil.unZip(new ByteArrayInputStream(zip), target));
		FileOutputStream fos = new FileOutputStream(root + "/slip.zip");
		fos.write(zip);
		fos.close();
		// The same archive unzipped from a file, without a password, passes null and skips the
		// "../" entry the same way.
		assertTrue(ZipUtil.unZip(root + "/slip.zip", root + "/t2", null));

		assertFalse(new File(root, "evil.txt").exists());
		assertTrue(new File(target, "ok.txt").exists());
		assertTrue(new File(root, "t2/ok.txt").exists());
	}

	@Test
	public void anEntryThatCannotBeWrittenFailsTheUnzip() throws Exception {
		File target = new File(root, "t");
		new File(target, "a.txt").mkdirs();	// 같은 이름의 폴더가 있어 파일을 쓸 수 없다
		// The write failure makes unZip return false instead of succeeding partially.
		assertFalse(ZipUtil.unZip(new ByteArrayInputStream(zipOf("a.txt", "x")), target));
	}

	@Test
	public void encTwinIsRemovedAndStartPageFlagged() throws Exception {
		File target = new File(root, "www");
		target.mkdirs();
		FileIoUtil.writeFile(target + "/main.html.enc", "old");
		FileIoUtil.writeFile(target + "/reference.js", "old");
		// With the start page named, extracting main.html should set startPageUpdateFlag.
		CommonLibHandler.getInstance().g_strStartPageName = "main.html";

		// Writing a file removes its twin with or without ".enc". The new main.html removes
		// main.html.enc, and reference.js.enc removes reference.js.
		assertTrue(ZipUtil.unZip(new ByteArrayInputStream(zipOf("main.html", "new", "reference.js.enc", "new")), target));

		assertFalse(new File(target, "main.html.enc").exists());
		assertFalse(new File(target, "reference.js").exists());
		assertEquals("new", FileIoUtil.readFile(target + "/main.html", "UTF-8"));
		// An extracted entry matched g_strStartPageName, so the flag is set; tearDown clears it
		// again.
		assertTrue(CommonLibHandler.getInstance().startPageUpdateFlag);
	}
}
