package BelvoVik;

/** The outcome of a CACHE statement: the number of cache rows it wrote or removed. */
class CacheResult implements QueryResult {
    public final int rowsAffected;

    CacheResult(int rowsAffected) {
        this.rowsAffected = rowsAffected;
    }
}
