package BelvoVik;

/**
 * The cache's read lock under static names.
 */
public class ReadLockManager {
	public static void acquireReadLock() {
		CacheManager.getInstance().acquireReadLock();
	}

	public static void releaseReadLock() {
		CacheManager.getInstance().releaseReadLock();
	}
}
