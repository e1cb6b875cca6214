package BelvoVik;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest of the JDK, fed in blocks; the result of the last final block or computeHash
 * stays in hash.
 */
class HashAlgorithm {
    private final MessageDigest md;
    byte[] hash;

    private HashAlgorithm(MessageDigest md) {
        this.md = md;
    }

    static HashAlgorithm create(String name) throws CryptoException {
        try {
            return new HashAlgorithm(MessageDigest.getInstance(name));
        } catch (NoSuchAlgorithmException ex) {
            throw new CryptoException("Unknown hash algorithm " + name + ".", ex);
        }
    }

    void initialize() {
        md.reset();
    }

    /**
     * Hashes the slice and copies it to output, as long as output is given.
     */
    int transformBlock(byte[] input, int offset, int count, byte[] output, int outputOffset) {
        md.update(input, offset, count);
        if (output != null)
            System.arraycopy(input, offset, output, outputOffset, count);
        return count;
    }

    void transformFinalBlock(byte[] input, int offset, int count) {
        md.update(input, offset, count);
        hash = md.digest();
    }

    byte[] computeHash(byte[] input) {
        return hash = md.digest(input);
    }
}
