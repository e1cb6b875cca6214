package BelvoVik;

/**
 * Holds the lock that waits run on and the error raised for the next wait to throw.
 */
abstract class BaseSession {
    protected final Object stateLock = new Object();
    protected ExceptionUtil pendingResult = null;
    protected boolean busy = false;

    BaseSession(Object baseObject) {
    }

    /**
     * Keeps the error for the next checkPending; resetState clears it.
     */
    void raise(ExceptionUtil result) {
        synchronized (stateLock) {
            pendingResult = result;
        }
    }

    void checkPending() throws ExceptionUtil {
        synchronized (stateLock) {
            if (pendingResult != null) throw pendingResult;
        }
    }

    protected String getOption(OptionRequest opt) throws ExceptionUtil {
        throw new ExceptionUtil(302, "Unknown option: " + opt.name);
    }

    public abstract void onStatusChanged(boolean open);

    public abstract void setGuiAvailable(boolean guiAvailable) throws ExceptionUtil;
}
