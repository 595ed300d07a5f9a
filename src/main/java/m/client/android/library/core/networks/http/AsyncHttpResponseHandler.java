package m.client.android.library.core.networks.http;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.networks.commonnet.util.UnicodeBOMInputStream;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Handles HTTP responses on the main looper and dispatches them to
 * overridable callbacks. Response bodies are read in background tasks.
 */
public class AsyncHttpResponseHandler extends Handler {

	/**
	 * UTF-8 until a response names a charset. getResponseBody overwrites it from the Content-Type
	 * header, and the new value stays for every later response on this handler.
	 */
	private String encodingType = "UTF-8";

	// Constants to denote each of the callback events
	private static final int RESPONSE_MESSAGE = 0;
	private static final int ERROR_MESSAGE = 1;
	private static final int START_MESSAGE = 2;
	private static final int FINISH_MESSAGE = 3;

	/**
	 * Creates a new AsyncHttpResponseHandler
	 */
	public AsyncHttpResponseHandler() {
		// Bound to the main looper, so handleMessage, onStart, onFinish and the status-only
		// onFailure run on the UI thread. onSuccess and the body-carrying onFailure run inside
		// AsyncTask.doInBackground.
		super(Looper.getMainLooper());
	}

	public AsyncHttpResponseHandler(String enctype) {
		this();
		this.encodingType = enctype;
	}

	//
	// Callbacks to be overridden, typically anonymously
	// ============================================================================

	/**
	 * Fired when the request is started, override to handle in your own code
	 */
	public void onStart() {
	}

	/**
	 * Fired when the request is completed, override to handle in your own code
	 */
	public void onFinish() {
	}

	/**
	 * Fired when a request completes successfully.
	 * 
	 * @param hd
	 *            the response headers
	 * @param content
	 *            the responded string for the request
	 */
	public void onSuccess(Header[] hd, String content) {
	}

	/**
	 * Fired when a request fails.
	 * 
	 * @param statusCode
	 *            the status code of the response or an internal error code
	 * @param error
	 *            the underlying cause of the failure
	 */
	public void onFailure(int statusCode, Throwable error) {
	}

	/**
	 * Fired when a request fails and the response body is available.
	 * 
	 * @param statusCode
	 *            the status code of the response
	 * @param error
	 *            the underlying cause of the failure
	 * @param content
	 *            the raw response body
	 */
	public void onFailure(int statusCode, Throwable error, String content) {
	}

	//
	// Pre-processing of messages. Executes inside the worker thread.
	// ============================================================================

	/**
	 * Helper method for creating the start message
	 */
	public void sendStartMessage() {
		// All four send helpers post to the same main-looper queue, so callbacks arrive in the
		// order they were sent.
		sendMessage(obtainMessage(START_MESSAGE));
	}

	/**
	 * Helper method for creating the finish message
	 */
	public void sendFinishMessage() {
		sendMessage(obtainMessage(FINISH_MESSAGE));
	}

	/**
	 * Helper method for creating response message
	 * 
	 * @param response
	 *            the response containing the body
	 */
	public void sendResponseMessage(HttpResponse response) {
		sendMessage(obtainMessage(RESPONSE_MESSAGE, response));
	}

