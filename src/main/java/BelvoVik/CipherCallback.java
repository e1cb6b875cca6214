package BelvoVik;

/**
 * Receives a CipherEngine's events: messages and the progress of start().
 */
interface CipherCallback {
    void notifyListener(int level, String message);

    void notifyProgress(long currentPosition, int percentage);
}
