package BelvoVik;

/**
 * Base of the cipher stream adapters; it adds nothing to Object.
 */
class CipherStreamBase {
}
