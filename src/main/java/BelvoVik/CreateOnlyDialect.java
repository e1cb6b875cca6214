package BelvoVik;

/**
 * A cache that takes only plain statements: work tables are created from the definition and rows
 * are merged without upsert.
 */
class CreateOnlyDialect extends CacheSqlDialect {
    @Override
    public String getUpsertMinVersion() {
        return null;
    }
}
