package BelvoVik;

/** MySQL has no MERGE; rows are merged without upsert. */
class MySqlDialect extends CacheSqlDialect {
    @Override
    public String getQuoteFormat() {
        return "`%s`";
    }

    @Override
    public String getUpsertMinVersion() {
        return null;
    }
}