	/**
	 * Helper method for creating error message
	 * 
	 * @param e
	 *            the exception that caused the error
	 */
	public void sendErrorMessage(Throwable e) {
		PLog.i("", "ErrorMessage:" + e.getCause());
		sendMessage(obtainMessage(ERROR_MESSAGE, e));
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case RESPONSE_MESSAGE:
			handleResponseMessage((HttpResponse) msg.obj);
			break;
		case ERROR_MESSAGE:
			handleErrorMessage((Throwable) msg.obj);
			break;
		case START_MESSAGE:
			onStart();
			break;
		case FINISH_MESSAGE:
			onFinish();
			break;
		default:
			break;
		}
	}

	/**
	 * Response Handler. Responsible for creating the response body and calling
	 * the overridden onSuccess or onFailure handlers depending on the status
	 * code that was received.
	 * 
	 * @param response
	 */
	protected void handleResponseMessage(HttpResponse response) {
		StatusLine status = response.getStatusLine();

		// Also exposed as a "status_code" header, so onSuccess sees it in hd. For example, a 200
		// response gains the header "status_code: 200".
		response.setStatusCode(status.getStatusCode());
		response.addHeader("status_code", status.getStatusCode() + "");

		// 302 and 307 are handled like success: the body is read and passed to onSuccess. This
		// test must stay ahead of the >= 300 branch.
		if ((status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) || (status.getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT)) {
			// From API 11, plain execute() runs tasks one at a time. The thread pool lets several
			// bodies be read in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ProcessResponseBodyTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, response, null, null);
			} else {
				new ProcessResponseBodyTask().execute(response, null, null);
			}
		} else if (status.getStatusCode() >= 300) {
			// A failing status calls onFailure twice: first here without the body on the UI
			// thread, then from the task with the body.
			onFailure(
					status.getStatusCode(),
					new HttpResponseException(status.getStatusCode(), status
							.getReasonPhrase()));
			new ProcessResponseFailBodyTask().execute(response, null, null);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ProcessResponseBodyTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, response, null, null);
			} else {
				new ProcessResponseBodyTask().execute(response, null, null);
			}
		}
	}

	/**
	 * Error Handler. Determines the appropriate error to send and sends it back
	 * to the callback onFailure method.
	 * 
	 * @param e
	 *            the exception that caused the error
	 */
	protected void handleErrorMessage(Throwable e) {
		// Internal codes: 9996 for a connect timeout, 9998 for a socket timeout, 9997 for any
		// other error. The body tasks also use 9997 for read errors.
		e.printStackTrace();
		// http client 네트웍 오류의 자세한 원인을 알 수 있는 문자열을 획득하려면 e.getCause()를 이용하면 된다.

		if (e instanceof ConnectTimeoutException) { // 접속시간초과(connect timeout)
													// 에러처리(네트웍 장애)
			onFailure(LibDefinitions.errstatus.ERROR_CONNECTION, new HttpResponseException(LibDefinitions.errstatus.ERROR_CONNECTION,
					LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK));
		} else if (e instanceof SocketTimeoutException) { // 응답시간초과(socket
															// timeout)
															// 에러처리(네트웍
															// 장애)
			onFailure(LibDefinitions.errstatus.ERROR_WAITING_TIMEOUT, new HttpResponseException(LibDefinitions.errstatus.ERROR_WAITING_TIMEOUT,
					LibDefinitions.messages.ERROR_MSG_WAITING_TIMEOUT));
		} else { // 그외 각종네트워크 오류
			onFailure(LibDefinitions.errstatus.ERROR_TRANSFERING_NETWORK, new HttpResponseException(LibDefinitions.errstatus.ERROR_TRANSFERING_NETWORK,
					LibDefinitions.messages.ERROR_MSG_TRANSFERING_NETWORK));
		}
	}

	protected String getResponseBody(HttpResponse response)
			throws IOException {
		// A null response, or one without a body (204, 304), yields an empty body instead of an
		// exception.
		if (response == null || response.getEntity() == null) {
			return "";
		}
		String result = "";
		StringBuffer strBuff = new StringBuffer();
		HttpEntity entity = response.getEntity();

		try {

			UnicodeBOMInputStream ubis = new UnicodeBOMInputStream(entity.getContent());
			Logger.v("detected BOM: " + ubis.getBOM().toString() );

			// ISO-8859-1 maps each byte to one char, so the bytes can be taken back unchanged below.
			InputStreamReader isr = new InputStreamReader(ubis, "ISO-8859-1");
			BufferedReader br = new BufferedReader(isr);

			// Must run before the first read, because the reader pulls bytes from ubis only
			// when it first reads.
			ubis.skipBOM();
			// Read char by char, so line terminators are kept.
			int c = br.read();
			while (c != -1) {

				strBuff.append((char) c);
				c = br.read();

			}

			br.close();
			isr.close();
			ubis.close();

			try {
				// Takes the charset parameter, so "text/html; charset=utf-8" gives "utf-8". The
				// last charset= wins. A missing header is swallowed and encodingType is left
				// unchanged.
				String contentType = entity.getContentType().getValue();
				String[] values = contentType.split(";");
				for (String value : values) {
					value = value.trim();

					if (value.toLowerCase().startsWith("charset=")) {
						encodingType = value.substring("charset=".length());
					}
				}
			} catch (Exception e) {
			}

			// The body's bytes are taken back and decoded once with encodingType.
			result = new String(strBuff.toString().getBytes("ISO-8859-1"), encodingType);

		} catch (Exception e) {
			e.printStackTrace();
			// A read failure reaches onFailure (9997) instead of an empty onSuccess.
			throw new IOException(e);
		}

		return result;
	}

	private class ProcessResponseBodyTask extends
			AsyncTask<HttpResponse, Void, Void> {
		@Override
		protected Void doInBackground(HttpResponse... params) {
			try {
				String responseBody = null;
				// Headers are read before the body stream is consumed.
				Header[] hd = params[0].getAllHeaders();
				responseBody = getResponseBody(params[0]);
				onSuccess(hd, responseBody);
			} catch (IOException e) {
				onFailure(LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK, e);
			}
			return null;
		}
	}

	private class ProcessResponseFailBodyTask extends
			AsyncTask<HttpResponse, Void, Void> {
		@Override
		protected Void doInBackground(HttpResponse... params) {
			try {
				if( params == null )
					return null;
				
				HttpResponse resp = params[0];
				StatusLine	statusLine	= resp.getStatusLine();
				onFailure( statusLine.getStatusCode(),	new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase()), getResponseBody(params[0]) );
			} catch (IOException e) {
				onFailure(LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK, e);
			}
			return null;
		}
	}
}
