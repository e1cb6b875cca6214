/*
 * Queues resets and status entries in call order and replays them in one transaction on commit.
 * Each queued item first deletes that table's CDATA_SYNC_STATUS row, so a reset leaves no row and
 * an entry leaves just its own. The status table is created on the first commit that finds it
 * missing. pending is cleared only after c.commit() returns, so an exception leaves every queued
 * item in place.
 */
package BelvoVik;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one row per cache table in CDATA_SYNC_STATUS: the checkpoint (LastModTime) up to which
 * rows were copied, when the run started, its status (S or E) and message. Changes are collected
 * and written by commit().
 */
class SyncStatusWriter {
    static class Entry {
        final String table;
        final DateTimeValue checkpoint, started;
        final String status, message;

        Entry(String table, DateTimeValue checkpoint, DateTimeValue started, String status, String message) {
            this.table = table;
            this.checkpoint = checkpoint;
            this.started = started;
            this.status = status;
            this.message = message;
        }
    }

    static final String TABLE = "CDATA_SYNC_STATUS";
    private final CacheDatabase provider;
    private final String connectionString;
    /** Table names to reset and entries to write, in order. */
    private final List<Object> pending = new ArrayList<Object>();

    SyncStatusWriter(CacheDatabase provider, String connectionString) {
        this.provider = provider;
        this.connectionString = connectionString;
    }

    public void reset(String table) {
        pending.add(table);
    }

    public void add(Entry entry) {
        pending.add(entry);
    }

    public void commit() throws SQLException {
        SqlDialect d = provider.getDialect();
        try (Connection c = d.getConnection(connectionString)) {
            // The CREATE runs while the connection still autocommits, ahead of the transaction
            // below.
            if (!provider.tableExists(TABLE))
                try (Statement st = c.createStatement()) {
                    st.execute("CREATE TABLE " + TABLE + " (TableName " + d.getVarcharType(255) + ", LastModTime TIMESTAMP,"
                        + " LastSyncTime TIMESTAMP, Status " + d.getVarcharType(1) + ", Message " + d.getVarcharType(2000) + ")");
                }
            c.setAutoCommit(false);
            for (Object p : pending) {
                // Only Strings from reset and Entries are queued, so a non-Entry is taken as the
                // table name itself.
                Entry e = p instanceof Entry ? (Entry) p : null;
                try (PreparedStatement del = c.prepareStatement("DELETE FROM " + TABLE + " WHERE TableName=?")) {
                    del.setString(1, e == null ? (String) p : e.table);
                    del.executeUpdate();
                }
                // Only an Entry inserts after the delete; reset("A") then an entry for A leaves
                // one row for A, while the reverse order leaves none.
                if (e != null)
                    try (PreparedStatement ins = c.prepareStatement("INSERT INTO " + TABLE + " (TableName, LastModTime, LastSyncTime, Status, Message) VALUES (?,?,?,?,?)")) {
                        ins.setString(1, e.table);
                        // A null checkpoint is stored as a NULL LastModTime; started must not be
                        // null.
                        ins.setTimestamp(2, e.checkpoint == null ? null : new Timestamp(e.checkpoint.getTime()));
                        ins.setTimestamp(3, new Timestamp(e.started.getTime()));
                        ins.setString(4, e.status);
                        ins.setString(5, e.message);
                        ins.executeUpdate();
                    }
            }
            c.commit();
            pending.clear();
        }
    }
}
