package m.client.android.library.core.managers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.MainActivity;

public class WNCallBackClient extends WebViewClient {

	private final String CLASS_TAG = "WNCallBackClient";
	/**
	 * Receives the delegated callbacks; the no-argument constructor leaves this, webView and
	 * extWNInterface null.
	 */
	private MainActivity callerObject = null;
	
	private MPWebView webView = null;
	/**
	 * Its methods are found by name through reflection, and only when m_bIsOldVersion is set.
	 */
	private Object extWNInterface = null;
	
	// page load시 에러가 발생했는지 여부
	private boolean occuredError = false;
	
	// SSL 인증서 오류를 무시할 때 사용함
	private boolean isExceptforSsl = false;

	// 아래 mHandler 객체는 현재 사용되지 않음.
	private CommonLibHandler commHandle = CommonLibHandler.getInstance();
	/**
	 * Holds the dialogs that notfound_cancel cancels and then empties.
	 */
	private LinkedList<AlertDialog> notfoundList = new LinkedList<AlertDialog>();
   	Handler mHandler = new  Handler();
   	
   	private String mFinishedUrl = null;	// onPageFinished 중복 호출 확인용
	/**
	 * Default delay in milliseconds before decrypted files are removed, used when no
	 * RESOURCE_REMOVE_DELAY_TIME value is stored.
	 */
	final int RESOURCE_REMOVE_DELAY_TIME =  500;
	/**
	 * Message code that mResourceRemove acts on.
	 */
	final int RESOURCE_REMOVE =  5600;
	
	
	public WNCallBackClient(){		
	}
	
	public WNCallBackClient(MPWebView webView, MainActivity callerObject, Object extWNInterface, boolean isExceptforSsl){
		this.webView = webView;
		this.callerObject = callerObject;
		
		this.extWNInterface = extWNInterface;
		this.isExceptforSsl = isExceptforSsl;
	}
	
