package m.client.android.library.core.networks.http;

import m.client.android.library.core.utils.PLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * AsyncHttpClient의 executor에서 실행되는 요청 하나.
 * start -> 응답(entity는 handler가 읽도록 그대로 둔다) 또는 오류 -> finish 순서로 handler에 알린다.
 */
class AsyncHttpRequest implements Runnable {

	private final String CLASS_TAG = "NETWORK_PROCESSING";

	private final DefaultHttpClient client;
	private final HttpContext context;
	private final HttpUriRequest request;
	private final AsyncHttpResponseHandler responseHandler;

	public AsyncHttpRequest(DefaultHttpClient client, HttpContext context, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
		this.client = client;
		this.context = context;
		this.request = request;
		this.responseHandler = responseHandler;
	}

	@Override
	public void run() {
		// Start and finish are sent on both paths: start, then the response or the error, then
		// finish.
		responseHandler.sendStartMessage();
		try {
			HttpResponse response = client.execute(request, context);
			// The entity is left open for the handler to read.
			responseHandler.sendResponseMessage(response);
		} catch (Exception e) {
			// 원래 예외를 그대로 넘긴다: handler가 종류(ConnectTimeout/SocketTimeout/기타)로 오류 코드를 정한다.
			PLog.i(CLASS_TAG, "// Request failed [" + request.getURI() + "] " + e);
			responseHandler.sendErrorMessage(e);
		}
		// Reached after either branch, because every Exception, including one from
		// sendResponseMessage, is caught above.
		responseHandler.sendFinishMessage();
	}
}
