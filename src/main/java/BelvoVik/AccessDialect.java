package BelvoVik;

/** Access is reached through OLE DB and has no MERGE. */
class AccessDialect extends SqlServerDialect {
    @Override
    public String getUpsertMinVersion() {
        return null;
    }

    @Override
    public String getProviderName() {
        return "System.Data.OleDb";
    }
}
