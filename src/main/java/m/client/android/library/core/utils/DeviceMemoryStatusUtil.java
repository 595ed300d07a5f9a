package m.client.android.library.core.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * 저장소 가용 공간
 */
public class DeviceMemoryStatusUtil {

	/** 내부 저장소(data) 가용 byte 수 - 앱 files 폴더가 있는 영역 */
	public static long getAvailableInternalMemorySize() {
		Context context = CommonLibHandler.getInstance().getApplicationContext();
		// Falls back to the data directory when no application context has been set yet, since
		// AbstractActivity stores it only in onCreate.
		File path = context != null ? context.getFilesDir() : Environment.getDataDirectory();
		return path.getUsableSpace();
	}

	/** 외부 저장소 가용 byte 수 (사용할 수 없으면 0) */
	public static long getAvailableExternalMemorySize() {
		// Only MEDIA_MOUNTED counts, so read-only or unmounted storage reports 0.
		if (!externalMemoryAvailable()) {
			return 0;
		}
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
