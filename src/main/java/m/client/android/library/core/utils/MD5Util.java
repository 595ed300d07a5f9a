/*
 * Computes MD5 digests as lowercase hex, either streamed from a file or over a byte array; both
 * paths share one digest factory and one hex encoder.
 */
package m.client.android.library.core.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 (16진수 소문자 문자열)
 */
public class MD5Util {

	/** 파일 내용의 MD5 */
	public static String getDigest(String path) throws IOException {
		MessageDigest md = getMessageDigest();
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int read;
			// read can return fewer bytes than the buffer holds, so only the first read bytes are
			// fed to the digest.
			while ((read = in.read(buffer)) != -1) {
				md.update(buffer, 0, read);
			}
		} finally {
			// Closing in finally releases the file even when a read throws.
			in.close();
		}
		return toHex(md.digest());
	}

	public static String getMD5Hash(byte[] data) {
		return toHex(getMessageDigest().digest(data));
	}

	private static MessageDigest getMessageDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a required algorithm on Java platforms, so this is wrapped as unchecked
			// rather than declared.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking gives 0..255, so byte -1 prints as ff; %02x keeps the leading zero, so 10
			// prints as 0a.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
