/*
 * Builds whole packets out of a byte stream. Each packet has a head whose length comes from the
 * "HLEN" session attribute, then a body, then a tail whose length comes from "TLEN". The delegate
 * gives the body length from the head bytes, unless "BLEN" overrides it. Bytes collect in a buffer
 * stored per session. The readHead and readBody flags let a partial packet pick up at the right
 * stage on the next call. Returning false makes CumulativeProtocolDecoder keep the unread input
 * and call again when more bytes arrive. Returning true emits one DataHandler.
 */
package m.client.android.library.core.networks.socket.codec;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.networks.socket.AsyncSocketNetwork;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class SocketResponseDecoder extends CumulativeProtocolDecoder {
	
	
	/** The class delegate Socket delegate*/
	private AsyncSocketNetwork delegate = null; 
	
	/** The decoder key */
	private static final String DELEGATE_KEY = "DELEGATE";
	private static final String DECODER_STATE_KEY = SocketResponseDecoder.class.getName() + ".STATE";
	private static final int BUFF_MAX_LENGTH = 1024 * 10;
	
	/** The decoder variable for packet decode */
	private boolean readHead;
	private boolean readBody;
	private boolean readTail;
	Integer headLen = 0;
	Integer bodyLen = 0;
	Integer tailLen = 0;
	

	private static class DecoderState {
		IoBuffer ioBuff = null;
	}

	@Override
	protected synchronized boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
			throws Exception {

		// The delegate is taken from the session when present, and otherwise the one from an
		// earlier call is kept; it must be set before a head is read, because the body length is
		// computed from it.
		AsyncSocketNetwork _delegate = (AsyncSocketNetwork) session.getAttribute(DELEGATE_KEY);
		if (null != _delegate)
			delegate = _delegate;
		// ==================== Decode state init ===============================
		DecoderState decoderState = (DecoderState) session.getAttribute(DECODER_STATE_KEY);
		// On the first call for a session, the accumulating buffer is made; auto-expand lets a
		// packet larger than 10 KB grow it instead of overflowing.
		if (decoderState == null) {
			decoderState = new DecoderState();
			session.setAttribute(DECODER_STATE_KEY, decoderState);
			decoderState.ioBuff = IoBuffer.allocate(BUFF_MAX_LENGTH);
			decoderState.ioBuff.setAutoExpand(true);
		}

		do {
			if (!in.hasRemaining())
				return false;

			if (!readHead) {
				
				// Read Head
				Integer _headLen = (Integer) session.getAttribute("HLEN");
				if (null != _headLen)
					headLen = _headLen;
				
				// When the head length is 0 or missing, the head stage is skipped and nothing is
				// added for it.
				if (null != headLen && headLen > 0) {
					// Bytes are taken only once the whole section is present, so a short read
					// leaves `in` untouched for the next call.
					if (in.remaining() < headLen)
						return false;
					else {
						byte[] _headBytes = new byte[headLen];
						in.get(_headBytes);
						decoderState.ioBuff.put(_headBytes);
						// For example, with HLEN 10, 10 head bytes are read here and the delegate
						// might return 100.
						bodyLen = delegate.getBodyLen(_headBytes);
						_headBytes = null;
						readHead = true;
					}
				}
			}

			if (!readBody) {

				// Read Body
				Integer _bodyLen = (Integer) session.getAttribute("BLEN");
				if (null != _bodyLen)
					bodyLen = _bodyLen;
				
				if (null != bodyLen && bodyLen > 0) {
					if (in.remaining() < bodyLen)
						return false;
					else {
						byte[] _bodyBytes = new byte[bodyLen];
						in.get(_bodyBytes);
						decoderState.ioBuff.put(_bodyBytes);
						_bodyBytes = null;
						readBody = true;
					}
				}
			}
		} while (readTail);

		// Read Tail
		Integer _tailLen = (Integer) session.getAttribute("TLEN");
		if (null != _tailLen)
			tailLen = _tailLen;
		
		if (null != tailLen && tailLen > 0) {
			if (in.remaining() < tailLen)
				return false;
			else {
				byte[] _tailBytes = new byte[tailLen];
				in.get(_tailBytes);
				decoderState.ioBuff.put(_tailBytes);
				_tailBytes = null;
			}
		}
		
		// With a 10-byte head, a 100-byte body and a 2-byte tail, flip sets the limit to 112, so
		// _packet holds exactly that frame; clear then empties the buffer for the next one.
		decoderState.ioBuff.flip();
		byte[] _packet = new byte[decoderState.ioBuff.limit()];
		decoderState.ioBuff.get(_packet);
		DataHandler dh = new DataHandler(_packet);
		dh.rewind();
		out.write(dh);
		decoderState.ioBuff.clear();

		// The flags are reset so the next packet starts again at its head.
		readHead = false;
		readBody = false;
		readTail = false;
		
		System.out.println("---> Read completed!!!!!!!!!");
		
		return true;
	}

	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
			throws Exception {
		
	}
	
	
}
