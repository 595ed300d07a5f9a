/*
 * Copies the app's bundled res asset tree onto disk through the asynchronous and synchronous copy
 * managers and through FileUtil. The tests check file contents, progress reports, and the location
 * each copy records under CF_DEFAULT_DOCUMENT_LOCATION. The copy walks AssetManager listings, so
 * the class installs a shadow that lists only direct children, as a device does. Failures are
 * checked by error type: an empty source, a size requirement that cannot be met, and external
 * storage that is not mounted.
 */
package m.client.android.library.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowEnvironment;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;

@RunWith(LibTestRunner.class)
@Config(shadows = ResourceCopyManagerTest.ChildListAssetManager.class)
public class ResourceCopyManagerTest {
	/** Robolectric lists every file below a folder ("www/sub/page.html"); Android lists only its children ("www"). */
	@Implements(AssetManager.class)
	public static class ChildListAssetManager extends ShadowArscAssetManager14 {
		@Implementation
		protected static String[] nativeList(long ptr, String path) throws IOException {
			LinkedHashSet<String> names = new LinkedHashSet<String>();
			// Each name is cut at its first slash, and the set drops repeats while keeping order.
			// For example, "www/sub/page.html" and "www/index.html" both become one "www".
			for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
				names.add(name.split("/")[0]);
			}
			return names.toArray(new String[0]);
		}
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		CommonLibHandler.getInstance().setApplicationContext(app);
	}

	private static String read(File f) {
		return new String(FileUtil.readFile(f.getPath()));
	}

	@Test
	public void assetTreeIsCopiedIntoTheFilesRootWithProgress() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final int[] seen = new int[3];	// total, bytes read, last percent
		final String[] fail = new String[1];
		// The copy runs on its own thread after start(), and the latch lets the test wait up to
		// five seconds for either callback.
		new AsyncResourceCopyManager(app, "res/", "/res", 0, new AsyncResourceCopyManager.ResourceCopyCallBack() {
			public void onSuccess() {
				done.countDown();
			}

			public void onFail(String errType, Exception e) {
				fail[0] = errType;
				done.countDown();
			}

			public void onProgress(String s, int total, int recv, int remain, int percent) {
				seen[0] = total;
				// recv is summed here, so a sum equal to total at the end shows every byte was
				// reported exactly once.
				seen[1] += recv;
				seen[2] = percent;
			}
		}).start();
		assertTrue(done.await(5, TimeUnit.SECONDS));

		assertEquals(null, fail[0]);
		File root = app.getFilesDir();
		assertEquals("<p>sub</p>\n", read(new File(root, "res/www/sub/page.html")));
		assertTrue(read(new File(root, "res/app.conf")).startsWith("# settings"));
		assertTrue(seen[0] > 0);
		assertEquals(seen[0], seen[1]);
		assertEquals(100, seen[2]);
		// The asynchronous copy into the files folder records INT, and the synchronous copy to
		// external storage below records EXT.
		assertEquals("INT", CommonLibUtil.getVariableFromStorage("CF_DEFAULT_DOCUMENT_LOCATION", app));
	}

	@Test
	public void syncAndFileUtilCopiesAndFailures() throws Exception {
		// The synchronous manager copies to external storage, so that storage must be reported as
		// mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final String[] result = new String[2];
		SyncResourceCopyManager.ResourceCopyCallBack cb = new SyncResourceCopyManager.ResourceCopyCallBack() {
			public void onSuccess() {
				result[0] = "OK";
			}

			public void onFail(String errType, Exception e) {
				result[0] = errType;
			}

			public void onProgress(String s, int total, int recv, int remain, int percent) {
				result[1] = s + percent;
			}
		};
		// The same call with Long.MAX_VALUE fails with INSUFFICIENT_MEMORY, so 100 is small enough
		// to pass that check.
		new SyncResourceCopyManager(app, 100, cb).startCopyResourceFile();

		assertEquals("OK", result[0]);
		assertEquals(CommonLibUtil.getResourceString(app, "mp_resource_copy_is_completed") + 100, result[1]);
		// The target is the app's own folder under external storage.
		File ext = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files");
		assertEquals("<p>sub</p>\n", read(new File(ext, "res/www/sub/page.html")));
		assertEquals("EXT", CommonLibUtil.getVariableFromStorage("CF_DEFAULT_DOCUMENT_LOCATION", app));

		File dir = new File(app.getCacheDir(), "copy");
		dir.mkdirs();
		FileUtil.Init(app.getAssets(), dir.getPath() + "/");
		// FileUtil copies the named asset folder under the folder given to Init, as the check
		// below shows.
		FileUtil.copyResource("res");
		assertEquals("<p>sub</p>\n", read(new File(dir, "res/www/sub/page.html")));

		// 실패: 빈 원본 (start() 후에도 onFail 한 번, 복사 없음), 큰 리소스, 외부 저장소 없음
		final int[] calls = new int[2];	// onFail, onSuccess
		AsyncResourceCopyManager empty = new AsyncResourceCopyManager(app, " ", "/res", 0, new AsyncResourceCopyManager.ResourceCopyCallBack() {
			public void onSuccess() {
				calls[1]++;
			}

			public void onFail(String errType, Exception e) {
				calls[0]++;
				result[0] = errType;
			}
		});
		empty.start();
		// join makes sure the thread has ended, so the callback counts are final.
		empty.join();
		assertEquals("FAIL", result[0]);
		assertEquals("[1, 0]", Arrays.toString(calls));
		// No res folder exists under files, so the failed copy wrote nothing.
		assertFalse(new File(app.getFilesDir(), "res").exists());
		new SyncResourceCopyManager(app, Long.MAX_VALUE, cb).startCopyResourceFile();
		assertEquals("INSUFFICIENT_MEMORY", result[0]);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the copy fails with EXT_MEM_NOT_AVAIL.
		new SyncResourceCopyManager(app, 100, cb).startCopyResourceFile();
		assertEquals("EXT_MEM_NOT_AVAIL", result[0]);
	}
}
