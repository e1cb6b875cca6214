package BelvoVik;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide cache of sign-in data, keyed by "url;user;password", and its read/write lock.
 * A thread holding the read lock may take the write lock when no other thread reads, which is
 * what CrmOperation.login does when it renews a token.
 */
public class CacheManager {
	private static final CacheManager instance = new CacheManager();
	private final Map<String, PropertyBag> entries = new HashMap<String, PropertyBag>();
	private final Map<Thread, Integer> readers = new HashMap<Thread, Integer>();
	private Thread writer;
	private int writes;

	public static CacheManager getInstance() {
		return instance;
	}

	public synchronized PropertyBag get(String key) {
		return entries.get(key);
	}

	public synchronized void put(String key, PropertyBag value) {
		entries.put(key, value);
	}

	public synchronized void acquireReadLock() {
		while (writer != null && writer != Thread.currentThread())
			await();
		readers.merge(Thread.currentThread(), 1, Integer::sum);
	}

	public synchronized void releaseReadLock() {
		readers.computeIfPresent(Thread.currentThread(), (t, n) -> n > 1 ? n - 1 : null);
		notifyAll();
	}

	public synchronized void acquireWriteLock() {
		Thread me = Thread.currentThread();
		while ((writer != null && writer != me) || readers.keySet().stream().anyMatch(t -> t != me))
			await();
		writer = me;
		writes++;
	}

	public synchronized void releaseWriteLock() {
		if (--writes == 0)
			writer = null;
		notifyAll();
	}

	public void acquireRead() {
		acquireReadLock();
	}

	public void releaseRead() {
		releaseReadLock();
	}

	public void acquire() {
		acquireReadLock();
	}

	public void release() {
		releaseReadLock();
	}

	public void lockRead() {
		acquireReadLock();
	}

	public void unlockRead() {
		releaseReadLock();
	}

	private void await() {
		try {
			wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for the cache lock.", e);
		}
	}
}
