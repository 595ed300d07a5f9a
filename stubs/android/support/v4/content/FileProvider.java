/*
 * Stand-in for the support library's android.support.v4.content.FileProvider (the served
 * support-v4 lacks it): only getUriForFile, building a content://<authority>/<path> Uri.
 */
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

	/**
	 * FileProvider maps configured roots; this stub uses the raw absolute path.
	 */
	public static Uri getUriForFile(Context context, String authority, File file) {
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath(Uri.fromFile(file.getAbsoluteFile()).getEncodedPath()).build();
	}
}
