/*
 * Receives the library's HTTP results for the example. A response or an error is printed and then
 * releases a one-shot latch that the example waits on. The request-building hooks return empty
 * JSON or null.
 */
package m.client.android.example;

import java.util.concurrent.CountDownLatch;

import org.apache.http.Header;
import org.json.JSONObject;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;

/** The app's HTTP network: prints what the library hands to getResponseData. */
public class AppHttpNetwork extends AsyncHttpNetwork {
	/**
	 * Either callback counts it down, and a count of 1 means the first result ends the wait.
	 */
	final CountDownLatch done = new CountDownLatch(1);

	@Override
	public void getResponseData(Header[] responseHeader, String responseString, int recvPacketId) {
		for (Header header : responseHeader) {
			// Only a header named status_code is printed; all other headers are ignored.
			if (header.getName().equals("status_code")) {
				System.out.println("4. GET answered: status_code " + header.getValue() + ", body " + responseString);
			}
		}
		done.countDown();
	}

	@Override
	public void handlingError(int errCode, String errMessage, int recvPacketId) {
		System.out.println("4. GET failed: " + errCode + " " + errMessage);
		done.countDown();
	}

	/**
	 * Does nothing when called.
	 */
	@Override
	public void requestData(String encryptionMode, DataHandler requestData, String connectionUrl, Object srcParam, NetReqOptions netReqOptions) {
	}

	@Override
	public JSONObject setRequestHttpHeader(String connectionUrl, NetReqOptions netReqOptions, int recvPacketId) {
		return new JSONObject();
	}

	@Override
	public JSONObject setRequestHeader(String connectionUrl, int recvPacketId, NetReqOptions netReqOptions) {
		return new JSONObject();
	}

	@Override
	public String setRequestData(JSONObject requestJson, DataHandler dataInfo, NetReqOptions netReqOptions, int recvPacketId) {
		return null;
	}

	@Override
	public void disconnect() {
		// Delegates to the library's netDisconnect.
		netDisconnect();
	}
}
