/*
 * Static helpers for the certificate code: UTF-8 text conversion, range copies, MIME Base64
 * decoding and comparisons of names and bytes.
 */
package BelvoVik;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

final class CertificateUtils {

	private CertificateUtils() { }

	static String toText(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static byte[] toBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] copyRange(byte[] bytes, int offset, int count) {
		// Bytes past the array's end come back as zeros; a negative count or an offset outside the
		// array throws.
		return Arrays.copyOfRange(bytes, offset, offset + count);
	}

	// BASE64 with line breaks, as in a PEM body.
	static byte[] decode(byte[] base64) {
		return Base64.getMimeDecoder().decode(base64);
	}

	static boolean matchesName(String name, String wanted) {
		return name.equalsIgnoreCase(wanted);
	}

	static boolean sameBytes(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
