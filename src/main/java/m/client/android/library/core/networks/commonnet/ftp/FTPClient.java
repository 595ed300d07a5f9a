package m.client.android.library.core.networks.commonnet.ftp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.net.io.CRLFLineReader;

/**
 * commons-net FTPClient에 제어 채널 인코딩(UTF-8 / EUC-KR) 전환만 더한 클라이언트.
 */
public class FTPClient extends org.apache.commons.net.ftp.FTPClient {

	private static final String ENCODING_UTF8 = "UTF-8";
	private static final String ENCODING_EUCKR = "EUC-KR";

	/**
	 * 제어 채널 인코딩을 UTF-8 <-> EUC-KR로 바꾼다 (UTF-8이 아니면 UTF-8로).
	 * 연결된 상태이면 제어 채널의 reader/writer를 새 인코딩으로 다시 만들어 다음 명령부터 적용한다.
	 */
	public void toggleControlEncodingType() throws IOException {
		// Any encoding other than UTF-8 switches to UTF-8, so the setting only alternates after
		// the first call.
		if (ENCODING_UTF8.equalsIgnoreCase(getControlEncoding())) {
			setControlEncoding(ENCODING_EUCKR);
		} else {
			setControlEncoding(ENCODING_UTF8);
		}

		// The reader and writer were built with the old encoding, so they are rebuilt on the same
		// socket streams.
		if (isConnected()) {
			_controlInput_ = new CRLFLineReader(new InputStreamReader(_input_, getControlEncoding()));
			_controlOutput_ = new BufferedWriter(new OutputStreamWriter(_output_, getControlEncoding()));
		}
	}
}
