/*
 * Drives AbstractController.moveActivity and the history-back calls against Robolectric screens,
 * and checks the intents, flags, parameters and finishes that result. Screens come from
 * ActivityHistoryManagerTest.open and register in the shared ActivityHistoryManager singleton, so
 * every test clears it afterwards. The web screen class is resolved by name, which is why
 * BaseActivity is declared to the package manager before each test.
 */
package m.client.android.library.core.control;

import static m.client.android.library.core.managers.ActivityHistoryManagerTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions.constants;
import m.client.android.library.core.common.LibDefinitions.libactivities;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;

@RunWith(LibTestRunner.class)
public class AbstractControllerTest {
	/** the app's web screen, found by name; keeps a copy of what it launches, as the system does */
	public static class BaseActivity extends MainActivity {
		Intent launched;

		@Override
		public void startActivityForResult(Intent intent, int requestCode, android.os.Bundle options) {
			launched = new Intent(intent);
			super.startActivityForResult(intent, requestCode, options);
		}
	}

	static class Controller extends AbstractController {
		/**
		 * Forwards straight to the protected moveActivity, with no leading argument, so tests can
		 * call it from outside the class.
		 */
		public void actionMoveActivity(int iActionType, int nActivityIdx, Activity preActivity, String sLinkParam, Parameters param) {
			moveActivity(null, nActivityIdx, iActionType, preActivity, sLinkParam, param);
		}

		/**
		 * The extra string argument is ignored, so both overloads behave the same.
		 */
		public void actionMoveActivity(int iActionType, int nActivityIdx, Activity preActivity, String sLinkParam, Parameters param, String parameters) {
			actionMoveActivity(iActionType, nActivityIdx, preActivity, sLinkParam, param);
		}
	}

	private final Controller controller = new Controller();
	private final ActivityHistoryManager history = ActivityHistoryManager.getInstance();

	@Before
	public void declareBaseActivity() {
		// Registering BaseActivity with the package manager lets the controller's intent resolve
		// to it.
		ActivityInfo info = new ActivityInfo();
		info.name = BaseActivity.class.getName();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addOrUpdateActivity(info);
	}

	@After
	public void tearDown() {
		// The history singleton outlives each test, so leftover screens would change counts in the
		// next test.
		history.removeAllActivities();
	}

	private static Parameters params(String targetUrl) {
		Parameters params = new Parameters();
		params.putParam("TARGET_URL", targetUrl);
		return params;
	}

