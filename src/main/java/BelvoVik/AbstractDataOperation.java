package BelvoVik;

/**
 * Another name of CrmOperation, under which the data operations extend it.
 */
public class AbstractDataOperation extends CrmOperation {
	/** The cache's read lock under the names the data operations use. */
	protected static CacheManager lock = cacheManager, connectionLock = cacheManager;
}
