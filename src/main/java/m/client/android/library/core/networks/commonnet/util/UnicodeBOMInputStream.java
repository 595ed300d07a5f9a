/*
 * Wraps a stream in a 4-byte pushback buffer and peeks at its first bytes at construction to pick
 * a BOM. The peeked bytes are then pushed back, so reads start from the first byte again. skipBOM
 * drops the detected BOM bytes once, and reads and close go straight to the pushback stream.
 */
package m.client.android.library.core.networks.commonnet.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * 스트림 앞의 유니코드 BOM(UTF-8, UTF-16 LE/BE, UTF-32 LE/BE)을 찾아내고, skipBOM()으로 건너뛴다.
 * BOM을 건너뛰지 않으면 BOM 바이트도 그대로 읽힌다.
 */
public class UnicodeBOMInputStream extends InputStream {

	/** BOM 종류 */
	public static final class BOM {
		/**
		 * Has empty bytes, so skipBOM skips nothing and startsWith always matches it; it is only
		 * assigned as the fallback.
		 */
		public static final BOM NONE = new BOM(new byte[] {}, "NONE");
		public static final BOM UTF_8 = new BOM(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, "UTF-8");
		public static final BOM UTF_16_LE = new BOM(new byte[] { (byte) 0xFF, (byte) 0xFE }, "UTF-16 little-endian");
		public static final BOM UTF_16_BE = new BOM(new byte[] { (byte) 0xFE, (byte) 0xFF }, "UTF-16 big-endian");
		public static final BOM UTF_32_LE = new BOM(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00 }, "UTF-32 little-endian");
		public static final BOM UTF_32_BE = new BOM(new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF }, "UTF-32 big-endian");

		final byte[] bytes;
		private final String description;

		private BOM(byte[] bom, String description) {
			this.bytes = bom;
			this.description = description;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	private final PushbackInputStream in;
	private final BOM bom;
	private boolean skipped = false;

	public UnicodeBOMInputStream(InputStream inputStream) throws IOException {
		in = new PushbackInputStream(inputStream, 4);

		// 앞의 4바이트(모자라면 있는 만큼)를 보고 되돌려 둔다
		byte[] head = new byte[4];
		int n = 0;
		int read;
		// Reads until 4 bytes are in or the stream reports its end; a 2-byte stream leaves n at 2.
		while (n < head.length && (read = in.read(head, n, head.length - n)) > 0) {
			n += read;
		}

		// UTF-32 LE(FF FE 00 00)가 UTF-16 LE(FF FE)보다 먼저 검사되어야 한다
		if (startsWith(head, n, BOM.UTF_32_LE)) {
			bom = BOM.UTF_32_LE;
		} else if (startsWith(head, n, BOM.UTF_32_BE)) {
			bom = BOM.UTF_32_BE;
		} else if (startsWith(head, n, BOM.UTF_8)) {
			bom = BOM.UTF_8;
		} else if (startsWith(head, n, BOM.UTF_16_LE)) {
			bom = BOM.UTF_16_LE;
		} else if (startsWith(head, n, BOM.UTF_16_BE)) {
			bom = BOM.UTF_16_BE;
		} else {
			bom = BOM.NONE;
		}

		if (n > 0) {
			// Pushes the peeked bytes back; the capacity of 4 matches the most that can have been
			// read.
			in.unread(head, 0, n);
		}
	}

	private static boolean startsWith(byte[] head, int n, BOM b) {
		// A stream shorter than the BOM cannot match it, which also keeps the comparison inside
		// the bytes actually read.
		if (n < b.bytes.length) {
			return false;
		}
		for (int i = 0; i < b.bytes.length; i++) {
			if (head[i] != b.bytes[i]) {
				return false;
			}
		}
		return true;
	}

	/** 찾아낸 BOM (없으면 BOM.NONE) */
	public final BOM getBOM() {
		return bom;
	}

	/** BOM 바이트를 건너뛴다. 처음 한 번만 건너뛴다. */
	public final synchronized UnicodeBOMInputStream skipBOM() throws IOException {
		if (!skipped) {
			int len = bom.bytes.length;
			while (len > 0) {
				// skip may skip fewer bytes than asked, so it loops, and a zero result ends the
				// loop early.
				long s = in.skip(len);
				if (s <= 0) {
					break;
				}
				len -= s;
			}
			// Set even after an early stop, so a second call never skips further.
			skipped = true;
		}
		return this;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
