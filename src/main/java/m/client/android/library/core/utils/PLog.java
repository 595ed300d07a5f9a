package m.client.android.library.core.utils;

import android.util.Log;

/**
 * 라이브러리 공통 로그
 * setLevel 보다 낮은 레벨의 로그는 출력하지 않는다. (NONE 이면 모두 출력 안 함)
 */
public class PLog {
	public static final int VERBOSE = Log.VERBOSE;
	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
	public static final int WARN = Log.WARN;
	public static final int ERROR = Log.ERROR;
	/**
	 * One above ASSERT, the highest Log level, so with NONE every check below is false.
	 */
	public static final int NONE = Log.ASSERT + 1;

	/** 출력할 최소 레벨 */
	public static int setLevel = VERBOSE;

	public static void v(String tag, String msg) {
		if (setLevel <= VERBOSE) Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (setLevel <= DEBUG) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (setLevel <= INFO) Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (setLevel <= ERROR) Log.e(tag, msg);
	}

	/** 예외의 stack trace 출력 (null 이면 아무것도 하지 않음) */
	public static void printTrace(Throwable e) {
		// Always logged under the tag "PLog" at error level.
		if (e != null && setLevel <= ERROR) {
			Log.e("PLog", Log.getStackTraceString(e));
		}
	}
}
