package BelvoVik;

/** Logger under the call form (message, level). */
class LogWriter extends Logger {
    LogWriter(String file) {
        super(file);
    }

    public void log(String message, int level) {
        log(level, message, null);
    }
}
