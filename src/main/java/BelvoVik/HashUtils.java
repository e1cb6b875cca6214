package BelvoVik;

/**
 * Reads the result of a HashAlgorithm.
 */
class HashUtils {
    static byte[] getHash(HashAlgorithm digest) {
        return digest.hash.clone();
    }
}
