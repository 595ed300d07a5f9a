/*
 * Registers Plugin by class name in the handler's plugin list and opens a screen. The test checks
 * that the plugin is built once, told of the screen's creation, and handed the activity result as
 * a JSON string of the intent's action and extras. Plugin keeps what it sees in static fields
 * because the library creates the instance itself.
 */
package m.client.android.library.core.managers;

import static m.client.android.library.core.managers.ActivityHistoryManagerTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

@RunWith(LibTestRunner.class)
public class PluginManagerTest {
	public static class Plugin extends AbstractInterface {
		/**
		 * Counts constructions; it is still 1 after the result arrives, so the plugin is not
		 * rebuilt to receive it.
		 */
		static int made;
		static Activity created, resultActivity;
		static WebView resultWebView;
		static String result;

		public Plugin(AbstractActivity activity, WebView webView) {
			made++;
		}

		public void onPluginCreate(Activity activity) {
			created = activity;
		}

		public void onPluginActivityResult(int requestCode, int resultCode, String data) {
			result = requestCode + "," + resultCode + "," + data;
			// callerObject and webView are inherited from AbstractInterface; the test expects them
			// to be the screen and its web view.
			resultActivity = callerObject;
			resultWebView = webView;
		}
	}

	@After
	public void tearDown() {
		// Clears the registration so that screens opened in other tests do not create this plugin.
		CommonLibHandler.getInstance().g_strPluginWNIClassPackageName = null;
		ActivityHistoryManager.getInstance().removeAllActivities();
	}

	@Test
	public void pluginsHearOfScreenCreationAndResults() throws Exception {
		CommonLibHandler.getInstance().g_strPluginWNIClassPackageName = new String[] { Plugin.class.getName() };
		MainActivity act = open("index.html").get();
		assertSame(act, Plugin.created);

		Intent request = new Intent("PICK");
		act.startActivityForResult(request, 7);
		// Names the plugin that should receive the coming activity result.
		PluginManager.getInstance().setTargetPlugin(Plugin.class.getName());
		shadowOf(act).receiveResult(request, Activity.RESULT_OK, new Intent("DONE").putExtra("name", "a.png"));

		String[] result = Plugin.result.split(",", 3);
		assertEquals("7", result[0]);
		assertEquals(String.valueOf(Activity.RESULT_OK), result[1]);
		JSONObject extras = new JSONObject(result[2]);
		assertEquals("DONE", extras.getString("intentAction"));
		assertEquals("a.png", extras.getString("name"));
		assertSame(act, Plugin.resultActivity);
		assertSame(act.getWebView(), Plugin.resultWebView);
		assertEquals(1, Plugin.made);
		// Invoking a method the class does not have returns null rather than throwing.
		assertNull(ClassManager.getInstance().invoke(Plugin.class.getName(), "missing", null, null));
	}
}
