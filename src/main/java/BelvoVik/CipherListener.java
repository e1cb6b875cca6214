package BelvoVik;

/**
 * Listens to a BlockCipherWrapper: the engine's messages and progress.
 */
public interface CipherListener {
    void onMessage(int level, String message);

    void onProgress(long currentPosition, int percentage);
}
