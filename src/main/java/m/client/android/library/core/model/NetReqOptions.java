package m.client.android.library.core.model;

/**
 * 통신 요청 옵션
 */
public class NetReqOptions {
	/** 거래 코드 */
	public String trCode = null;
	/** timeout(ms), -1 이면 네트워크 기본값 */
	public int timeOut = -1;
	/** http method (POST, GET, PUT, DELETE, PATCH) */
	public String method = "POST";
	/** 실시간 항목 구분 id */
	public String tagId = null;
}
