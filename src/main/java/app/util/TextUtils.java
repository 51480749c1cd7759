package app.util;

import java.security.MessageDigest;

public class TextUtils {
	/**
	 * MD5 of the text as 32 lowercase hex digits.
	 */
	public static String hash(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
