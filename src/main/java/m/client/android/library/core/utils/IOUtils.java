package m.client.android.library.core.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 입출력 경로 유틸
 */
public class IOUtils {

	/**
	 * content:// Uri 의 실제 파일 경로 (MediaStore DATA), 그 외 경로는 그대로 돌려준다.
	 */
	public static String getRealPath(Context context, String path) {
		if (!path.startsWith("content://")) {
			return path;
		}

		String realPath = path;
		Cursor cursor = context.getContentResolver().query(Uri.parse(path),
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				realPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
			cursor.close();
		}
		return realPath;
	}
}
