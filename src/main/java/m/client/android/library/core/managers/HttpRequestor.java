/*
 * Builds one multipart/form-data POST from queued text fields and files and streams it over
 * HttpURLConnection with a precomputed fixed length, reporting progress per file byte. Fields and
 * files are queued in order. sendMultipartPost writes all fields first, then each file with its
 * own part header, then the closing boundary. A volatile flag set by cancel is checked during the
 * upload and after the response is read.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import m.client.android.library.core.managers.HttpBinaryTransManager.HttpBinaryTransCallBack;
import m.client.android.library.core.managers.HttpBinaryTransManager.TransferProgressListener;
import m.client.android.library.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 파라미터와 파일을 multipart/form-data POST로 보낸다 (HttpURLConnection).
 * 결과는 {"HEADER":{"code":상태코드, 응답 헤더...}, "BODY":응답 JSON 객체}.
 */
public class HttpRequestor {

	private static final String CLASS_TAG = "HttpRequestor";
	private static final String CRLF = "\r\n";
	private static final String CHARSET = "UTF-8";

	private final URL mTargetUrl;
	private final HashMap<String, String> mHeaders;
	private Context mContext;

	/**
	 * These lists keep insertion order and allow repeated names, so each added field or file
	 * becomes its own part.
	 */
	private final List<Map.Entry<String, String>> mParameters = new ArrayList<Map.Entry<String, String>>();
	private final List<Map.Entry<String, File>> mFiles = new ArrayList<Map.Entry<String, File>>();
	/**
	 * Kept parallel to mFiles, so the mime type at index i belongs to file i.
	 */
	private final List<String> mFileTypes = new ArrayList<String>();
	/**
	 * Volatile, so a cancel from another thread is seen by the sending loop.
	 */
	private volatile boolean mCancelled = false;

	public HttpRequestor(URL url) {
		this(url, null);
	}

