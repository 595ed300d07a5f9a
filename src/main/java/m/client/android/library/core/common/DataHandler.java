package m.client.android.library.core.common;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * 고정 길이 패킷용 byte buffer (big-endian)
 */
public class DataHandler {
	/**
	 * The position advances on every put and get; call rewind to read back what was written.
	 */
	private ByteBuffer m_buffer;
	// 고정 길이 문자열의 남는 자리를 채우는 byte
	private byte m_padding = 0x20;

	public DataHandler(int size) {
		m_buffer = ByteBuffer.allocate(size);
	}

	public DataHandler(byte[] data) {
		m_buffer = ByteBuffer.wrap(data);
	}

	/** padding byte 를 정하고 현재 위치부터 끝까지 채운다. */
	public void setPadding(byte padding) {
		m_padding = padding;
		// Absolute puts do not move the position, so the next put still writes at the current
		// spot.
		for (int i = m_buffer.position(); i < m_buffer.limit(); i++) {
			m_buffer.put(i, padding);
		}
	}

	/** len byte 고정 길이로 쓴다. 길면 자르고 짧으면 padding 으로 채운다. */
	public void putString(String value, int len, String encoding) throws UnsupportedEncodingException {
		byte[] bytes = value.getBytes(encoding);
		// Cut by bytes, not characters: "ABCDE" with len 3 writes "ABC"; "AB" with len 4 writes
		// "AB" and two padding bytes.
		int count = Math.min(bytes.length, len);
		m_buffer.put(bytes, 0, count);
		for (int i = count; i < len; i++) {
			m_buffer.put(m_padding);
		}
	}

	public void putInt(int value) {
		m_buffer.putInt(value);
	}

	public void putShort(short value) {
		m_buffer.putShort(value);
	}

	public void putByte(byte value) {
		m_buffer.put(value);
	}

	/** len byte 를 읽어 문자열로 */
	public String getString(int len, String encoding) throws UnsupportedEncodingException {
		// Throws BufferUnderflowException when fewer than len bytes remain.
		byte[] bytes = new byte[len];
		m_buffer.get(bytes);
		return new String(bytes, encoding);
	}

	public int getInt() {
		return m_buffer.getInt();
	}

	public short getShort() {
		return m_buffer.getShort();
	}

	public byte getByte() {
		return m_buffer.get();
	}

	/** 남은 byte 전부를 문자열로 */
	public String getStringAfterAll(String encoding) throws UnsupportedEncodingException {
		return getString(m_buffer.remaining(), encoding);
	}

	/** 읽거나 쓸 수 있는 남은 byte 수 */
	public int remainLength() {
		return m_buffer.remaining();
	}

	/** 전체 길이 */
	public int length() {
		// The limit, i.e. the allocated or wrapped size, not how much has been written.
		return m_buffer.limit();
	}

	public void rewind() {
		m_buffer.rewind();
	}

	public byte[] array() {
		return m_buffer.array();
	}

	@Override
	public String toString() {
		return new String(m_buffer.array(), 0, m_buffer.limit());
	}
}
