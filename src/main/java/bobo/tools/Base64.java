/*
 * Decodes with android.util.Base64's DEFAULT flags; malformed input throws
 * IllegalArgumentException.
 */
package bobo.tools;

/**
 * Base64解码，交给android.util.Base64
 */
public class Base64 {

	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
	}
}
