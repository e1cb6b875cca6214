package BelvoVik;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of the JDK with a count of the bytes fed since the last digest.
 */
class DefaultEngine implements Engine {
    private final MessageDigest md;
    private long byteCount = 0;

    DefaultEngine() {
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void update(byte[] input, int inOff, int length) {
        md.update(input, inOff, length);
        byteCount += length;
    }

    public long getByteCount() {
        return byteCount;
    }

    public byte[] digest() {
        byteCount = 0;
        return md.digest();
    }
}
