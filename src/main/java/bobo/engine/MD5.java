/*
 * Hex-encodes an MD5 digest two digits per byte, high nibble first and masked with 0xf so negative
 * bytes work; e.g. 0x0A gives "0a", so the output is always 32 characters.
 */
package bobo.engine;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * MD5摘要的小写十六进制，用作缓存文件名
	 */
	public static String toMd5(byte[] bytes) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
