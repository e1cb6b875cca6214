package BelvoVik;

/**
 * Receives status updates.
 */
public interface StatusListener {
    /**
     * Receives a status message.
     * @param level output level
     * @param message statement of information to be logged
     */
    public void log(int level, String message);
}
