/*
 * Abstract base for HTTP traffic that owns one shared AsyncHttpClient and leaves building requests
 * and parsing replies to subclasses. Callers set defaults with initFoundationInfo, then call
 * connect, which creates or reuses the client and moves cookies between the WebView CookieManager
 * and the client's cookie store. requestAndReceiveData uses httpClient without a null check, so
 * connect must have run first. It merges headers and query parameters, settles the URL and
 * timeout, and sends by method. Each response callback copies cookies back to the WebView, then
 * hands the body to getResponseData or the status to handlingError.
 */
package m.client.android.library.core.networks.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.lws.utility.Utility;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * 비동기 Http 통신 Manager 
 * 	- Asynchronous Http Client library를 사용 하는 클래스 
 */
public abstract class AsyncHttpNetwork {
	/**
	 * Log tag passed to every PLog call in this class.
	 */
	private final String	CLASS_TAG								= "NETWORK_PROCESSING";
	
	/**
	 * Shared client: null until connect or extendRequestAndReceiveData creates it, and set back to
	 * null by netDisconnect.
	 */
	protected AsyncHttpClient httpClient						= null;
	protected String _agent										= null;
	protected String _defaultConnectionURL						= null;
	protected int _timeout										= 0;
	protected String _encoding									= null;
	protected String _resourceUpdateUri							= null;

	/**
	 * Every response callback below resets this to -1.
	 */
	private int connectionCount									= -1; // 연결된 갯수

	Timer wTimer												= null;

	/**
	 * When true, each connect builds a fresh client but carries over the old client's cookie
	 * store; when false, one client is reused across connects.
	 */
	protected boolean oneTimeConnectClient						= false;
	/**
	 * These flags are read only when an AsyncHttpClient is constructed, so a change takes effect
	 * at the next client creation, not on a live client.
	 */
	protected boolean m_useUnTrustedCert						= false;
	protected boolean m_sniSetupMode							= false;
	protected boolean m_redirectEnabled							= true;
	protected Context m_context;
	protected boolean m_useSelfTrustedCert						= false;
	

	/**
	 * Applies only to a client created after this call.
	 */
	protected void setUpSniMode(boolean isSniMode) {
		m_sniSetupMode = isSniMode;
	}
	
	protected void enableRedirectHandler(boolean bEnable) {
		m_redirectEnabled = bEnable;
	}
	
	protected void setContext(Context context) {
		m_context = context;
	}
	
	/**
	 * Only the first call with a non-null URL takes effect; later calls are ignored while
	 * _defaultConnectionURL is set, though resetConnectionUrl can still replace the URL.
	 */
	public void initFoundationInfo(String defaultConnectionURL, String agent, int timeout, String encoding, String resourceUpdateURL) {
		if(_defaultConnectionURL == null) {
			_defaultConnectionURL = defaultConnectionURL;
			_agent = agent;
			_timeout = timeout;
			_encoding = encoding;
			_resourceUpdateUri = resourceUpdateURL;
		}
	}

	// Connection pool for connection fail over
	public synchronized boolean connect(int recvPacketId) {
		// Stays null when no client existed, which makes setCookieSync import cookies from the
		// WebView instead of reusing a store.
		CookieStore cookiStore = null;
		// With no network, the error goes to the subclass, disconnect is called, and false is
		// returned without touching httpClient.
		boolean result = CommonLibUtil.isAvailableNetwork();
		
		if(result) {
			if(!oneTimeConnectClient) {
				if(httpClient != null) {
					PLog.v(CLASS_TAG, "// Network connection pool is already created");
					// Keeping the existing store preserves session cookies when the client is
					// reused.
					cookiStore = httpClient.getHttpClient().getCookieStore();
				} else {
					// First connect in reuse mode: the client is built once from the current
					// fields.
					httpClient = new AsyncHttpClient(_agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled);
				}
			} else {
				if(httpClient != null) {
					PLog.v(CLASS_TAG, "// Network connection pool is already created");
					cookiStore = httpClient.getHttpClient().getCookieStore();
	
					// Need to strongly release previous instance
					httpClient = null;
				}
				// One-time mode: always a new client, even when one existed, so changed flags or
				// timeout apply here.
				httpClient = new AsyncHttpClient( _agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled);
				// Closes connections idle for at least one minute in the new client's connection
				// manager.
				httpClient.getHttpClient().getConnectionManager().closeIdleConnections(1, TimeUnit.MINUTES); // 1 min
			}
			
			setCookieSync(cookiStore);
			
		} else {
			this.handlingError(LibDefinitions.errstatus.ERROR_CONNECTION, LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK, recvPacketId);
			this.disconnect();
			return result;
		}
		
		return result;
	}

