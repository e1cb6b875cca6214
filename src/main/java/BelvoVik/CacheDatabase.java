package BelvoVik;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The cache: a JDBC data source (its URL) and the dialect spoken there. It is also the provider
 * through which the replication reaches the dialect and quotes names.
 */
class CacheDatabase {
    public ConnectionContext context;
    private final String dataSource;
    private final SqlDialect dialect;
    private Connection connection;

    CacheDatabase(String dataSource, SqlDialect dialect) {
        this.dataSource = dataSource;
        this.dialect = dialect;
    }

    public CacheDatabase getProvider() {
        return this;
    }

    public SqlDialect getDialect() {
        return dialect;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getSchema() throws SQLException {
        try (Connection c = dialect.getConnection(dataSource)) {
            return c.getSchema();
        }
    }

    /** The name in the bracket form that SqlQuery and SqlDialect.translate read. */
    public static String quoteColumn(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }

    public void open() throws SQLException {
        connection = dialect.getConnection(dataSource);
    }

    public void close() throws SQLException {
        connection.close();
    }

    /** Runs a query on the open connection; maxRows 0 means no limit. */
    public ResultSet executeQuery(String sql, int maxRows, Object[] parameters, int logLevel) throws SQLException {
        if (context != null) context.log("Cache query: " + sql, logLevel);
        PreparedStatement st = connection.prepareStatement(sql);
        st.setMaxRows(maxRows);
        for (int i = 0; parameters != null && i < parameters.length; i++)
            st.setObject(i + 1, parameters[i]);
        return st.executeQuery();
    }

    public boolean tableExists(String table) {
        try (Connection c = dialect.getConnection(dataSource);
             ResultSet rs = c.getMetaData().getTables(null, c.getSchema(), table, null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
