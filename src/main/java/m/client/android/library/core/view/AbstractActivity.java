/*
 * Base screen that gives each instance a process-wide numeric id, reads its Parameters from the
 * "PARAMS" intent extra, and registers itself in ActivityHistoryManager. Its screen name is the
 * TARGET_URL parameter, or the class name when that is absent. The screen is removed from the
 * history when it is destroyed.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.os.Bundle;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;

/**
 * 라이브러리 화면의 기본 클래스
 * 생성될 때 화면 히스토리에 등록되고, 종료될 때 빠진다.
 */
public abstract class AbstractActivity extends Activity implements IParameterManageable {
	private static int sLastClassId = 0;

	/**
	 * The pre-increment gives the first instance id 1, and each later instance gets the next
	 * number.
	 */
	private final int mClassId = ++sLastClassId;
	private Parameters mParams = null;

	/** 화면 이름 (웹 화면은 TARGET_URL, 그 외에는 클래스 이름) */
	public String screenName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses and utilities that read the shared handler's context, such as
		// DeviceMemoryStatusUtil, get it once any screen has been created.
		CommonLibHandler.getInstance().setApplicationContext(getApplicationContext());

		mParams = (Parameters) getIntent().getSerializableExtra("PARAMS");
		// Falling back to empty Parameters means getParameters is non-null after onCreate, even
		// when the screen was launched without a PARAMS extra.
		if (mParams == null) {
			mParams = new Parameters();
		}
		screenName = (String) mParams.getParam("TARGET_URL");
		if (screenName == null) {
			screenName = getClass().getName();
		}
		ActivityHistoryManager.getInstance().addActivity(mClassId, screenName, this);
	}

	@Override
	protected void onDestroy() {
		// Removal happens before super.onDestroy, so the history never holds a screen that has
		// finished being destroyed.
		ActivityHistoryManager.getInstance().removeActivity(this, false);
		super.onDestroy();
	}

	public Parameters getParameters() {
		return mParams;
	}

	public int getClassId() {
		return mClassId;
	}
}