	public HttpRequestor(URL url, HashMap<String, String> headers) {
		mTargetUrl = url;
		mHeaders = headers;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void addParameter(String name, String value) {
		mParameters.add(new AbstractMap.SimpleEntry<String, String>(name, value));
	}

	public void addFile(String name, File file, String mimeType) {
		mFiles.add(new AbstractMap.SimpleEntry<String, File>(name, file));
		mFileTypes.add(mimeType);
	}

	/** 전송 취소: 보내는 중이거나 응답을 기다리는 sendMultipartPost는 IOException으로 끝난다. */
	public void cancel() {
		mCancelled = true;
	}

	/**
	 * multipart 전송. 파일 바이트를 보낸 만큼 callBack.onProgress로 알리고, webProgress이면 progress 핸들러에 msg.arg1(%)을 보낸다.
	 *
	 * @param total 보낼 파일 크기의 합 (진행률 기준)
	 * @param timeout 연결/읽기 timeout (ms)
	 * @return {"HEADER":{"code":..}, "BODY":{..}}
	 */
	public JSONObject sendMultipartPost(Activity activity, final long total, final HttpBinaryTransCallBack callBack,
			final boolean webProgress, final Handler progress, int timeout) throws IOException, JSONException {
		String boundary = "----MPFormBoundary" + System.currentTimeMillis();

		// 파라미터 부분
		ByteArrayOutputStream params = new ByteArrayOutputStream();
		for (Map.Entry<String, String> param : mParameters) {
			params.write(("--" + boundary + CRLF
					+ "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + CRLF
					+ "Content-Type: text/plain; charset=" + CHARSET + CRLF
					+ CRLF
					+ param.getValue() + CRLF).getBytes(CHARSET));
		}

		// 파일마다 앞머리
		List<byte[]> fileHeads = new ArrayList<byte[]>();
		for (Map.Entry<String, File> file : mFiles) {
			String fileName = file.getValue().getName();
			// fileHeads.size() equals the current loop index, which picks the matching mime type.
			String mimeType = mFileTypes.get(fileHeads.size());
			fileHeads.add(("--" + boundary + CRLF
					+ "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + fileName + "\"" + CRLF
					+ "Content-Type: " + mimeType + CRLF
					+ CRLF).getBytes(CHARSET));
		}
		byte[] tail = ("--" + boundary + "--" + CRLF).getBytes(CHARSET);

		// The length must match the bytes written exactly for fixed-length streaming. For example,
		// 300 bytes of fields, a 60-byte tail and one 1000-byte file with a 120-byte head give
		// 300+60+120+1000+2 = 1482.
		long contentLength = params.size() + tail.length;
		for (int i = 0; i < mFiles.size(); i++) {
			contentLength += fileHeads.get(i).length + mFiles.get(i).getValue().length() + CRLF.length();
		}

		TransferProgressListener listener = new TransferProgressListener() {
			private int lastRatio = -1;

			@Override
			public void transferred(long num) throws IOException {
				if (mCancelled) {
					throw new IOException("cancelled");
				}
				// Percentage of file bytes sent: 512 of 2048 gives 25, and a total of 0 reports
				// 100.
				int ratio = (total > 0) ? (int) (num * 100 / total) : 100;
				// Repeated percentages are dropped, so callers get at most one call per distinct
				// value.
				if (ratio == lastRatio) {
					return;
				}
				lastRatio = ratio;
				if (callBack != null) {
					callBack.onProgress((int) total, (int) num, (int) (total - num), ratio);
				}
				if (webProgress && progress != null) {
					Message msg = progress.obtainMessage();
					msg.arg1 = ratio;
					progress.sendMessage(msg);
				}
			}
		};

		HttpURLConnection conn = (HttpURLConnection) mTargetUrl.openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			if (mHeaders != null) {
				for (Map.Entry<String, String> header : mHeaders.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// 본문을 메모리에 모으지 않고 바로 보내도록 길이를 정해 둔다 (진행률이 실제 전송을 따른다)
			conn.setFixedLengthStreamingMode(contentLength);

			OutputStream out = conn.getOutputStream();
			params.writeTo(out);
			long sent = 0;
			byte[] buffer = new byte[8192];
			for (int i = 0; i < mFiles.size(); i++) {
				out.write(fileHeads.get(i));
				// Each read of up to 8192 bytes is written, added to sent and reported; sent runs
				// across all files, to match total as their sum.
				InputStream in = new FileInputStream(mFiles.get(i).getValue());
				try {
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						sent += read;
						// Throws when cancelled, which ends the upload; the finally blocks close
						// the file and disconnect.
						listener.transferred(sent);
					}
				} finally {
					in.close();
				}
				// Each file body ends with CRLF before the next boundary, and those bytes are
				// counted in contentLength.
				out.write(CRLF.getBytes(CHARSET));
			}
			out.write(tail);
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			PLog.i(CLASS_TAG, "response code[" + code + "]");

			JSONObject header = new JSONObject();
			for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
				if (field.getKey() != null && field.getValue() != null && !field.getValue().isEmpty()) {
					// Only the first value of each header is kept, and the null key that holds the
					// status line is skipped.
					header.put(field.getKey(), field.getValue().get(0));
				}
			}
			// Set after the headers are copied, so it replaces any response header named code.
			header.put("code", code);

			// 4xx/5xx이면 getInputStream이 IOException을 던진다 (호출한 쪽이 실패로 처리)
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				int read;
				while ((read = in.read(buffer)) != -1) {
					body.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}

			// A cancel during the response read is checked only here, after the whole body has
			// been read.
			if (mCancelled) {
				throw new IOException("cancelled");
			}
			JSONObject result = new JSONObject();
			result.put("HEADER", header);
			// The body must parse as a JSON object, or JSONException reaches the caller.
			result.put("BODY", new JSONObject(body.toString(CHARSET)));
			return result;
		} finally {
			// Runs on success, exception and cancel alike.
			conn.disconnect();
		}
	}
}
