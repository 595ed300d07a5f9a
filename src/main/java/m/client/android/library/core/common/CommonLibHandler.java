package m.client.android.library.core.common;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

/**
 * 라이브러리 전역 설정 (singleton)
 * 첫 라이브러리 화면(AbstractActivity)이 생성될 때 setApplicationContext 로 Context 를 받는다.
 */
public class CommonLibHandler {
	private static final String CLASS_TAG = "CommonLibHandler";

	/** 서버 설정(netConnInfos 의 값)에서 네트워크 매니저 클래스 이름을 담는 키 */
	public static final String KEY_NETWORK_MANAGER = "NETWORK_MANAGER";

	/**
	 * Created lazily under the class lock by getInstance and never reset.
	 */
	private static CommonLibHandler mInstance = null;

	private Context mAppContext = null;

	// 웹 페이지 경로
	public String g_strHTMLDirForWeb = "file:///android_asset/res/www/";
	public String g_strPixAssetsDirForWeb = "file:///android_asset/res/www/";
	// 저장소 root (앱 files 폴더 + "/"), 녹음 폴더
	public String g_strRootDir = "";
	public String g_strRecForNative = "";
	public String g_strStartPageName = null;
	public String g_Orientation = "DEFAULT";
	public String[] g_strPluginWNIClassPackageName = null;

	public boolean g_bIsMultiPath = false;
	public boolean g_bUsingHttpCookie = false;
	public boolean g_bShowProgressDialog = false;
	public boolean g_bPowerSaveMode = false;
	public boolean g_bMd5Validation = true;
	public boolean g_bUseYouTube = false;
	public int g_nPageLoadStatus = LibDefinitions.constants.PAGE_LOAD_STAUTS_INIT;

	public boolean m_bIsOldVersion = false;
	public int m_iDefaultAnimation = 1;

	public boolean willMoveOtherActivity = false;
	public boolean startPageUpdateFlag = false;
	public boolean isNotPageLoadFinished = false;

	/** 서버 이름 -> 서버 설정 */
	public HashMap<String, HashMap<String, Object>> netConnInfos = new HashMap<String, HashMap<String, Object>>();

	// 클래스 이름 -> 생성된 네트워크 매니저
	private HashMap<String, Object> mNetworkManagers = new HashMap<String, Object>();
	private ArrayList<String> mLoadUrls = new ArrayList<String>();
	private String mBackParameter = null;

	private CommonLibHandler() {
	}

	public static synchronized CommonLibHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CommonLibHandler();
		}
		return mInstance;
	}

	/**
	 * 라이브러리 화면 생성 시 호출된다.
	 * Application Context 가 바뀐 경우에만 저장소 경로, 라이브러리 메시지, Logger Context 를 설정한다.
	 */
	public void setApplicationContext(Context context) {
		// Compared by identity: calls from later screens with the same application context return
		// here and do nothing.
		Context appContext = context.getApplicationContext();
		if (appContext == mAppContext) {
			return;
		}
		mAppContext = appContext;

		// Both paths end with "/" so names can be appended directly, e.g. root + "media/voice/".
		g_strRootDir = appContext.getFilesDir().getAbsolutePath() + "/";
		g_strRecForNative = g_strRootDir + "media/voice/";

		LibDefinitions.setLibDefinitionsMessage(appContext);
		Logger.setContext(appContext);
		PLog.i(CLASS_TAG, "root dir[" + g_strRootDir + "]");
	}

	public Context getApplicationContext() {
		return mAppContext;
	}

	public File getExternalFilesDir() {
		// mAppContext stays null until setApplicationContext has run, so a library screen must
		// have been created first.
		return mAppContext.getExternalFilesDir(null);
	}

	/** 절전 모드에서 읽어 들인 페이지 목록 */
	public ArrayList<String> getLoadUrls() {
		// Returns the live list, not a copy; changes made through it are seen by every caller.
		return mLoadUrls;
	}

	public boolean isPowerSaveMode() {
		return g_bPowerSaveMode;
	}

	public boolean getMd5Validation() {
		return g_bMd5Validation;
	}

	public boolean getIsUseYouTube() {
		return g_bUseYouTube;
	}

	/** 이전 화면으로 돌아갈 때 넘기는 파라미터 */
	public void setBackParameter(String param) {
		mBackParameter = param;
	}

	public String getBackParameter() {
		return mBackParameter;
	}

	/**
	 * 서버 설정에 지정된 네트워크 매니저 객체 (클래스별로 한 번만 생성)
	 * @param settings 서버 설정, KEY_NETWORK_MANAGER 에 클래스 이름
	 * @return 네트워크 매니저, 생성할 수 없으면 null
	 */
	public synchronized Object getNetworkManager(HashMap<String, Object> settings) {
		// The class name is the cache key. A missing name makes forName throw, which is logged,
		// and null is returned.
		String className = (String) settings.get(KEY_NETWORK_MANAGER);
		Object manager = mNetworkManagers.get(className);
		if (manager == null) {
			try {
				// Needs a public no-argument constructor. On failure nothing is cached, so the
				// next call tries again.
				manager = Class.forName(className).newInstance();
				mNetworkManagers.put(className, manager);
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
		return manager;
	}

	/**
	 * 암호화된 페이지(.enc)는 풀지 않는다.
	 * @return 항상 false
	 */
	public boolean decryptHtmlFromFilePath(String path) {
		return false;
	}
}
