package m.client.android.library.core.networks.commonnet;

/**
 * FtpClient.ftpConnect 옵션. 음수인 값은 FTPClient 기본값을 그대로 둔다.
 */
public class FtpSetupOptions {
	/** 전송량 로그(CopyStreamListener) 사용 여부 */
	public boolean isUseTransInfo = false;
	/** 전송 중 제어 채널 keep-alive(NOOP) 간격, 초 */
	public long keepAliveTimeout = -1;
	/** keep-alive 응답 대기 시간, 밀리초 */
	public int controlKeepAliveReplyTimeout = -1;
}
