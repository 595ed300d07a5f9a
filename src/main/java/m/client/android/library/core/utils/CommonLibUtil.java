package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ViewFlipper;

import java.io.File;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.view.MainActivity;

import org.apache.http.Header;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 라이브러리 공통 유틸
 */
public class CommonLibUtil {
	private static final String CLASS_TAG = "CommonLibUtil";

	/** 변수와 설정 정보를 함께 저장하는 SharedPreferences 이름 */
	private static final String PREF_NAME = "MP_LIB_STORAGE";

	private static SharedPreferences getStorage(Context context) {
		// Private mode, and variables and settings share this one store.
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 이름으로 string 리소스를 찾는다.
	 * @return 리소스 문자열, 없으면 ""
	 */
	public static String getResourceString(Context context, String name) {
		// getIdentifier returns 0 when no such resource exists.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if (id == 0) {
			return "";
		}
		return context.getString(id);
	}

	/**
	 * 저장된 변수 값 (setCookie 가 저장한 JSESSIONID 등)
	 * @param key 변수 이름
	 * @param isGlobal 변수와 설정은 한 저장소에 있으므로 어느 값이든 같은 곳을 읽는다.
	 * @return 값, 없으면 null
	 */
	public static String getVariable(String key, boolean isGlobal) {
		// Reads through the library's application context, so a library screen must have been
		// created first.
		return getVariableFromStorage(key, CommonLibHandler.getInstance().getApplicationContext());
	}

	public static String getVariableFromStorage(String key, Context context) {
		return getStorage(context).getString(key, null);
	}

	public static void setConfigInfomation(String key, String value, Context context) {
		// commit writes synchronously and blocks until the value is stored.
		getStorage(context).edit().putString(key, value).commit();
	}