    /**
     * In old-version mode the extension returns an Integer, where 0 lets the WebView load the URL
     * and 1 marks it handled. Any other value, a missing method or a null result (which fails on
     * unboxing, is caught and is logged) falls through to the activity.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

    	Logger.i(url);

		if (CommonLibHandler.getInstance().m_bIsOldVersion) {
			Method dymMethod = null;
			Object return_vlaue = null;
			try {
				dymMethod = extWNInterface.getClass().getMethod("extendShouldOverrideUrlLoading", new Class[] {WebView.class, String.class});
				return_vlaue = dymMethod.invoke(extWNInterface, new Object[]{view, url});
				
				PLog.i(CLASS_TAG, "shouldOverrideUrlLoading " 
									+ (return_vlaue != null ? return_vlaue.getClass().getName() : null) 
									+ " : " + return_vlaue);
				
				switch ((Integer)return_vlaue) {
					case 0:
						return false;
					case 1:
						return true;
					default:
						break;
				}
				
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
		
		return callerObject.shouldOverrideUrlLoading(view, url);
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	super.onPageStarted(view, url, favicon);
    	
    	PLog.i(CLASS_TAG, "// onPageStarted: Page Name[" + view.getTitle() + "], URL[" + url + "]");
    	
    	// Cleared so that finishing the same URL again after a new start is not taken as a
    	// duplicate.
    	mFinishedUrl = null;

    	// 첫 로딩 시 API 19 미만에서는 로딩이 끝날 때까지 화면을 숨김
    	if (callerObject instanceof MainActivity 
    			&& commHandle.g_nPageLoadStatus == LibDefinitions.constants.PAGE_LOAD_STAUTS_INIT
    			&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    		view.getRootView().setVisibility(View.GONE);
    	
    	// In old-version mode the activity's onPageStarted is not called, and the extension's
    	// return value is ignored.
    	if (CommonLibHandler.getInstance().m_bIsOldVersion) {
    		Method dymMethod = null;
			Object return_vlaue = null;
			try {
				dymMethod = extWNInterface.getClass().getMethod("onExtendPageStarted", new Class[] {WebView.class, String.class, Bitmap.class});
				return_vlaue = dymMethod.invoke(extWNInterface, new Object[]{view, url, favicon});
			} catch (Exception e) {
				PLog.printTrace(e);
			}
    	} else {
    		callerObject.onPageStarted(view, url, favicon);
    	}
    }
    
    @SuppressLint("NewApi")
	@Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		
    	String url = request.getUrl().toString();
    	
    	if(CommonLibHandler.getInstance().isPowerSaveMode()) {
    		
    		// Each local path is decrypted once and recorded only when decryption succeeds, so a
    		// failed path is tried again on its next request.
    		String local_url = PathUtils.getLocalWebServerPath(url);
    		
    		if(!CommonLibHandler.getInstance().getLoadUrls().contains(local_url)) {
    			if(CommonLibHandler.getInstance().decryptHtmlFromFilePath(local_url)) {
    				CommonLibHandler.getInstance().getLoadUrls().add(local_url);
    			}
    			Logger.d(url);
    		}
    		if(url.startsWith("file:///res")) {
    			return getLocalFile(view, url, request);
    		}
    	}
    	
        return super.shouldInterceptRequest(view, request);
    }
    
    @SuppressLint("NewApi")
	private WebResourceResponse getLocalFile(WebView view, String url, WebResourceRequest request) {
    	WebResourceResponse response;
    	
    	if(request == null) {
    		response = super.shouldInterceptRequest(view, url);
    	} else {
    		response = super.shouldInterceptRequest(view, request);
    	}
    	
    	String assetPath = url.replace("file:///", "");

    	
    	// When the HTML folder points into the APK assets, the file is opened through the
    	// AssetManager.
    	if(CommonLibHandler.getInstance().g_strHTMLDirForWeb.contains(LibDefinitions.strings.ANDROID_ASSET)) {
    		try {
				response = new WebResourceResponse(Utils.getMimeType(assetPath),
						"UTF8", view.getContext().getAssets().open(assetPath));
			} catch (IOException e) {
				e.printStackTrace();
			}
    		return response;
    	}
    	
    	try {
    		
			response = new WebResourceResponse(Utils.getMimeType(assetPath), 
					"UTF8", new FileInputStream(CommonLibHandler.getInstance().g_strHTMLDirForWeb.replace("file://", "") + 
					url.replace("file:///res/", "")));
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return response;
    }
    
 	@Override
 	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
 		
 		if(CommonLibHandler.getInstance().isPowerSaveMode()) {
    		
    		String local_url = PathUtils.getLocalWebServerPath(url);
    		
    		if(!CommonLibHandler.getInstance().getLoadUrls().contains(local_url)) {
    			if(CommonLibHandler.getInstance().decryptHtmlFromFilePath(local_url)) {
    				CommonLibHandler.getInstance().getLoadUrls().add(local_url);
    			}
    			Logger.d(url);
    		}
    		if(url.startsWith("file:///res")) {
    			return getLocalFile(view, url, null);
    		}
    	}
 		
		return super.shouldInterceptRequest(view, url);
 	}
 	
 	/**
 	 * A no-argument Handler uses the Looper of the thread that creates this client. It iterates
 	 * over a clone so the shared list can be cleared afterwards, and it only acts in power-save
 	 * mode.
 	 */
 	Handler mResourceRemove = new Handler() {

 		@Override
    	public void handleMessage(Message msg) {
 			Logger.e("================ REMOVE RECEIVE ================");
    		switch (msg.what) {
    		case RESOURCE_REMOVE:
    			if(CommonLibHandler.getInstance().isPowerSaveMode()) {
    				@SuppressWarnings("unchecked")
					ArrayList<String> urlList = (ArrayList<String>) CommonLibHandler.getInstance().getLoadUrls().clone();
    				
    				for (Iterator<String> iterator = urlList.iterator(); iterator.hasNext();) {
						String value = iterator.next();
						FileIoUtil.removeFile(PathUtils.removeLocalScheme(value));
					}
    				
    				CommonLibHandler.getInstance().getLoadUrls().clear();
    				break;
    			} 
    		}
    	} 
    };
    
