/*
 * Writes a CACHE statement's source rows into a cache table, and deletes cache rows whose keys the
 * source no longer holds. setContext must be called first, because both public methods read the
 * cache database from the context and report their row count back through done. cache builds a
 * TableDefinition from the source's columns and prepares the table through a CacheContext and its
 * BatchProcessor. It then copies the source rows into an in-memory CachedRowSet and feeds each
 * row, with its key values, to the batch processor. removeDeleted gathers the source keys as text,
 * scans the cache table and deletes each row whose key text is not among them.
 */
package BelvoVik;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * Writes what a CACHE statement read from the source into the cache table: creates or alters the
 * table, applies the ResetCache (empty it) and RebuildCache (drop it) settings, and merges the
 * rows through a BatchProcessor.
 */
class ExecutionHandler {
    private ConnectionContext context;

    public void setContext(ConnectionContext context) {
        this.context = context;
    }

    /**
     * Stores the count on the context before returning it, so both public methods report affected
     * rows the same way.
     */
    private CacheResult done(int rows) {
        context.setRowsAffected(rows);
        return new CacheResult(rows);
    }

    public CacheResult cache(SqlQuery q, XmlResultSource source) throws Exception {
        GlobalSettings settings = context.connection.getSettings();
        CacheDatabase db = context.getCacheDatabase();
        // The table and the row set below both take their column order from this definition.
        TableDefinition definition = new TableDefinition(new ResultSetCursor(null, source, 0).getColumns());
        CacheContext ctx = new CacheContext(db, settings, context.logger, q.tableName, definition);
        BatchProcessor bp = ctx.batchProcessor = new BatchProcessor();
        bp.initialize(ctx, false);
        int rows = 0;
        try {
            // RebuildCache drops an existing table so that createTable builds it fresh. ResetCache
            // keeps the table but empties it, after createTable has made sure the table exists.
            if (settings.isRebuildCache() && ctx.tableExists(q.tableName)) bp.dropTable(q.tableName);
            ctx.createTable(q.tableName, definition, q.alterSchema);
            if (settings.isResetCache()) bp.executeStatement("DELETE FROM " + db.getDialect().getIdentifierQuoter().quote(q.tableName));
            // A schema-only run stops once the table is ready and reports 0 rows.
            if (q.schemaOnly) {
                bp.closeResources();
                return done(0);
            }
            // A failed run leaves its work table behind; the next run drops it.
            if (ctx.tableExists(bp.tempTable)) bp.dropTable(bp.tempTable);
            bp.createTempTable(bp.tempTable, definition, settings.isAlterTable());
            bp.prepareInsert();
            // The rows as a JDBC result set, whose columns follow the table definition.
            CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
            RowSetMetaDataImpl md = new RowSetMetaDataImpl();
            // JDBC column numbers start at 1, hence i - 1 into the definition list.
            md.setColumnCount(definition.columns.size());
            for (int i = 1; i <= definition.columns.size(); i++) {
                md.setColumnLabel(i, definition.columns.get(i - 1).name);
                md.setColumnType(i, definition.columns.get(i - 1).type);
                md.setPrecision(i, definition.columns.get(i - 1).precision);
            }
            rs.setMetaData(md);
            // The source can be walked only forward, so its rows are read once into memory here.
            while (source.moveNext()) {
                rs.moveToInsertRow();
                for (int i = 1; i <= definition.columns.size(); i++) rs.updateObject(i, source.getObject(i));
                rs.insertRow();
            }
            // Leaves the insert row and rewinds, so that next() visits the copied rows from the
            // first.
            rs.moveToCurrentRow();
            rs.beforeFirst();
            while (rs.next()) {
                Object[] keys = new Object[bp.keyColumnIndexes.length];
                // keyColumnIndexes are 0-based while the row set is 1-based, so index 0 reads
                // column 1.
                for (int i = 0; i < keys.length; i++) keys[i] = rs.getObject(bp.keyColumnIndexes[i] + 1);
                bp.addRow(rs, true, 0, keys);
                rows++;
            }
            bp.closeBatch();
            if (ctx.batchProcessor != null) bp.finish(false);
        } catch (Exception e) {
            // A failure gives the connection back and keeps the work table, as BatchProcessor does.
            bp.rollbackQuietly();
            bp.closeResources();
            throw e;
        }
        return done(rows);
    }

    /** Deletes the cache rows whose key the source rows (key columns only) no longer hold. */
    public CacheResult removeDeleted(String table, XmlResultSource sourceKeys) throws Exception {
        Set<String> keep = new HashSet<String>();
        // The key width is the number of sourceKeys columns, and the schema's COLUMN_NAME entries
        // name the matching cache columns in the same order.
        int width = sourceKeys.schema.columns.size();
        while (sourceKeys.moveNext()) {
            List<Object> key = new ArrayList<Object>();
            for (int i = 1; i <= width; i++) key.add(sourceKeys.getObject(i));
            // A key is compared by its list text: the values 7 and abc give "[7, abc]".
            keep.add(key.toString());
        }
        CacheDatabase db = context.getCacheDatabase();
        IdentifierFormatter q = db.getDialect().getIdentifierQuoter();
        StringBuilder columns = new StringBuilder(), where = new StringBuilder();
        for (int i = 0; i < width; i++) {
            String name = q.quote((String) sourceKeys.schema.columns.get(i).get("COLUMN_NAME"));
            columns.append(i > 0 ? "," : "").append(name);
            where.append(i > 0 ? " AND " : "").append(name).append("=?");
        }
        int rows = 0;
        // The connection, the query result and the delete statement all close at the end of the
        // block, on failure as well.
        try (Connection c = db.getDialect().getConnection(db.getDataSource());
             ResultSet rs = c.createStatement().executeQuery("SELECT " + columns + " FROM " + q.quote(table));
             PreparedStatement delete = c.prepareStatement("DELETE FROM " + q.quote(table) + " WHERE " + where)) {
            while (rs.next()) {
                List<Object> key = new ArrayList<Object>();
                // Cache values are read as strings before their list text is built, so they match
                // the source key only when the texts agree.
                for (int i = 1; i <= width; i++) key.add(rs.getString(i));
                if (keep.contains(key.toString())) continue;
                for (int i = 1; i <= width; i++) delete.setObject(i, key.get(i - 1));
                // The counts from executeUpdate add up, so a key held by several rows counts each
                // deleted row.
                rows += delete.executeUpdate();
            }
        }
        return done(rows);
    }
}
