/*
 * Handles JSON responses. Redirects (302, 307) and statuses below 300 are read on a background
 * task, which delivers the raw body string and then the value parsed from it. Any other status of
 * 300 or more only triggers onFailure with an HttpResponseException, and its body is never read.
 * Because the callbacks run inside doInBackground, they run off the main thread.
 */
package m.client.android.library.core.networks.http;

import android.os.AsyncTask;

import java.io.IOException;

import m.client.android.library.core.common.LibDefinitions;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONTokener;

public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {
	
	/**
	 * Overrides the base dispatch so that error statuses skip the body-reading task, and the task
	 * is always started with plain execute().
	 */
	@Override
	protected void handleResponseMessage(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		response.setStatusCode(status.getStatusCode());
		response.addHeader("status_code", status.getStatusCode()+"");
		
		if ((status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) || (status.getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT)) {
			new GetResponseTask().execute(response);
		} else if(status.getStatusCode() >= 300) {
			onFailure(status.getStatusCode(), new HttpResponseException(
					status.getStatusCode(), status.getReasonPhrase()));
		} else {
			new GetResponseTask().execute(response);
	    }
	}

	class GetResponseTask extends AsyncTask<HttpResponse, Void, Void> {
		@Override
		protected Void doInBackground(HttpResponse... params) {
			try {
				HttpResponse response = params[0];
				String responseBody = getResponseBody(response);
				// The raw body string goes to onSuccess(Header[], String) as in the base handler,
				// and only the parsed value (JSONObject, JSONArray, String, Number, Boolean or
				// JSONObject.NULL) to onSuccess(Object).
				onSuccess(response.getAllHeaders(), responseBody);
				// The string callback has already run when parsing happens. An empty or malformed
				// body then throws JSONException, which also reaches onFailure with
				// ERROR_INTERNAL_NETWORK.
				Object jsonResponse = new JSONTokener(responseBody).nextValue();
				onSuccess(jsonResponse);
			} catch (JSONException e) {
				onFailure(LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK, e);
			} catch (IOException e) {
				onFailure(LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK, e);
			}
			return null;
		}
	}
	
	/**
	 * Override to receive the parsed JSON value. It is called only when both reading and parsing
	 * succeed.
	 */
	public void onSuccess(Object response) {}
}