	@Override
	public void onPageFinished(final WebView view, String url) {
		if (callerObject instanceof MainActivity)
        {
        	// Shows the root view again if onPageStarted hid it during the first load.
        	if ( view.getRootView().getVisibility() == View.GONE )
				view.getRootView().setVisibility(View.VISIBLE);
        }

		ActivityHistoryManager.getInstance().removeLoadingDialog();
		CommonLibUtil.hideLoadingProgress(callerObject);
		
		super.onPageFinished(view, url);
		
		// Scheduled before the duplicate check, so even a skipped repeat finish schedules file
		// removal.
		if(CommonLibHandler.getInstance().isPowerSaveMode()) {
			Message msg = new Message();
			msg.what = RESOURCE_REMOVE;
			// A stored value is read as a whole number of milliseconds, e.g. "1000" for one
			// second.
			String delay_time = CommonLibUtil.getVariableFromStorage("RESOURCE_REMOVE_DELAY_TIME", callerObject);
			if(TextUtils.isEmpty(delay_time)) {
				mResourceRemove.sendMessageDelayed(msg, RESOURCE_REMOVE_DELAY_TIME);
			} else {
				long remove_delay_time = Long.parseLong(delay_time);
				mResourceRemove.sendMessageDelayed(msg, remove_delay_time);
			}
		}
		
		// 같은 URL로 onPageFinished가 다시 호출되면 무시
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mFinishedUrl != null && mFinishedUrl.equals(url))
		{
			PLog.i(CLASS_TAG, "// onPageFinished multiple call : URL[" + url + "]");
			return;
		}
		
		// Passes the page's full HTML to the page-side Native.checkYouTube call on the UI thread.
		if(CommonLibHandler.getInstance().getIsUseYouTube()) {
			
			callerObject.runOnUiThread(new Runnable() {  
				@Override
				public void run() {
					//nativeJavascriptの呼び出し
					view.loadUrl("javascript:Native.checkYouTube('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');"); 
				}    
			});
		}
		