	/**
	 * Overrides the URL even after initFoundationInfo has locked the other defaults.
	 */
	public void resetConnectionUrl(String realChooseUrl) {
		this._defaultConnectionURL = realChooseUrl;
	}

	public String getConnectionUrl() {
		return _defaultConnectionURL;
	}

	/**
	 * After this, requestAndReceiveData needs another connect, but getHttpClient and
	 * getHttpContext return null.
	 */
	public void netDisconnect() {

		if(httpClient != null) {
			httpClient.disconnect();
			httpClient = null;
		}
	}
	
	/**
	 * Given a store, it is attached as is; otherwise the WebView cookie string for the default URL
	 * is parsed into client cookies.
	 */
	private void setCookieSync(CookieStore cookiStore) {
		if(cookiStore != null) {
			httpClient.getHttpClient().setCookieStore(cookiStore);
		} else {
			CookieStore cookieStore = null;
			
			String strCookie = CookieManager.getInstance().getCookie(_defaultConnectionURL);
			if(strCookie != null) {
				// WebView returns cookies as "a=1; b=2", so splitting on ";" yields one name=value
				// piece per cookie.
				String[] keyValueSets = strCookie.split(";");
				cookieStore = httpClient.getHttpClient().getCookieStore();
				for(String cookie : keyValueSets) {
					if(!TextUtils.isEmpty(cookie)) {
						try {
							// " b=2" gives key "b" and value "2"; a piece without "=" makes
							// substring(0, -1) throw, and the catch skips just that cookie.
							int index = cookie.indexOf("=");
							String key = cookie.substring(0, index).trim();
							String value =cookie.substring(index + 1).trim();
	
							String[] domain = _defaultConnectionURL.replaceAll("/", "").split(":");
	
							BasicClientCookie _cookie = new BasicClientCookie(key, value);
							_cookie.setDomain(domain[1]);
							_cookie.setPath("/");
	
							httpClient.getHttpClient().getCookieStore().addCookie(_cookie);
							cookieStore.addCookie(_cookie);
						} catch(Exception e) {
							// continue running!
						}
					}
				}
				
				HttpContext localContext = new BasicHttpContext();
				localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				// Attaches the filled store to the wrapper so later requests send these cookies.
				httpClient.setCookieStore(cookieStore);
			}
		}
	}

