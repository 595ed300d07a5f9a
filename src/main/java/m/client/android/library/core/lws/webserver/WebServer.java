package m.client.android.library.core.lws.webserver;

/**
 * 로컬 웹서버 정보 (주소만 제공한다)
 */
public class WebServer {
	/** 로컬 웹서버 port */
	public static final int PORT = 8080;

	/** "http://localhost:<port>" */
	public static String getLocalServerDomain() {
		return "http://localhost:" + PORT;
	}
}
