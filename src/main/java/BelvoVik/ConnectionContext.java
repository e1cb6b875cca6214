package BelvoVik;

import java.util.List;

/**
 * What a replication runs with: the CRM program's runtime (the source), the cache, the
 * replication settings and the log. The source's columns come from ListColumns and its rows from
 * ExecuteSelect, each run in a child context of the runtime.
 */
abstract class ConnectionContext {
    static class ReplicationState {
        public boolean completed, cancelled;
    }

    static class Connection {
        private final GlobalSettings settings;
        public ReplicationState replicationState;

        Connection(GlobalSettings settings) {
            this.settings = settings;
        }

        public GlobalSettings getSettings() {
            return settings;
        }
    }

    public final Connection connection;
    public final LogWriter logger;
    private final CacheDatabase database;
    private int rowsAffected;
    private ResultSource2 result;

    ConnectionContext(CacheDatabase database, GlobalSettings settings, LogWriter logger) {
        this.database = database;
        this.connection = new Connection(settings);
        this.logger = logger;
    }

    public CacheDatabase getCacheDatabase() {
        return database;
    }

    public CacheDatabase getCacheProvider() {
        return database.getProvider();
    }

    public String getCacheConnectionString() {
        return database.getDataSource();
    }

    public void log(String message, int level) {
        logger.log(message, level);
    }

    public String getProperty(String name) {
        return connection.getSettings().getStringOrDefault(name, null);
    }

    public int getRowsAffected() {
        return rowsAffected;
    }

    public void setRowsAffected(int rows) {
        rowsAffected = rows;
    }

    public void setResult(ResultSource2 result) {
        this.result = result;
    }

    /** The ListColumns rows of the table: ColumnName, SystemDataType, IsKey, ColumnSize ... */
    public abstract List<PropertyBag> getColumns(String table) throws OperationException;

    /** The table's rows that meet every condition {column, operator, value}. */
    public abstract List<PropertyBag> select(String table, List<String[]> conditions) throws OperationException;
}
