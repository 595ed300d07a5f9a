/*
 * Runs one scripted pass through the library under Robolectric. A web screen opens and its page
 * load is completed by hand, then a second screen opens and closes again through history back.
 * Last, one GET goes to a local HTTP server. Results are printed, not asserted, and the history
 * singleton is read between steps.
 */
package m.client.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;

/**
 * A short run of an app on the library. Robolectric plays the Android host: it declares the
 * app's screen, launches the Intents the library starts and finishes the page loads.
 */
@RunWith(LibTestRunner.class)
public class AppExample {
	/**
	 * The library's own singleton, so the counts and stacks printed below are the ones the library
	 * keeps.
	 */
	private final ActivityHistoryManager history = ActivityHistoryManager.getInstance();

	@Test
	public void run() throws Exception {
		// host: the app's manifest declares BaseActivity
		ActivityInfo info = new ActivityInfo();
		info.name = BaseActivity.class.getName();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		// Registers BaseActivity with the shadow package manager so that Intents naming it can be
		// resolved in this run.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);

		// 1-2. open a web screen; the host finishes its page load
		Parameters params = new Parameters();
		params.putParam("TARGET_URL", "index.html");
		BaseActivity first = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("PARAMS", params)).setup().get();
		String url = shadowOf(first.getWebView()).getLastLoadedUrl();
		// Robolectric's WebView does not load pages, so onPageFinished is called directly with the
		// last loaded URL to let the library's client react.
		shadowOf(first.getWebView()).getWebViewClient().onPageFinished(first.getWebView(), url);
		System.out.println("1. opened " + url);
		System.out.println("2. page finished, library loaded \"" + shadowOf(first.getWebView()).getLastLoadedUrl()
				+ "\"; history count " + history.getActivityHistoryCount());

		// 3. move to a second screen and back
		AppController controller = new AppController();
		Parameters next = new Parameters();
		next.putParam("TARGET_URL", "second.html");
		controller.actionMoveActivity(LibDefinitions.constants.ACTY_NORMAL, LibDefinitions.libactivities.ACTY_MAIN, first, "DEFAULT", next);
		// Robolectric only records started Intents; the one the library launched is taken here and
		// built into a real second activity.
		Intent started = shadowOf(first).getNextStartedActivityForResult().intent;
		ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class, started).setup();
		System.out.println("3. moved to " + second.get().screenName + "; history " + history.getStack2JSONArray());
		controller.actionHistoryBack(new Parameters("from=page"), "DEFAULT");
		// Runs the work posted to the main looper, so the back action takes effect before the
		// check below.
		shadowOf(Looper.getMainLooper()).idle();
		if (second.get().isFinishing()) {
			// A finishing activity is not torn down here on its own; driving it to destroy runs
			// its lifecycle before history is printed again.
			second.pause().stop().destroy();
		}
		System.out.println("3. went back; history " + history.getStack2JSONArray());

		// 4. one GET to a local server
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hello", exchange -> {
			byte[] body = "{\"greeting\":\"hello\"}".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello";
			AppHttpNetwork network = new AppHttpNetwork();
			network.initFoundationInfo(address, "example", 5000, "UTF-8", null);
			network.connect(1);
			NetReqOptions options = new NetReqOptions();
			options.method = "GET";
			network.requestAndReceiveData(address, new JSONObject(), null, null, options, 1);
			// Waits at most 100 rounds of 50 ms, about 5 seconds, and idles the main looper
			// between waits; the latch ends the loop early once getResponseData or handlingError
			// has run.
			for (int i = 0; i < 100 && !network.done.await(50, TimeUnit.MILLISECONDS); i++) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			// Stops the server with no delay, even when the request threw.
			server.stop(0);
		}
	}
}