	/**
	 * 응답 헤더의 Set-Cookie 에서 JSESSIONID 를 찾아 "JSESSIONID=값" 으로 저장한다.
	 * 저장된 값은 이후 요청의 Cookie 헤더가 된다.
	 */
	public static void setCookie(Header[] headers) {
		for (Header header : headers) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getName())) {
				continue;
			}
			// The value is split on ";", so "JSESSIONID=abc; Path=/" stores "JSESSIONID=abc".
			for (String cookie : header.getValue().split(";")) {
				cookie = cookie.trim();
				// The name match is case-sensitive; when several Set-Cookie headers carry one, the
				// last JSESSIONID wins.
				if (cookie.startsWith("JSESSIONID=")) {
					setConfigInfomation("JSESSIONID", cookie, CommonLibHandler.getInstance().getApplicationContext());
					PLog.i(CLASS_TAG, "// stored " + cookie);
				}
			}
		}
	}

	/** http(s) 가 아니면 local */
	public static boolean isLocalSchema(String url) {
		return !(url.startsWith("http://") || url.startsWith("https://"));
	}

	public static boolean isAvailableNetwork() {
		ConnectivityManager cm = (ConnectivityManager) CommonLibHandler.getInstance().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * http 는 plain, 그 외(https, url 이 null)는 SSL socket factory
	 * @param useUntrustedCert true 면 모든 인증서와 host 를 허용한다.
	 */
	public static SocketFactory getSocketFactory(URL url, boolean useUntrustedCert) {
		if (url != null && "http".equalsIgnoreCase(url.getProtocol())) {
			return PlainSocketFactory.getSocketFactory();
		}
		if (!useUntrustedCert) {
			return SSLSocketFactory.getSocketFactory();
		}
		try {
			TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAll, new SecureRandom());
			return new SSLSocketFactory(sslContext, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			PLog.printTrace(e);
			return SSLSocketFactory.getSocketFactory();
		}
	}

	// 애니메이션 이름 -> {들어오는 화면, 나가는 화면}
	// NONE 은 {0, 0}, SLIDE_RIGHT / MODAL_RIGHT 는 slide, 그 밖의 이름은 fade (framework 에는 이 두 쌍만 있다)
	private static int[] getAnimationPair(String ani) {
		// null means no override, and callers leave the current animation as it is.
		if (ani == null) {
			return null;
		}
		if (ani.equals(LibDefinitions.string_ani.ANI_NONE)) {
			// 0 for both means no animation for overridePendingTransition.
			return new int[] { 0, 0 };
		}
		if (ani.equals(LibDefinitions.string_ani.ANI_SLIDE_RIGHT) || ani.equals(LibDefinitions.string_ani.ANI_MODAL_RIGHT)) {
			return new int[] { android.R.anim.slide_in_left, android.R.anim.slide_out_right };
		}
		return new int[] { android.R.anim.fade_in, android.R.anim.fade_out };
	}

	/** 화면 전환 애니메이션 (LibDefinitions.string_ani 이름, "NONE" 은 애니메이션 없음) */
	public static void activityAnimation(String ani, Activity activity) {
		int[] pair = getAnimationPair(ani);
		if (pair != null) {
			activity.overridePendingTransition(pair[0], pair[1]);
		}
	}

	/** 탭 화면(ViewFlipper) 전환 애니메이션 */
	public static void setTabPageAnimation(Activity activity, ViewFlipper flipper, String ani, View view, int index) {
		int[] pair = getAnimationPair(ani);
		// NONE gives {0, 0}, which clears the flipper animations instead of loading resource 0.
		if (pair == null || pair[0] == 0) {
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
		} else {
			flipper.setInAnimation(activity, pair[0]);
			flipper.setOutAnimation(activity, pair[1]);
		}
	}

	/** LibDefinitions.constants.ACTY_* 의 이름 */
	public static String getActionTypeString(int actionType) {
		switch (actionType) {
			case LibDefinitions.constants.ACTY_NORMAL:
				return "NORMAL";
			case LibDefinitions.constants.ACTY_SINGLE_TOP:
				return "SINGLE_TOP";
			case LibDefinitions.constants.ACTY_NEW_TASK:
				return "NEW_TASK";
			case LibDefinitions.constants.ACTY_NO_HISTORY:
				return "NO_HISTORY";
			case LibDefinitions.constants.ACTY_REORDER_TO_FRONT:
				return "REORDER_TO_FRONT";
			case LibDefinitions.constants.ACTY_CLEAR_TOP:
				return "CLEAR_TOP";
			default:
				return "UNKNOWN";
		}
	}

	/** 웹 화면(MainActivity)에 로딩 다이얼로그를 띄운다. */
	public static void showLoadingProgress(Activity activity) {
		if (!(activity instanceof MainActivity)) {
			return;
		}
		final MainActivity mainActivity = (MainActivity) activity;
		// Created on the UI thread. The null check keeps a second call from showing a second
		// dialog.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mainActivity.getLoadingProgressDialog() == null) {
					LoadingProgressDialog dialog = new LoadingProgressDialog(mainActivity);
					dialog.show();
					mainActivity.setLoadingProgressDialog(dialog);
				}
			}
		});
	}

	/** 웹 화면(MainActivity)의 로딩 다이얼로그를 없앤다. */
	public static void hideLoadingProgress(Activity activity) {
		if (!(activity instanceof MainActivity)) {
			return;
		}
		MainActivity mainActivity = (MainActivity) activity;
		// The reference is cleared so that the next show creates a new dialog.
		LoadingProgressDialog dialog = mainActivity.getLoadingProgressDialog();
		if (dialog != null) {
			dialog.dismiss();
			mainActivity.setLoadingProgressDialog(null);
		}
	}

	/** 화면 방향 이름 -> LibDefinitions.orientation 값 (모르는 이름은 DEFAULT) */
	public static int getOrientation(String orientation) {
		if (orientation == null) {
			return LibDefinitions.orientation.DEFAULT;
		}
		// Matching ignores case, e.g. "landscape" and "Land" both give LAND.
		String name = orientation.toUpperCase();
		if (name.equals("PORT") || name.equals("PORTRAIT")) {
			return LibDefinitions.orientation.PORT;
		} else if (name.equals("LAND") || name.equals("LANDSCAPE")) {
			return LibDefinitions.orientation.LAND;
		} else if (name.equals("ALL")) {
			return LibDefinitions.orientation.ALL;
		} else if (name.equals("LAND_REVERSE")) {
			return LibDefinitions.orientation.LAND_REVERSE;
		} else if (name.equals("PORT_REVERSE")) {
			return LibDefinitions.orientation.PORT_REVERSE;
		}
		return LibDefinitions.orientation.DEFAULT;
	}

	/**
	 * 녹음 폴더 아래 파일 경로 (g_strRecForNative + name + "/" + fileName)
	 * overwrite 가 "Y" 가 아니고 파일이 있으면 이름 뒤에 번호를 붙인다. (a.m4a -> a_1.m4a)
	 * @param type 파일 종류 (VOICE)
	 */
	public static String getNameWithNumber(String name, String type, String fileName, String overwrite) {
		// Example: name "rec" and "a.m4a" give the path root + "media/voice/rec/a.m4a".
		String dir = CommonLibHandler.getInstance().g_strRecForNative + name + "/";
		String path = dir + fileName;
		if ("Y".equalsIgnoreCase(overwrite)) {
			return path;
		}

		int dot = fileName.lastIndexOf(".");
		// Only a dot after the first character marks an extension, so ".m4a" and "a" keep the
		// whole name as base.
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String ext = dot > 0 ? fileName.substring(dot) : "";
		int number = 1;
		// Numbers go up until a free name is found: a.m4a, then a_1.m4a, then a_2.m4a.
		while (new File(path).exists()) {
			path = dir + base + "_" + number + ext;
			number++;
		}
		return path;
	}

	public static boolean createDir(String path) {
		// mkdirs returns false both when the directory already exists and when creating it fails.
		return new File(path).mkdirs();
	}
}
