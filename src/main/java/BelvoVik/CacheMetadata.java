/*
 * Reads the cache table's column sizes from JDBC metadata over a new connection to the cache's
 * data source, which is closed once the read ends.
 */
package BelvoVik;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

class CacheMetadata {
    /** Sizes of the cache table's columns by lower-case name, read from the database metadata. */
    public static Hashtable<String, Integer> loadColumnMap(CacheContext context, TableDefinition table) throws SQLException {
        Hashtable<String, Integer> map = new Hashtable<String, Integer>();
        CacheDatabase db = context.getCacheInfo();
        try (Connection c = db.getDialect().getConnection(db.getDataSource());
             ResultSet rs = c.getMetaData().getColumns(null, db.getSchema(), context.tableName, null)) {
            // Names are lower-cased so lookups ignore case; a name returned twice keeps the size
            // read last.
            while (rs.next())
                map.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("COLUMN_SIZE"));
        }
        return map;
    }
}
