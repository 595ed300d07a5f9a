package m.client.android.library.core.lws.utility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * 로컬 웹서버 유틸
 */
public class Utility {

	/** 스트림을 UTF-8 Reader 로 */
	public static Reader inputStreamToReader(InputStream in) {
		// Always UTF-8, whatever the platform default charset is.
		return new InputStreamReader(in, Charset.forName("UTF-8"));
	}
}
