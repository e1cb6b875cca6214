package BelvoVik;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

// Collects bytes; finds byte patterns.
class ByteAccumulator extends ByteArrayOutputStream {

	// True when a[aOffset..] and b[bOffset..] hold the same count bytes.
	static boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int count) {
		return aOffset + count <= a.length && bOffset + count <= b.length
				&& Arrays.equals(a, aOffset, aOffset + count, b, bOffset, bOffset + count);
	}

	static int indexOfBytes(byte[] data, byte[] pattern) {
		for (int i = 0; i + pattern.length <= data.length; i++) {
			if (regionMatches(data, i, pattern, 0, pattern.length)) {
				return i;
			}
		}
		return -1;
	}
}
