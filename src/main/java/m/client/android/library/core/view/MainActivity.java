/*
 * Web screen that builds a FrameLayout holding a ViewFlipper holding one MPWebView, then loads the
 * page named by the screen name under the shared HTML directory. It relies on
 * AbstractActivity.onCreate having already set screenName and Parameters. Plugins are created
 * after the layout is set and receive activity results together with the web view. Page events
 * from WNCallBackClient arrive at hook methods that do nothing by default, for subclasses to
 * override.
 */
package m.client.android.library.core.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.managers.WNCallBackClient;
import m.client.android.library.core.utils.LoadingProgressDialog;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;

/**
 * 웹 화면
 * 메인 레이아웃 > 서브 ViewFlipper > MPWebView 로 구성하고 TARGET_URL 페이지를 로드한다.
 */
public class MainActivity extends AbstractActivity {
	private final String CLASS_TAG = "MainActivity";

	/** 화면 이동 시 받은 ACTION_TYPE */
	public String actionType = String.valueOf(LibDefinitions.constants.ACTY_NORMAL);

	private FrameLayout mMainLayout = null;
	private ViewFlipper mSubViewFlipper = null;
	private MPWebView mWebView = null;
	private LoadingProgressDialog mLoadingProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cookie sync instance must exist before the web view uses cookies.
		CookieSyncManager.createInstance(getApplicationContext());

		String _actionType = (String) getParameters().getParam("ACTION_TYPE");
		if (_actionType != null) {
			actionType = _actionType;
		}

		// This needs screenName, which super.onCreate sets, so it cannot move above that call.
		mWebView = new MPWebView(this, screenName, getAnimationType());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WNCallBackClient(mWebView, this, this, false));

		mSubViewFlipper = new ViewFlipper(this);
		mSubViewFlipper.addView(mWebView);
		mMainLayout = new FrameLayout(this);
		mMainLayout.setId(LibDefinitions.LAYOUT_MAINVIEW_ID);
		// The main layout gets a fixed id, so other code can find it with findViewById.
		mMainLayout.addView(mSubViewFlipper);
		setContentView(mMainLayout);

		// Plugins are created once the view tree is in place and before the page loads, so they
		// can take part in the first load.
		PluginManager.getInstance().pluginCreate(this);

		// The URL is the HTML directory joined with the screen name by PathUtils, and loading
		// comes last, after the client and plugins are set.
		mWebView.loadUrl(PathUtils.getFullPath(CommonLibHandler.getInstance().g_strHTMLDirForWeb, screenName));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each activity result also goes to the plugin manager together with the web view, so a
		// plugin that started another screen can return its result to the page.
		PluginManager.getInstance().pluginActivityResult(requestCode, resultCode, data, this, mWebView);
	}

	public MPWebView getWebView() {
		return mWebView;
	}

	public FrameLayout getMainLayout() {
		return mMainLayout;
	}

	public ViewFlipper getSubViewFlipper() {
		return mSubViewFlipper;
	}

	public String getAnimationType() {
		return (String) getParameters().getParam("ANI_TYPE");
	}

	public LoadingProgressDialog getLoadingProgressDialog() {
		return mLoadingProgressDialog;
	}

	/**
	 * The dialog is only stored here; showing and dismissing it is left to the caller.
	 */
	public void setLoadingProgressDialog(LoadingProgressDialog dialog) {
		mLoadingProgressDialog = dialog;
	}

	// 화면 정보 : id, 이름, ViewFlipper 의 페이지 이름들
	public JSONObject getStack2JSON() throws JSONException {
		JSONArray _pages = new JSONArray();
		for (int i = 0; i < mSubViewFlipper.getChildCount(); i++) {
			View _view = mSubViewFlipper.getChildAt(i);
			if (_view instanceof MPWebView) {
				_pages.put(((MPWebView) _view).getName());
			}
		}
		JSONObject _json = new JSONObject();
		_json.put("id", getClassId());
		_json.put("name", screenName);
		_json.put("pages", _pages);
		return _json;
	}

	public void displayStackInfo() {
		try {
			PLog.i(CLASS_TAG, "stack : " + getStack2JSON());
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
	}

	// WNCallBackClient 에서 넘어오는 페이지 이벤트 (앱의 화면이 재정의한다)
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	public void onPageFinished(WebView view, String url) {
	}

	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return false;
	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		PLog.e(CLASS_TAG, "onReceivedError [" + errorCode + "] " + description + " : " + failingUrl);
	}
}
