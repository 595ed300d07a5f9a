package m.client.android.library.core.networks.socket.codec;

import m.client.android.library.core.common.DataHandler;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 소켓 코덱: 보낼 때는 DataHandler의 바이트를 그대로 쓰고,
 * 받을 때는 SocketResponseDecoder가 head/body/tail 길이로 패킷을 잘라 DataHandler로 넘긴다.
 */
public class SocketCodecFactory implements ProtocolCodecFactory {

	private final ProtocolEncoder encoder;
	private final ProtocolDecoder decoder;

	/**
	 * @param client 클라이언트 쪽 코덱 여부. 요청 인코더와 응답 디코더 한 벌뿐이라 값과 관계없이 같은 코덱을 쓴다.
	 */
	public SocketCodecFactory(boolean client) {
		// One encoder and one decoder per factory, shared by every session the factory serves.
		encoder = new SocketRequestEncoder();
		decoder = new SocketResponseDecoder();
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		// mina는 메시지마다 getDecoder를 부르고, 디코더는 읽기 상태(readHead 등)를 필드에 두므로 한 개를 계속 쓴다
		return decoder;
	}

	private static class SocketRequestEncoder extends ProtocolEncoderAdapter {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
			// Messages must be DataHandler; anything else fails with ClassCastException.
			DataHandler data = (DataHandler) message;
			// Writes from index 0 up to the limit, whatever the position is; unwritten bytes of an
			// allocated buffer go out as zeros.
			out.write(IoBuffer.wrap(data.array(), 0, data.length()));
		}
	}
}