	@Test
	public void movesToTheWebScreenWithItsParams() {
		MainActivity caller = open("a.html").get();
		// The link parameter "SLIDE_LEFT" is expected back as ANI_TYPE, and the single-top action
		// as the flag and as ACTION_TYPE "1".
		controller.actionMoveActivity(constants.ACTY_SINGLE_TOP, libactivities.ACTY_MAIN, caller, "SLIDE_LEFT", params("b.html"));

		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(libactivities.ACTY_MAIN, started.requestCode);
		assertEquals(BaseActivity.class.getName(), started.intent.getComponent().getClassName());
		assertTrue((started.intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		Parameters sent = (Parameters) started.intent.getSerializableExtra("PARAMS");
		assertEquals("SLIDE_LEFT", sent.getParam("ANI_TYPE"));
		assertEquals("1", sent.getParam("ACTION_TYPE"));
		assertEquals("DEFAULT", sent.getParam("ORIENT_TYPE"));
	}

	@Test
	public void browserOpensOnlyHttpUrls() {
		MainActivity caller = open("a.html").get();
		Parameters params = new Parameters();
		params.putParam("url", "ftp://localhost/a");
		// A non-http URL starts nothing, while an http URL opens an ACTION_VIEW intent with that
		// URL as its data.
		controller.actionMoveActivity(0, libactivities.ACTY_WEBBROWSER, caller, "NONE", params);
		assertNull(shadowOf(caller).getNextStartedActivity());

		params.putParam("url", "http://localhost/a");
		controller.actionMoveActivity(0, libactivities.ACTY_WEBBROWSER, caller, "NONE", params);
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://localhost/a", started.getDataString());
	}

	@Test
	public void startPageGetsItsParams() {
		// The caller is a BaseActivity, so its startActivityForResult override captures the
		// launch.
		BaseActivity caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
		controller.actionMoveActivity(0, libactivities.ACTY_START_PAGE, caller, "NONE", params(BaseActivity.class.getName()));

		assertEquals(new ComponentName(caller, BaseActivity.class), caller.launched.getComponent());
		Parameters sent = (Parameters) caller.launched.getSerializableExtra("PARAMS");
		assertEquals(BaseActivity.class.getName(), sent.getParam("TARGET_URL"));
		assertEquals("0", sent.getParam("ACTION_TYPE"));
	}

	@Test
	public void movieGoesToTheGivenPath() {
		MainActivity caller = open("a.html").get();
		// The move reads the capture settings from the caller's own Parameters, and the output Uri
		// must point at the given file.
		caller.getParameters().putParam("TakeMovie_Direction", "BACK");
		caller.getParameters().putParam("TakeMovie_URI", caller.getFilesDir() + "/movies/a.mp4");
		controller.actionMoveActivity(0, libactivities.ACTY_TAKE_MOVIE, caller, "NONE", params("a.html"));

		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.getAction());
		assertTrue(((Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toString().endsWith("/a.mp4"));
	}

	@Test
	public void clearTopReusesTheScreenInHistory() {
		MainActivity a = open("a.html").get();
		MainActivity b = open("b.html").get();
		MainActivity c = open("c.html").get();
		Parameters params = params("a.html");
		params.putParam("PARAMETERS", "back=1");

		controller.actionMoveActivity(constants.ACTY_CLEAR_TOP, libactivities.ACTY_MAIN, c, "DEFAULT", params);
		// Runs work posted to the main looper, so posted finishes take effect before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// Clear-top to a screen already in the history starts nothing: the screens above it
		// finish, and it receives the back animation and PARAMETERS as the back parameter.
		assertNull(shadowOf(c).getNextStartedActivity());
		assertEquals(1, history.getActivityHistoryCount());
		assertTrue(b.isFinishing() && c.isFinishing());
		assertEquals("DEFAULT", a.getParameters().getParam("BK_ANI_TYPE"));
		assertEquals("back=1", CommonLibHandler.getInstance().getBackParameter());

		// A target that is not in the history is started as a new screen, with SHOULD_REMOVE_ACTS
		// set to "Y".
		controller.actionMoveActivity(constants.ACTY_CLEAR_TOP, libactivities.ACTY_MAIN, a, "DEFAULT", params("d.html"));
		Parameters sent = (Parameters) shadowOf(a).getNextStartedActivity().getSerializableExtra("PARAMS");
		assertEquals("Y", sent.getParam("SHOULD_REMOVE_ACTS"));
	}

	@Test
	public void historyBackFinishesTheTopButKeepsTheLast() {
		MainActivity a = open("a.html").get();
		MainActivity b = open("b.html").get();
		// The started c screen is never created, so the history still holds a and b.
		controller.actionMoveActivity(0, libactivities.ACTY_MAIN, b, "NONE", params("c.html"));

		controller.actionHistoryBack(new Parameters("x=1"), "NONE");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(b.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals("x=1", CommonLibHandler.getInstance().getBackParameter());

		// b's onDestroy never runs in this test, so it is removed by hand to leave a as the only
		// screen.
		history.removeActivity(b, false);
		controller.actionHistoryBack(a, "y=2", "DEFAULT");
		// With a single screen left, history back keeps a open, but the newest back parameter,
		// "z=3", still replaces the earlier one.
		controller.actionHistoryBack("z=3", "DEFAULT");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertEquals("z=3", CommonLibHandler.getInstance().getBackParameter());
	}
}
