/*
 * Checks the singleton activity history as real MainActivity screens go through Robolectric
 * lifecycles. Screens are created through open, which puts the page into the launch intent. The
 * assertions then query the shared history by class id, page name, index and stack order. The
 * history is process-wide state that other manager tests fill through the same open helper, so
 * each test here clears it afterwards.
 */
package m.client.android.library.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.view.MainActivity;

@RunWith(LibTestRunner.class)
public class ActivityHistoryManagerTest {
	private final ActivityHistoryManager history = ActivityHistoryManager.getInstance();

	/**
	 * Builds a MainActivity whose launch intent carries a Parameters bundle under "PARAMS", with
	 * the page in TARGET_URL. setup() drives the screen through create, start and resume, and by
	 * the time it returns the screen is in the history, as the tests assert. It is public and
	 * static so that other test classes can import it.
	 */
	public static ActivityController<MainActivity> open(String targetUrl) {
		Parameters params = new Parameters();
		params.putParam("TARGET_URL", targetUrl);
		Intent intent = new Intent().putExtra("PARAMS", params);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	@After
	public void tearDown() {
		// Without this, the singleton would carry screens from one test into the next, and the
		// expected counts would drift.
		history.removeAllActivities();
	}

	@Test
	public void screensRegisterWhenCreatedAndLeaveWhenDestroyed() throws Exception {
		ActivityController<MainActivity> first = open("a.html");
		MainActivity second = open("www/b.html").get();

		assertEquals(2, history.getActivityHistoryCount());
		assertSame(second, history.getTopActivity());
		assertSame(first.get(), history.getCurrentActivity(first.get().getClassId()));
		// A lookup by "b.html" finds the screen opened as "www/b.html", while the stored name
		// keeps the folder, as the next check shows.
		assertSame(second, history.getCurrentActivity("b.html"));
		assertSame(first.get(), history.getCurrentActivityByIndex(-3));
		assertEquals("www/b.html", history.getCurrentAcitvityName(second));

		JSONArray stack = history.getStack2JSONArray();
		assertEquals(2, stack.length());
		assertEquals("www/b.html", stack.getJSONObject(1).getString("name"));

		// Once the first screen is destroyed it leaves the history, but getPrevPage still reports
		// its page.
		first.pause().stop().destroy();
		assertEquals(1, history.getActivityHistoryCount());
		assertEquals("a.html", history.getPrevPage());
	}

	@Test
	public void idsAboveTheIntegerCacheAreFound() {
		MainActivity act = open("a.html").get();
		// 1000 lies above the range Integer.valueOf caches, so each new Integer here is a separate
		// object with the same value. The lookups succeed only if ids are compared by value rather
		// than by reference.
		history.addActivity(new Integer(1000), "x.html", act);

		assertTrue(history.isExistActivity(new Integer(1000)));
		assertSame(act, history.getCurrentActivity(new Integer(1000)));
	}

	@Test
	public void clearTopRemovesTheScreensAboveTheTarget() {
		MainActivity a = open("a.html").get();
		MainActivity b = open("b.html").get();
		MainActivity c = open("c.html").get();

		// Clear-top on "a.html" finishes every screen above a, here b and c, and leaves a itself
		// running; an unknown page returns false.
		assertTrue(history.removeClearTopActivity("a.html"));
		assertEquals(1, history.getActivityHistoryCount());
		assertTrue(b.isFinishing());
		assertTrue(c.isFinishing());
		assertFalse(a.isFinishing());
		assertFalse(history.removeClearTopActivity("z.html"));
	}

	@Test
	public void pageInfoSearchesBelowTheTop() {
		MainActivity a = open("www/a.html").get();
		open("www/b.html");
		open("www/c.html");

		// A name lookup finds a screen below the top but returns null for the top screen's own
		// page.
		assertSame(a, history.getPageInfo("a.html", null));
		assertNull(history.getPageInfo("c.html", null));
		// Index 1 resolves to b, and the screen recorded before b is a.
		assertSame(a, history.getPrevActivity(((MainActivity) history.getPageInfo(1)).getClassId()));
	}

	@Test
	public void loadingDialogsAreRemoved() {
		MainActivity a = open("a.html").get();
		m.client.android.library.core.utils.CommonLibUtil.showLoadingProgress(a);
		// The dialog is shown through the main looper, so the queue must be drained before the
		// dialog can be seen.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.getLoadingProgressDialog() != null);

		history.removeLoadingDialog();
		assertNull(a.getLoadingProgressDialog());
	}
}
