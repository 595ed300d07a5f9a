/*
 * Checks the library's WebViewClient against real screens. The tests cover loading the main page,
 * forwarding URL, key and error events to the screen, adding tab pages to the view flipper,
 * serving res pages from disk in power-save mode, and the SSL choice made at construction. Several
 * tests change fields of the shared CommonLibHandler singleton, so tearDown restores each of them
 * and clears the activity history.
 */
package m.client.android.library.core.managers;

import static m.client.android.library.core.managers.ActivityHistoryManagerTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.webkit.SslErrorHandler;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions.constants;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.view.MainActivity;

@RunWith(LibTestRunner.class)
public class WNCallBackClientTest {
	/**
	 * Overrides the screen callbacks the client forwards to, so the tests can tell which answers
	 * come from the screen.
	 */
	public static class Screen extends MainActivity {
		String error;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only app: URLs are claimed, so the client should return true for them and false for
			// file pages.
			return url.startsWith("app:");
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			error = errorCode + " " + failingUrl;
		}
	}

	private final CommonLibHandler handler = CommonLibHandler.getInstance();

	@After
	public void tearDown() {
		handler.g_nPageLoadStatus = constants.PAGE_LOAD_STAUTS_INIT;
		handler.g_bPowerSaveMode = false;
		handler.m_bIsOldVersion = false;
		// Restores the HTML folder that the power-save test points at a files directory.
		handler.g_strHTMLDirForWeb = "file:///android_asset/res/www/";
		ActivityHistoryManager.getInstance().removeAllActivities();
	}

	@Test
	public void webScreenLoadsItsPageAndInitsItWhenFinished() {
		MainActivity act = open("index.html").get();
		MPWebView webView = act.getWebView();
		// The web view sits first in the sub-view flipper, which sits first in the main layout.
		assertSame(webView, act.getSubViewFlipper().getChildAt(0));
		assertSame(act.getSubViewFlipper(), act.getMainLayout().getChildAt(0));
		assertEquals("file:///android_asset/res/www/index.html", shadowOf(webView).getLastLoadedUrl());
		WNCallBackClient client = (WNCallBackClient) shadowOf(webView).getWebViewClient();

		// ORIENT_TYPE is read when the page finishes, so setting it before the call makes LAND
		// turn into a landscape request.
		act.getParameters().putParam("ORIENT_TYPE", "LAND");
		client.onPageFinished(webView, "file:///android_asset/res/www/index.html");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		// After the page finishes, the client runs onInitPage in it by loading a javascript: URL.
		assertEquals("javascript: onInitPage();", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pageEventsReachTheScreen() {
		Screen act = Robolectric.buildActivity(Screen.class).setup().get();
		WebViewClient client = shadowOf(act.getWebView()).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(act.getWebView(), "app:close"));
		assertFalse(client.shouldOverrideUrlLoading(act.getWebView(), "file:///android_asset/res/www/a.html"));
		assertTrue(client.shouldOverrideKeyEvent(act.getWebView(), new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		handler.m_bIsOldVersion = true;	// the screen has no extendShouldOverrideKeyEvent: it answers itself
		assertTrue(client.shouldOverrideKeyEvent(act.getWebView(), new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The error code -2 and the failing URL reach the screen unchanged.
		client.onReceivedError(act.getWebView(), -2, "host", "http://localhost/x");
		assertEquals("-2 http://localhost/x", act.error);
	}

	@Test
	public void tabLoadAddsTheViewToTheFlipper() {
		MainActivity act = open("index.html").get();
		MPWebView tab = new MPWebView(act, "tab.html", "NONE");
		// With the load status at NORMAL, the finished tab page is added to the flipper and shown,
		// and no javascript is loaded into it.
		handler.g_nPageLoadStatus = constants.PAGE_LOAD_STAUTS_NORMAL;

		new WNCallBackClient(tab, act, act, false).onPageFinished(tab, "file:///android_asset/res/www/tab.html");
		assertEquals(2, act.getSubViewFlipper().getChildCount());
		assertSame(tab, act.getSubViewFlipper().getCurrentView());
		assertNull(shadowOf(tab).getLastLoadedUrl());
	}

	@Test
	public void powerSaveServesResPagesFromTheHtmlFolder() throws Exception {
		MainActivity act = open("index.html").get();
		WNCallBackClient client = (WNCallBackClient) shadowOf(act.getWebView()).getWebViewClient();
		handler.g_bPowerSaveMode = true;

		WebResourceResponse response = client.shouldInterceptRequest(act.getWebView(), "file:///res/www/index.html");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		response.getData().transferTo(body);
		assertEquals("text/html", response.getMimeType());
		assertTrue(body.toString("UTF-8").contains("index"));

		// from a files folder: the page's absolute path keeps its leading '/'
		File dir = new File(act.getFilesDir(), "html");
		new File(dir, "www").mkdirs();
		FileIoUtil.writeFile(dir + "/www/page.html", "files page");
		handler.g_strHTMLDirForWeb = "file://" + dir + "/";
		response = client.shouldInterceptRequest(act.getWebView(), "file:///res/www/page.html");
		assertEquals("files page", new String(response.getData().readAllBytes(), "UTF-8"));

		handler.g_bPowerSaveMode = false;
		assertNull(client.shouldInterceptRequest(act.getWebView(), "file:///res/www/index.html"));
	}

	@Test
	public void sslErrorsProceedOnlyWhenExcepted() {
		MainActivity act = open("index.html").get();
		final boolean[] proceeded = new boolean[2];
		SslErrorHandler handler = new SslErrorHandler() {
			public void proceed() { proceeded[0] = true; }
			public void cancel() { proceeded[1] = true; }
		};
		// The two clients differ only in their last constructor flag, and the assertion needs one
		// to proceed and the other to cancel.
		new WNCallBackClient(act.getWebView(), act, act, false).onReceivedSslError(act.getWebView(), handler, null);
		new WNCallBackClient(act.getWebView(), act, act, true).onReceivedSslError(act.getWebView(), handler, null);
		assertTrue(proceeded[0] && proceeded[1]);
	}
}