		if(mFinishedUrl != null && url.contains("#"))
		{
			try{
				String[] urlParts = url.split("#");
				
				if(urlParts[0].equals(mFinishedUrl))
				{
					commHandle.g_nPageLoadStatus = LibDefinitions.constants.PAGE_LOAD_STAUTS_NORMAL;
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		PLog.i(CLASS_TAG, "// onPageFinished : Page Name[" + view.getTitle() + "], URL[" + url + "]");
		CookieSyncManager.getInstance().sync();   

		if (commHandle.g_bShowProgressDialog)
			ActivityHistoryManager.getInstance().removeLoadingDialog();
		
		if (!occuredError) {
			// pageloadstate에 따른 처리
			switch(commHandle.g_nPageLoadStatus){
			// first loading 인 경우
			case LibDefinitions.constants.PAGE_LOAD_STAUTS_INIT: 
				setOrientationAfterMoving();
				ActivityHistoryManager.getInstance().printStack();
	    		break;
			case LibDefinitions.constants.PAGE_LOAD_STAUTS_NORMAL: 
				// Adds the WebView to the flipper and animates it in only when it is not already
				// attached.
				if (webView.getParent() == null)
				{
					callerObject.getSubViewFlipper().addView(webView);
					CommonLibUtil.setTabPageAnimation(callerObject, callerObject.getSubViewFlipper(), callerObject.getAnimationType(), webView, 0);
					callerObject.getSubViewFlipper().showNext();
				}
				break;
			case LibDefinitions.constants.PAGE_LOAD_STAUTS_TAB:
				// Reset to NORMAL so later loads take the normal path; the animation type comes
				// from the WebView instead of the activity.
				commHandle.g_nPageLoadStatus = LibDefinitions.constants.PAGE_LOAD_STAUTS_NORMAL;
				CommonLibUtil.setTabPageAnimation(callerObject, callerObject.getSubViewFlipper(), webView.getAnimationType(), webView, 0);
				callerObject.getSubViewFlipper().showNext();
				break;
			case LibDefinitions.constants.PAGE_LOAD_STAUTS_REPLACE: 
	            // Replace load calls onInitPage without changing the orientation.
	            webView.loadUrl("javascript: onInitPage();");
	            ActivityHistoryManager.getInstance().printStack();
	            break;
			default: 
				break;
			}
		}
		
		// Cleared for every processed page, so the error flag only affects the page it was raised
		// for.
		occuredError = false;
        CommonLibHandler.getInstance().isNotPageLoadFinished = false;
        // The cache is cleared after every non-duplicate finish.
        Utils.clearCache(callerObject.getApplicationContext());
    	
        if (CommonLibHandler.getInstance().m_bIsOldVersion) {
        	Method dymMethod = null;
			Object return_vlaue = null;
			try {
				dymMethod = extWNInterface.getClass().getMethod("onExtendPageFinished", new Class[] {WebView.class, String.class});
				return_vlaue = dymMethod.invoke(extWNInterface, new Object[]{view, url});
			} catch (Exception e) {
				PLog.printTrace(e);
			}
        } else {
        	callerObject.onPageFinished(view, url);
        }
        // Recorded last so the next call can detect a repeat of this URL.
        mFinishedUrl = url; // onPageFinished 중복 호출 확인용
	}

	// 페이지 로딩이 끝나면 ORIENT_TYPE 파라미터에 맞춰 orientation을 재설정한다.
	private void setOrientationAfterMoving()
	{
		// Maps the activity's ORIENT_TYPE parameter to an orientation constant, and any unmatched
		// value gives SCREEN_ORIENTATION_UNSPECIFIED.
		int nOrientationType = CommonLibUtil.getOrientation((String)callerObject.getParameters().getParam("ORIENT_TYPE"));

		switch(nOrientationType)
		{
			// 세로화면 고정
			case LibDefinitions.orientation.PORT:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			// 가로화면 고정
			case LibDefinitions.orientation.LAND:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			// 센서에 따른 회전
			case LibDefinitions.orientation.ALL:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			// 센서에 따른 가로화면
			case LibDefinitions.orientation.LAND_REVERSE:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			// 센서에 따른 세로화면
			case LibDefinitions.orientation.PORT_REVERSE:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			default:
				callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}

		// onInitPage is called only after the orientation request has been made.
		initPage();
	}
	
	private void initPage(){
		webView.loadUrl("javascript: onInitPage();");
	}
	
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
    	PLog.i(CLASS_TAG, "// WebViewClient onFormResubmission dontResend[" + dontResend + "], resend[" + resend + "]");
    	
      }

	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		PLog.i(CLASS_TAG, "// WebViewClient onReceivedHttpAuthRequest");
	}
	
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) { 
		PLog.i(CLASS_TAG, "// WebViewClient shouldOverrideKeyEvent");
		
		if (CommonLibHandler.getInstance().m_bIsOldVersion) {
			Method dymMethod = null;
			Object return_vlaue = null;
			try {
				dymMethod = extWNInterface.getClass().getMethod("extendShouldOverrideKeyEvent", new Class[] {WebView.class, KeyEvent.class});
				return_vlaue = dymMethod.invoke(extWNInterface, new Object[]{view, event});
				
				PLog.i(CLASS_TAG, "shouldOverrideKeyEvent " + (return_vlaue != null ? return_vlaue.getClass().getName() : null) + " : " + return_vlaue);
			} catch (Exception e) {
				PLog.printTrace(e);
			}
			
			// In old-version mode only a Boolean result is used; otherwise the activity decides.
			if (return_vlaue instanceof Boolean)
				return (Boolean)return_vlaue;
		}
		
		return callerObject.shouldOverrideKeyEvent(view, event); 
    }
	
	public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl){
		// Forwards the error to the activity unchanged.
		callerObject.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	@Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

		PLog.e(CLASS_TAG, "onReceivedSslError");
		
		// SSL 예외 처리가 설정되지 않은 경우 기본 처리
		if (!isExceptforSsl)
			super.onReceivedSslError(view, handler, error);
		else
			handler.proceed();
		
	}

	/**
	 * Cancels each non-null dialog in the list and then empties it.
	 */
	public void notfound_cancel(){
		AlertDialog dlg = null;
		 ListIterator<AlertDialog> dialogIter = notfoundList.listIterator();
		 while (dialogIter.hasNext()){
			 dlg = dialogIter.next();
			 if (dlg != null) dlg.cancel();
		 }
		 notfoundList.clear();
	}
	
}
