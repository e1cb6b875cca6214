package BelvoVik;

/**
 * Thread helpers for waits on a lock; callers hold the lock.
 */
class ThreadUtil {
    static Thread current() {
        return Thread.currentThread();
    }

    static void wake(Object lock) {
        lock.notifyAll();
    }

    static void waitOn(Object lock, int millis) {
        try {
            lock.wait(millis);
        } catch (InterruptedException e) {
            throw new ExceptionUtil(301, "Interrupted.");
        }
    }
}
