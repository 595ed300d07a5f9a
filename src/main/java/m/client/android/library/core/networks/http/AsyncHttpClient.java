/*
 * Queues GET, POST, PATCH, PUT and DELETE requests onto one background thread, all sharing a
 * single Apache DefaultHttpClient and HttpContext. The constructor builds the pooled client and
 * registers a socket scheme for the given URL. When enabled, it installs a redirect handler that
 * follows only 307. It also adds interceptors that ask for gzip and transparently inflate gzip
 * bodies. Each request method builds its request, adds the caller's headers, the stored session
 * cookie and a body, then submits an AsyncHttpRequest to the single-thread executor, so requests
 * run one at a time in submission order. disconnect ends the executor and the pool, so it must be
 * the last call on an instance.
 */
package m.client.android.library.core.networks.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class AsyncHttpClient {

	/**
	 * Log tag shared by the PLog calls in this class.
	 */
	private final String CLASS_TAG = "NETWORK_PROCESSING";

	/**
	 * Header name and coding token used by both the request interceptor that asks for gzip and the
	 * response interceptor that detects it.
	 */
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String ENCODING_GZIP = "gzip";

	/**
	 * Cap on total pooled connections; the constructor separately caps each route at 20.
	 */
	private int maxConnections = 300;
	/**
	 * Always overwritten by the constructor's timeout argument, in milliseconds; setTimeout later
	 * reuses this stored value for the pool wait.
	 */
	private int socketTimeout = 5000;
	/**
	 * Charset for the connection content charset, RequestParams built in get, and string bodies;
	 * stays UTF-8 when the constructor receives null.
	 */
	private String inEncoding = "UTF-8";

	private DefaultHttpClient httpClient = null;
	private HttpContext httpContext = null;
	/**
	 * Single-thread executor, so a slow request delays every request queued after it.
	 */
	private ExecutorService threadPool;

	/**
	 * Static, so the most recently constructed instance's value is what every instance sees.
	 */
	public static boolean m_isSniSetupMode = false;
	/**
	 * Static like the SNI flag; this class reads it only inside the constructor to decide whether
	 * to install the 307 handler.
	 */
	private static boolean m_redirectEnabled = true;

	public AsyncHttpClient(String userAgent, int timeout, String pEncoding, String url, boolean m_useUntrustedCert, boolean isSniSetupMode, boolean redirectEnabled) {
		m_isSniSetupMode = isSniSetupMode;
		m_redirectEnabled = redirectEnabled;

		if (userAgent == null) { 
			userAgent = "Morpheus Platform";
		}

		if (pEncoding != null) {
			inEncoding = pEncoding;
		}

		// The same value bounds the wait for a pooled connection, the connect and each socket
		// read.
		socketTimeout = timeout;
		PLog.d(CLASS_TAG, "socketTimeout: " + socketTimeout);

		HttpParams httpParams = new BasicHttpParams();

		ConnManagerParams.setTimeout(httpParams, socketTimeout);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(20));
		ConnManagerParams.setMaxTotalConnections(httpParams, maxConnections);

		HttpConnectionParams.setConnectionTimeout(httpParams, socketTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(httpParams, userAgent);
		HttpProtocolParams.setUseExpectContinue(httpParams, false);

		HttpProtocolParams.setContentCharset(httpParams, inEncoding);

		SchemeRegistry schemeRegistry = new SchemeRegistry();

		URL parsedUrl = null;
		try {
			parsedUrl = new URL(url);
			int port = parsedUrl.getPort();
			if (port < 0) {
				port = parsedUrl.getProtocol().equals("http") ? 80 : 443; 	
			}

			SocketFactory socketFactory = CommonLibUtil.getSocketFactory(parsedUrl, m_useUntrustedCert);
			// Only the URL's own protocol is registered here, with that port as its scheme
			// default.
			schemeRegistry.register(new Scheme(parsedUrl.getProtocol(), socketFactory, port));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// When the URL cannot be parsed, both http on 80 and https on 443 are registered
			// instead.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", CommonLibUtil.getSocketFactory(parsedUrl, m_useUntrustedCert), 443));
		}

		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		threadPool = Executors.newSingleThreadExecutor();

		// The synchronized context is shared by every request on the executor thread and by
		// setCookieStore callers, so cookies and attributes persist across requests.
		httpContext = new SyncBasicHttpContext(new BasicHttpContext());
		httpClient = new DefaultHttpClient(cm, httpParams);

		// 307 타입 Redirect일 경우 Location 헤더의 URI로 redirect 되도록 Handler를 세팅함.
		if (m_redirectEnabled) {
			// When redirectEnabled is false this handler is not installed and the client's default
			// redirect handling stays in place.
			httpClient.setRedirectHandler(new RedirectHandler() {
				@Override
				public URI getLocationURI(HttpResponse response,
						HttpContext context) {
					Log.e("HttpClient", "getLocationURI");
					URI locationURI = null;
					// For any non-307 status the loop is skipped and null is returned.
					if (isRedirectRequested(response, context)) {
						Header[] allheader = response.getAllHeaders();
						for (Header h : allheader) {
							Log.e("HttpClient", "Key : " + h.getName() + " ,Value : " + h.getValue());
							try {
								// If several Location headers are present, the last one wins. With
								// none, null is returned. A malformed value also returns null. A
								// relative value is resolved against the request's URI on its host.
								if (h.getName().equals("Location")) {
									HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
									HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
									locationURI = URIUtils.resolve(URIUtils.rewriteURI(new URI(request.getRequestLine().getUri()), target), h.getValue());
								}
							} catch (Exception e) {
								Log.e("HttpClient", "getLocationURI error.");
								return null;
							}
						}
						return locationURI;
					}
					return locationURI;
				}

				@Override
				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					// Only 307 counts as a redirect here, so 301, 302 and 303 responses reach the
					// handler unchanged.
					int responseCode = response.getStatusLine().getStatusCode();
					PLog.d("HttpClient", "isRedirectRequested responseCode : " + responseCode);
					// 307 타입만 재접속하도록 한다.
					if (responseCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
						return true;
					}
					return false;
				}
			});
		}
		// gzip 응답을 요청한다.
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) {
				// A caller-supplied Accept-Encoding header is left as is; gzip is only added when
				// none exists.
				if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
					request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
				}
			}
		});
		// gzip으로 인코딩된 응답은 압축을 풀어서 읽도록 감싼다.
		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext context) {
				final HttpEntity entity = response.getEntity();
				if (entity == null) {
					return;
				}
				final Header encoding = entity.getContentEncoding();
				if (encoding != null) {
					// Content-Encoding can list several codings, and gzip is matched
					// case-insensitively; the first match wraps the entity once.
					for (HeaderElement element : encoding.getElements()) {
						if (element.getName().equalsIgnoreCase(ENCODING_GZIP)) {
							response.setEntity(new InflatingEntity(response.getEntity()));
							break;
						}
					}
				}
			}
		});


		PLog.v(CLASS_TAG, "// Network connection pool creation is success!!");
	}

	public void setTimeout (int timeOut) {
		// Changes the shared client parameters, so it affects requests executed after the call,
		// including ones already queued but not yet run.
		HttpParams httpParams = httpClient.getParams();

		ConnManagerParams.setTimeout(httpParams, socketTimeout);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
		HttpConnectionParams.setSoTimeout(httpParams, timeOut);
		// Also lets redirects revisit a URI already seen in the same execution.
		httpParams.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
	}

	public void setCookieStore(CookieStore cookieStore) {
		// Stored in the shared context, so every later request on this client reads and writes
		// this store.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	public void get(String url, AsyncHttpResponseHandler responseHandler) {
		get(url, null, null, "", responseHandler);
	}

	/**
	 * If params is null, a RequestParams is built from requestString; otherwise requestString is
	 * parsed into the given params. Either way params is non-null afterward.
	 */
	public void get(String url, RequestParams header, RequestParams params, String requestString, AsyncHttpResponseHandler responseHandler) {
		if (params == null) {
			params = new RequestParams(requestString, inEncoding);		
		} else if (requestString != null) {
			params.parseParamString(requestString);
		}

		if (params != null) {
			String paramString = params.getParamString();
			if (paramString != null && paramString.length() > 0) {
				url += "?" + paramString;
			}
		}
		// get방식은 param이 url에 붙기 때문에 entity를 set해줄 필요가 없다.
		HttpGet get = new HttpGet(url);
		if (header != null) {
			Enumeration<String> erHttpheadKeys = header.getKeys();
			while(erHttpheadKeys.hasMoreElements()) {
				String key = erHttpheadKeys.nextElement();
				// Header values are cast to String, so every value in the header params must be a
				// String.
				get.addHeader(key, (String) header.get(key));
			}
		}
		// Returns as soon as the request is queued; the outcome arrives only through
		// responseHandler.
		threadPool.execute(new AsyncHttpRequest(httpClient, httpContext, get, responseHandler));
	}

	public void post(String url, AsyncHttpResponseHandler responseHandler) {
		post(url, null, null, "", responseHandler);
	}

	/**
	 * Synchronized on this client, so concurrent post, patch, put and delete calls build and queue
	 * their requests one after another.
	 */
	public synchronized void post(String url, RequestParams httpHeadParams, RequestParams params, String requestString, AsyncHttpResponseHandler responseHandler) {
		Logger.d("target url : " + url);
		HttpPost post = new HttpPost(url);

		if (httpHeadParams != null) {
			Enumeration<String> erHttpheadKeys = httpHeadParams.getKeys();
			while(erHttpheadKeys.hasMoreElements()) {
				String key = erHttpheadKeys.nextElement();
				post.addHeader(key, (String) httpHeadParams.get(key));
			}
		}

		// 저장된 JSESSIONID가 있으면 Cookie로 설정
		String JSESSIONID = CommonLibUtil.getVariable("JSESSIONID", true);
		if (!TextUtils.isEmpty(JSESSIONID)) {
			// setHeader replaces any Cookie header the caller supplied, so a stored session id
			// always wins.
			post.setHeader("Cookie", JSESSIONID);
		}

		try {
			// A non-null params wins outright; requestString becomes the body only when params is
			// null and requestString is not blank.
			if (params != null) {
				HttpEntity entity = params.getEntity();
				if (entity != null) {
					post.setEntity(entity);
				}
			} else if (requestString != null && !requestString.trim().equals("")) {
				HttpEntity entity = new StringEntity(requestString, inEncoding);
				if (entity != null) {
					post.setEntity(entity);
				}
			}
		} catch (Exception e) {
			// A failure building the body is only logged, and the request is still queued without
			// a body.
			PLog.printTrace(e);
		}

		threadPool.execute(new AsyncHttpRequest(httpClient, httpContext, post, responseHandler));

		PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
	}

	public void patch(String url, AsyncHttpResponseHandler responseHandler) {
		patch(url, null, null, "", responseHandler);
	}

	/**
	 * Builds its request the same way as post, but also logs each header and the request string.
	 */
	public synchronized void patch(String url, RequestParams httpHeadParams, RequestParams params, String requestString, AsyncHttpResponseHandler responseHandler) {
		Logger.d("target url : " + url);
		HttpPatch patch = new HttpPatch(url);

		if (httpHeadParams != null) {
			Enumeration<String> erHttpheadKeys = httpHeadParams.getKeys();
			while(erHttpheadKeys.hasMoreElements()) {
				String key = erHttpheadKeys.nextElement();
				patch.addHeader(key, (String) httpHeadParams.get(key));
				Logger.e(key + ": " + httpHeadParams.get(key));
			}
		}

		// 저장된 JSESSIONID가 있으면 Cookie로 설정
		String JSESSIONID = CommonLibUtil.getVariable("JSESSIONID", true);
		if (!TextUtils.isEmpty(JSESSIONID)) {
			patch.setHeader("Cookie", JSESSIONID);
		}

		try {
			if (params != null) {
				HttpEntity entity = params.getEntity();
				if (entity != null) {
					patch.setEntity(entity);
				}
			} else if (requestString != null && !requestString.trim().equals("")) {
				HttpEntity entity = new StringEntity(requestString, inEncoding);
				if (entity != null) {
					patch.setEntity(entity);
				}
			}
			Logger.v("// Request Last String[" + requestString + "]");
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		threadPool.execute(new AsyncHttpRequest(httpClient, httpContext, patch, responseHandler));
	}

	public void put(String url, AsyncHttpResponseHandler responseHandler) {
		put(url, null, null, "", responseHandler);
	}

	/**
	 * Same steps as post with an HttpPut, logging the request string after the body is set.
	 */
	public synchronized void put(String url, RequestParams httpHeadParams, RequestParams params, String requestString, AsyncHttpResponseHandler responseHandler) {
		Logger.d("target url : " + url);
		HttpPut put = new HttpPut(url);

		if (httpHeadParams != null) {
			Enumeration<String> erHttpheadKeys = httpHeadParams.getKeys();
			while(erHttpheadKeys.hasMoreElements()) {
				String key = erHttpheadKeys.nextElement();
				put.addHeader(key, (String) httpHeadParams.get(key));
			}
		}

		// 저장된 JSESSIONID가 있으면 Cookie로 설정
		String JSESSIONID = CommonLibUtil.getVariable("JSESSIONID", true);
		if (!TextUtils.isEmpty(JSESSIONID)) {
			put.setHeader("Cookie", JSESSIONID);
		}

		try {
			if (params != null) {
				HttpEntity entity = params.getEntity();
				if (entity != null) {
					put.setEntity(entity);
				}
			} else if (requestString != null && !requestString.trim().equals("")) {
				HttpEntity entity = new StringEntity(requestString, inEncoding);
				if (entity != null) {
					put.setEntity(entity);
				}
			}
			PLog.v(CLASS_TAG, "// Request Last String[" + requestString + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}

		threadPool.execute(new AsyncHttpRequest(httpClient, httpContext, put, responseHandler));

		PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////");
	}

	public void delete(String url, AsyncHttpResponseHandler responseHandler) {
		delete(url, null, null, "", responseHandler);
	}

	public synchronized void delete(String url, RequestParams httpHeadParams, RequestParams params, String requestString, AsyncHttpResponseHandler responseHandler) {
		Logger.d("target url : " + url);
		// MyHttpDelete is used rather than a plain delete request so that the params or
		// requestString body below can be attached.
		MyHttpDelete delete = new MyHttpDelete(url);

		if (httpHeadParams != null) {
			Enumeration<String> erHttpheadKeys = httpHeadParams.getKeys();
			while(erHttpheadKeys.hasMoreElements()) {
				String key = erHttpheadKeys.nextElement();
				delete.addHeader(key, (String) httpHeadParams.get(key));
			}
		}

		// 저장된 JSESSIONID가 있으면 Cookie로 설정
		String JSESSIONID = CommonLibUtil.getVariable("JSESSIONID", true);
		if (!TextUtils.isEmpty(JSESSIONID)) {
			delete.setHeader("Cookie", JSESSIONID);
		}


		try {
			if (params != null) {
				HttpEntity entity = params.getEntity();
				if (entity != null) {
					delete.setEntity(entity);
				}
			} else if (requestString != null && !requestString.trim().equals("")) {
				HttpEntity entity = new StringEntity(requestString, inEncoding);
				if (entity != null) {
					delete.setEntity(entity);
				}
			}
			PLog.v(CLASS_TAG, "// Request Last String[" + requestString + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}

		threadPool.execute(new AsyncHttpRequest(httpClient, httpContext, delete, responseHandler));
		PLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////");
	}

	public void disconnect() {
		// shutdownNow interrupts a running request and drops queued ones; a request method called
		// afterward is rejected by the terminated executor.
		threadPool.shutdownNow();
		httpClient.getConnectionManager().shutdown();
		// After this, getHttpClient returns null.
		httpClient = null;
	}

	/**
	 * Wraps a gzip-coded entity so readers get decompressed bytes.
	 */
	private static class InflatingEntity extends HttpEntityWrapper {
		public InflatingEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			// Each call wraps a fresh stream from the wrapped entity in a new GZIPInputStream.
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// The decompressed size is unknown and the wrapped length is the compressed size, so
			// -1 marks the length as unknown.
			return -1;
		}
	}

	/**
	 * Exposes the shared client so callers can reach its parameters and connection manager
	 * directly.
	 */
	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Returns the shared context that holds the cookie store set by setCookieStore.
	 */
	public HttpContext getHttpContext() {
		return httpContext;
	}

	// DELETE 요청에 body를 실을 수 있도록 HttpPost를 확장한다.
	class MyHttpDelete extends HttpPost {
		public MyHttpDelete(final URI uri) {
			super(uri);
		}

		public MyHttpDelete(final String url) {
			super(url);
		}

		@Override
		public String getMethod() { return "DELETE"; }
	}
}