	/**
	 * request data and receive response
	 * 
	 * @param connectionUrl
	 * @param handleHttpHeader
	 * @param params
	 * @param requestString
	 * @param netReqOptions
	 * @param packetSeq
	 */
	public synchronized void requestAndReceiveData(String connectionUrl, JSONObject handleHttpHeader, RequestParams params,
			String requestString, final NetReqOptions netReqOptions, final int packetSeq) {
		
		RequestParams httpHeadParams = new RequestParams(_encoding);
		String method = null;
		int timeOut = 0;
		// handleHttpHeader must be non-null: keys() runs outside the try, so a null header object
		// throws to the caller.
		Iterator<String> httpheadKeys = handleHttpHeader.keys();
		String key = null;
		try {
			if(httpheadKeys == null) {
				PLog.i(CLASS_TAG, "// httpheadKeys is null");
				this.handlingError(LibDefinitions.errstatus.ERROR_INTERNAL_NETWORK, LibDefinitions.messages.ERROR_MSG_INTERNAL_NETWORK, packetSeq);
				
				return;
			}
			// Extract http header
			while (httpheadKeys.hasNext()) {
				// Each header entry is copied as a string into httpHeadParams.
				key = httpheadKeys.next();
				// Set http header params
				httpHeadParams.put(key, handleHttpHeader.getString(key));
			}

			// A stored JSESSIONID value is sent as a Cookie header after the caller's headers are
			// added.
			if(!TextUtils.isEmpty(CommonLibUtil.getVariable("JSESSIONID", true))) {
				httpHeadParams.put("Cookie", CommonLibUtil.getVariable("JSESSIONID", true));
			}

			int posQt = connectionUrl.indexOf("?");
			String urlString = null;
			String paramString = null;
			
			if(posQt > -1) {
				urlString = connectionUrl.substring(0, posQt);
				paramString = connectionUrl.substring(posQt + 1);
				if(connectionUrl.length() > posQt) {
					if(params == null) {
						params = new RequestParams(paramString, _encoding);
					} else if(paramString != null) {
						params.parseParamString(paramString);
					}
				}
				connectionUrl = urlString;
			}
			if(connectionUrl.trim().equals("")) {
				connectionUrl = _defaultConnectionURL;
				
				if(_resourceUpdateUri != null && netReqOptions.trCode != null) {
					connectionUrl = connectionUrl + netReqOptions.trCode;
				}
			}
			
			// The scheme is searched anywhere in the string, not only at its start; without one
			// the request is reported as a URL error and not sent.
			if((connectionUrl.indexOf("http://") < 0) && (connectionUrl.indexOf("https://") < 0)) {
				handlingError(LibDefinitions.errstatus.ERROR_URL, LibDefinitions.messages.ERROR_MSG_URL_ERROR, packetSeq);
				return;
			}
		} catch(Exception e) {
			// Any other exception in the header or URL step is only logged, and the request is
			// still sent with whatever state was built.
			PLog.printTrace(e);
		}
		
		// Check for setting timeout value
		timeOut = netReqOptions.timeOut;
		// -1 means "use the default": with timeOut -1 and _timeout 30000, 30000 is used.
		if(timeOut == -1) {
			timeOut = _timeout;
		}
		
		final int finTimeOut = timeOut;
		// The timeout is set on the shared client, so it also applies to later requests that do
		// not set their own.
		httpClient.setTimeout(finTimeOut);
		method = netReqOptions.method;
		
		// Only the five methods below are sent; a null or other method sends nothing and no
		// callback or error is raised.
		if((method != null)&&(method.equals("POST"))) {
			httpClient.post(connectionUrl, httpHeadParams, params, requestString,
				new AsyncHttpResponseHandler(_encoding) {

					@Override
					public void onFinish() {
						// Resets the counter whether the request succeeded or failed.
						connectionCount = -1;
					}

					@Override
					public void onSuccess(Header[] hd, String response) {
						connectionCount = -1;
						try {
							// Order: client cookies go to the WebView before the subclass parses
							// the body, then the response headers go to CommonLibUtil.setCookie;
							// an exception in any step is logged and the rest are skipped.
							setCookies();
							getResponseData(hd, response, packetSeq);
							CommonLibUtil.setCookie(hd);
						} catch (Exception e) {
							PLog.printTrace(e);
						}
						
					}

					@Override
					public void onFailure(int statusCode, Throwable error) {
						PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode
								+ "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						
						// The two-argument failure goes to the abstract handlingError, which every
						// subclass implements.
						AsyncHttpNetwork.this.handlingError(statusCode, error.getLocalizedMessage(), packetSeq);
					}
					
					@Override
					public void onFailure(int statusCode, Throwable error, String contents) {
						PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode
								+ "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
						connectionCount = -1;
						
						// Failure with a body goes to the four-argument handlingError, which does
						// nothing unless a subclass overrides it.
						AsyncHttpNetwork.this.handlingError(statusCode, error.getLocalizedMessage(), contents, packetSeq);
					}
					
			});
		} else if((method != null)&&(method.equals("GET"))) {
			// Same callback flow as POST, sent as GET.
			httpClient.get(connectionUrl, httpHeadParams, params, requestString,
					new AsyncHttpResponseHandler(_encoding) {

						@Override
						public void onFinish() {
							connectionCount = -1;
						}

						@Override
						public void onSuccess(Header[] hd, String response) {
							connectionCount = -1;
							try {
								setCookies();
								getResponseData(hd, response, packetSeq);
								CommonLibUtil.setCookie(hd);
							} catch (Exception e) {
								PLog.printTrace(e);
							}
						}

						@Override
						public void onFailure(int statusCode, Throwable error) {
							PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode
									+ "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
							connectionCount = -1;
							
							AsyncHttpNetwork.this.handlingError(statusCode, error.getLocalizedMessage(), packetSeq);
						}
						
						@Override
						public void onFailure(int statusCode, Throwable error, String contents) {
							PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode
									+ "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
							connectionCount = -1;
							AsyncHttpNetwork.this.handlingError(statusCode, error.getLocalizedMessage(), contents, packetSeq);
						}

			});
		} else if((method != null)&&(method.equals("PUT"))) {
			// Same callback flow as POST, sent as PUT; errors in the success path go to
			// printStackTrace rather than PLog.
			httpClient.put(connectionUrl, httpHeadParams, params, requestString,
					new AsyncHttpResponseHandler(_encoding) {

						@Override
						public void onFinish() {
							connectionCount = -1;
						}

						@Override
						public void onSuccess(Header[] hd, String response) {
							connectionCount = -1;
							try {
								setCookies();
								getResponseData(hd, response, packetSeq);
								CommonLibUtil.setCookie(hd);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailure(int statusCode, Throwable error) {
							PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode
									+ "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
							connectionCount = -1;
							AsyncHttpNetwork.this.handlingError(statusCode, error.getLocalizedMessage(), packetSeq);
						}
						
						@Override
						public void onFailure(int statusCode, Throwable error, String contents) {
							PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode
									+ "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
							connectionCount = -1;
							AsyncHttpNetwork.this.handlingError(statusCode, error.getLocalizedMessage(), contents, packetSeq);
						}
					});
		} else if((method != null)&&(method.equals("DELETE"))) {
			// Same callback flow as PUT, sent as DELETE.
			httpClient.delete(connectionUrl, httpHeadParams, params, requestString,
					new AsyncHttpResponseHandler(_encoding) {

						@Override
						public void onFinish() {
							connectionCount = -1;
						}

						@Override
						public void onSuccess(Header[] hd, String response) {
							connectionCount = -1;
							try {
								setCookies();
								getResponseData(hd, response, packetSeq);
								CommonLibUtil.setCookie(hd);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailure(int statusCode, Throwable error) {
							PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode
									+ "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
							connectionCount = -1;
							AsyncHttpNetwork.this.handlingError(statusCode, error.getLocalizedMessage(), packetSeq);
						}
						
						@Override
						public void onFailure(int statusCode, Throwable error, String contents) {
							PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode
									+ "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
							connectionCount = -1;
							AsyncHttpNetwork.this.handlingError(statusCode, error.getLocalizedMessage(), contents, packetSeq);
						}
					});
		} else if((method != null)&&(method.equals("PATCH"))) {
			// Same callback flow as POST, sent as PATCH.
			httpClient.patch(connectionUrl, httpHeadParams, params, requestString,
					new AsyncHttpResponseHandler(_encoding) {

						@Override
						public void onFinish() {
							connectionCount = -1;
						}

						@Override
						public void onSuccess(Header[] hd, String response) {
							connectionCount = -1;
							try {
								setCookies();
								getResponseData(hd, response, packetSeq);
								CommonLibUtil.setCookie(hd);
							} catch (Exception e) {
								PLog.printTrace(e);
							}
						}
						
						@Override
						public void onFailure(int statusCode, Throwable error) {
							PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode
									+ "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
							connectionCount = -1;
							AsyncHttpNetwork.this.handlingError(statusCode, error.getLocalizedMessage(), packetSeq);
						}
						
						@Override
						public void onFailure(int statusCode, Throwable error, String contents) {
							PLog.i(CLASS_TAG, "// Received data is failed error code[" + statusCode
									+ "], message[" + error.getLocalizedMessage() + "], time out[" + finTimeOut + "]");
							connectionCount = -1;
							AsyncHttpNetwork.this.handlingError(statusCode, error.getLocalizedMessage(), contents, packetSeq);
						}
			});
		}

	}
	
	/**
	 * Always sends a POST with no query parameters; it skips the network check, cookie sync and
	 * URL handling, and the caller's handler gets the callbacks directly, so setCookies and
	 * getResponseData are not run.
	 */
	public void extendRequestAndReceiveData(String connectionUrl
									, RequestParams httpHeadParams
									, String requestString
									, AsyncHttpResponseHandler asyncHttpResHandle) {
		if(httpClient == null) {
			// Lazily creates a client when connect has not run, without loading WebView cookies.
			httpClient = new AsyncHttpClient(_agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled);
		}
		httpClient.post(connectionUrl, httpHeadParams, null, requestString, asyncHttpResHandle);
	}
	
	/**
	 * The call is blocking, so it must not run on the main thread. The response keeps its line
	 * breaks.
	 */
	public String directUrlConnection(String connectionUrl, Parameters params, String targetDataEncoding) throws Exception {
		String ret = null;
		// The URL's bytes in the platform charset are decoded again with targetDataEncoding before
		// opening.
		String targetUrl = new String(connectionUrl.getBytes(), targetDataEncoding);

		URL _url = new URL(targetUrl);
		URLConnection conn = _url.openConnection();
		// Output is enabled even when no parameters are written.
		conn.setDoOutput(true);

		OutputStreamWriter wr = null;
		// With parameters, the param string is written as the request body on this connection.
		if(params != null) {
			// deliver post parameters
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(params.getParamString());
			wr.flush();
		}

		// receive data set; with post parameters the response belongs to the same connection
		BufferedReader in = new BufferedReader(Utility.inputStreamToReader(
				params != null ? conn.getInputStream() : _url.openStream()));
		StringBuffer sb = new StringBuffer();
		int c;
		// Reads one char at a time until end of stream, so line breaks stay in the result.
		while((c = in.read()) != -1) {
			sb.append((char) c);
		}
		ret = sb.toString();

		PLog.i("directConnectionUrl", "directConnectionUrl[" + ret + "]");

		// The reader is closed before the writer; both close only when the read completes without
		// an exception.
		in.close();

		if(wr != null) wr.close();

		return ret;
	}

	// override point
	/**
	 * request data
	 * 
	 * @param encryptionMode
	 * @param requestData
	 * @param connectionUrl
	 * @param srcParam
	 * @param netReqOptions
	 */
	public abstract void requestData(String encryptionMode, DataHandler requestData,
			String connectionUrl, Object srcParam, NetReqOptions netReqOptions);

	/**
	 * set request http header object
	 * 
	 * @return JSONObject
	 */
	public abstract JSONObject setRequestHttpHeader(String connectionUrl, NetReqOptions netReqOptions, int recvPacketId);

	/**
	 * set user header data
	 * 
	 * @param String
	 * @param int, NetReqOptions
	 * @return JSONObject
	 */
	public abstract JSONObject setRequestHeader(String connectionUrl, int recvPacketId, NetReqOptions netReqOptions);

	/**
	 * set request data
	 * 
	 * @param requestJson
	 * @param dataInfo
	 * @param netReqOptions
	 * @param recvPacketId
	 * @return String
	 */
	public abstract String setRequestData(JSONObject requestJson, DataHandler dataInfo,
			NetReqOptions netReqOptions, int recvPacketId);

	/**
	 * get response data
	 * 
	 * @param responseHeader
	 * @param responseString
	 * @param recvPacketId
	 */
	public abstract void getResponseData(Header[] responseHeader, String responseString, int recvPacketId);

	/**
	 * error handling function
	 * 
	 * @param errCode
	 * @param errMessage
	 */
	public void handlingError(int errCode, String errMessage, String errData, int recvPacketId) {}
	
	/**
	 * Called for no network, bad URLs, missing headers and HTTP failures, with the packet id of
	 * the request.
	 */
	public abstract void handlingError(int errCode, String errMessage, int recvPacketId);

	public abstract void disconnect();
	
	/**
	 * Returns null before connect or after netDisconnect.
	 */
	public DefaultHttpClient getHttpClient() {
		if(httpClient != null) {
			return httpClient.getHttpClient();
		}
		
		return null;
	}
	
	/**
	 * Same null rule as getHttpClient.
	 */
	public HttpContext getHttpContext() {
		if(httpClient != null) {
			return httpClient.getHttpContext(); 
		}
		
		return null;
	}

	/**
	 * Runs only when the global cookie flag is on; every cookie in the client store is pushed to
	 * the WebView CookieManager under its own domain.
	 */
	private void setCookies() {
		try {
			if((httpClient != null) && (CommonLibHandler.getInstance().g_bUsingHttpCookie)) {
				List<Cookie> cookies = httpClient.getHttpClient().getCookieStore().getCookies();
				if(cookies != null && !cookies.isEmpty()) {
					CookieManager cookieManager = CookieManager.getInstance();
					Cookie sessionInfo = null;
					String cookieString = null;
					
					for(int i=0; i<cookies.size(); i++) {
						sessionInfo = cookies.get(i);
						// A cookie named SID with value 42 and path "/" becomes "SID=42; path=/".
						cookieString = sessionInfo.getName() + "=" + sessionInfo.getValue() + "; path=" + sessionInfo.getPath();
						cookieManager.setCookie(sessionInfo.getDomain(), cookieString);
						// Syncs after each cookie, so the WebView store is updated cookie by
						// cookie.
						CookieSyncManager.getInstance().sync();
					}
					
					PLog.i(CLASS_TAG, "// Set Cookie Count [" + cookies.size() + "]");
				}
			}
		} catch (Exception e) {
			// A failure here is printed and swallowed, so response handling still continues.
			e.printStackTrace();
		}
	}
}
