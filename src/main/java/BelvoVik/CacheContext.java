/*
 * Bundles the cache database, the global settings, the logger and the target table for a
 * BatchProcessor. It can also create or extend a table from a TableDefinition. createTable takes
 * the connection, the identifier quoting and the VARCHAR type from the cache's dialect. For a new
 * table it builds a single CREATE TABLE. For an existing one it checks JDBC metadata column by
 * column and adds each missing column with its own ALTER TABLE. Columns that exist already are not
 * changed.
 */
package BelvoVik;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/** What a BatchProcessor writes: the cache, its options, the target table and its definition. */
class CacheContext {
    public LogWriter logger;
    public TableDefinition tableDefinition;
    public String tableName;
    public BatchProcessor batchProcessor;
    private final CacheDatabase cacheInfo;
    private final GlobalSettings options;

    CacheContext(CacheDatabase cacheInfo, GlobalSettings options, LogWriter logger, String tableName, TableDefinition tableDefinition) {
        this.cacheInfo = cacheInfo;
        this.options = options;
        this.logger = logger;
        this.tableName = tableName;
        this.tableDefinition = tableDefinition;
    }

    public CacheDatabase getCacheInfo() {
        return cacheInfo;
    }

    public GlobalSettings getOptions() {
        return options;
    }

    public void log(String message, int level) {
        logger.log(message, level);
    }

    public boolean tableExists(String table) {
        return cacheInfo.tableExists(table);
    }

    /**
     * Creates the table from the definition. If it exists already, alter adds the columns it
     * lacks; otherwise it is left as it is.
     */
    public void createTable(String table, TableDefinition definition, boolean alter) throws SQLException {
        SqlDialect dialect = cacheInfo.getDialect();
        IdentifierFormatter q = dialect.getIdentifierQuoter();
        boolean exists = tableExists(table);
        // Returns before opening a connection, and nothing is logged.
        if (exists && !alter) return;
        try (Connection c = dialect.getConnection(cacheInfo.getDataSource()); Statement st = c.createStatement()) {
            StringBuilder sql = new StringBuilder();
            for (ColumnInfo column : definition.columns) {
                // DECIMAL with precision 10 and scale 2 becomes DECIMAL(10,2), and Types.INTEGER
                // becomes INTEGER. JDBCType.valueOf throws IllegalArgumentException for a code it
                // does not know.
                String type = column.type == Types.VARCHAR ? dialect.getVarcharType(column.precision)
                    : column.type == Types.DECIMAL ? "DECIMAL(" + column.precision + "," + column.scale + ")" : JDBCType.valueOf(column.type).getName();
                if (!exists) {
                    // The first column opens the statement and later ones are prefixed with ", ".
                    // For example, the columns id and name yield CREATE TABLE q(t) (q(id) INTEGER,
                    // q(name) ...).
                    sql.append(sql.length() == 0 ? "CREATE TABLE " + q.quote(table) + " (" : ", ").append(q.quote(column.name)).append(" ").append(type);
                    continue;
                }
                // getColumns takes the table and column as unquoted name patterns in the
                // connection's current schema. An empty result means the column is missing.
                try (ResultSet rs = c.getMetaData().getColumns(null, c.getSchema(), table, column.name)) {
                    if (!rs.next()) st.execute("ALTER TABLE " + q.quote(table) + " ADD " + q.quote(column.name) + " " + type);
                }
            }
            if (!exists) st.execute(sql.append(")").toString());
        }
        // Logged whenever the method gets this far, even when an existing table lacked no columns.
        log("Created or altered table [" + table + "]", 3);
    }
}
