/*
 * Holds stateless helpers for MIME types, path text, build config fields, cache cleanup and memory
 * figures. Path helpers work on plain strings with no file system access. Failures in reflection
 * and JSON are logged through PLog, and the caller gets null or a partial result.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Debug;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 일반 유틸
 */
public class Utils {
	private static final String CLASS_TAG = "Utils";

	/** content:// 는 ContentResolver, 그 외는 확장자로 mime type 을 구한다. */
	public static String getMimeType(Context context, Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return context.getContentResolver().getType(uri);
		}
		return getMimeType(uri.toString());
	}

	/** 확장자로 mime type 을 구한다. (모르면 null) */
	public static String getMimeType(String path) {
		// With no dot, lastIndexOf gives -1 and the whole lowercased path is looked up; for
		// "a/b.PNG" the lookup key is "png".
		String ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}

	/**
	 * 경로의 "." , ".." 구간을 정리한다. (scheme:// 부분은 그대로)
	 * 예) file:///android_asset/res/www/html/../index.html -> file:///android_asset/res/www/index.html
	 */
	public static String makePath(String path) {
		String scheme = "";
		// The scheme, including "://", is cut off so its slashes are not treated as path parts,
		// then added back on return.
		int idx = path.indexOf("://");
		if (idx > -1) {
			scheme = path.substring(0, idx + 3);
			path = path.substring(idx + 3);
		}

		LinkedList<String> parts = new LinkedList<String>();
		// The -1 limit keeps trailing empty parts, so a trailing slash survives, and a leading
		// slash gives a leading empty part that marks the root.
		for (String part : path.split("/", -1)) {
			if (part.equals(".")) {
				continue;
			}
			if (part.equals("..") && !parts.isEmpty() && !parts.getLast().equals("..") && !parts.getLast().equals("")) {
				parts.removeLast();
				continue;
			}
			parts.add(part);
		}
		return scheme + TextUtils.join("/", parts);
	}

	/** 경로의 마지막 이름 */
	public static String getFileNameFromUrl(String url) {
		return url.substring(url.lastIndexOf("/") + 1);
	}

	/** count 개의 공백 */
	public static String getPadding(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * 앱의 BuildConfig 값 (<package>.BuildConfig.<field>)
	 * @return 값, 없으면 null
	 */
	public static Object getBuildConfigValue(Context context, String fieldName) {
		try {
			// Reads a static field by reflection from the app package's BuildConfig. Any failure,
			// such as a missing class or field, is logged and gives null.
			Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
			return clazz.getField(fieldName).get(null);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return null;
	}

	/** 앱 cache 폴더의 내용을 지운다. */
	public static void clearCache(Context context) {
		File[] files = context.getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				deleteFile(file);
			}
		}
	}

	/**
	 * Children are deleted first because a directory must be empty before it can be deleted;
	 * listFiles returns null for plain files, which ends the recursion. Failed deletes are
	 * ignored.
	 */
	private static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 메모리 정보 (JSON 문자열, 단위 KB)
	 * @param activity null 이면 시스템 가용 메모리는 빠진다.
	 */
	public static String MemoryInfo(Activity activity) {
		JSONObject data = new JSONObject();
		try {
			Runtime rt = Runtime.getRuntime();
			// Every figure is divided by 1024 to report KB, so 2,097,152 bytes becomes 2048.
			data.put("max_memory", rt.maxMemory() / 1024);
			data.put("total_memory", rt.totalMemory() / 1024);
			data.put("free_memory", rt.freeMemory() / 1024);
			data.put("native_heap_size", Debug.getNativeHeapSize() / 1024);
			data.put("native_heap_allocated", Debug.getNativeHeapAllocatedSize() / 1024);
			data.put("native_heap_free", Debug.getNativeHeapFreeSize() / 1024);
			if (activity != null) {
				ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(mi);
				data.put("avail_memory", mi.availMem / 1024);
			}
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return data.toString();
	}
}
