package m.client.android.library.core.control;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Javascript 연동(Bridge) 클래스의 기본 클래스
 * ClassManager 가 생성 후 호출한 화면과 웹뷰를 넘겨준다.
 */
public abstract class AbstractInterface {
	/**
	 * Both stay null until the setters are called.
	 */
	protected Activity callerObject = null;
	protected WebView webView = null;

	public void setActivity(Activity activity) {
		callerObject = activity;
	}

	public void setWebview(WebView webView) {
		this.webView = webView;
	}
}
