package BelvoVik;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

final class DigestUtils {

	private DigestUtils() { }

	// Upper-case hex digest; algorithm is a java.security name ("MD5", "SHA1", "SHA256" ...).
	static String compute(String algorithm, byte[] data) {
		try {
			return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(data));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalArgumentException(ex);
		}
	}
}
