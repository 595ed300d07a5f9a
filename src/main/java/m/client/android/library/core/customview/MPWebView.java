/*
 * A WebView that carries a page name and an animation type, both fixed at construction; the name
 * starts empty and the animation type may be null.
 */
package m.client.android.library.core.customview;

import android.content.Context;
import android.webkit.WebView;

/**
 * 페이지 이름과 애니메이션 타입을 가진 WebView
 */
public class MPWebView extends WebView {
	private String mName = "";
	private String mAnimationType = null;

	public MPWebView(Context context, String name, String animationType) {
		super(context);
		mName = name;
		mAnimationType = animationType;
	}

	public String getName() {
		return mName;
	}

	public String getAnimationType() {
		return mAnimationType;
	}
}
