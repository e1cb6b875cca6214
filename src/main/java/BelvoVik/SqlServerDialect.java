/*
 * A dialect that quotes names in brackets and needs database version 10.0 for the merge query.
 */
package BelvoVik;

class SqlServerDialect extends CacheSqlDialect {
    @Override
    public String getQuoteFormat() {
        return "[%s]";
    }

    /** MERGE came with SQL Server 2008. */
    @Override
    public String getUpsertMinVersion() {
        return "10.0";
    }
}
