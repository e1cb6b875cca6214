package BelvoVik;

/**
 * Checked error of the key derivation.
 */
public class CryptoException extends Exception {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
