package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import stubs.CrmStandIn;

class CacheTest {

    /**
     * Every helper column is VARCHAR(20); a test that needs another type changes the field
     * afterwards.
     */
    static ColumnInfo column(String name, boolean key) {
        ColumnInfo c = new ColumnInfo();
        c.name = name;
        c.type = Types.VARCHAR;
        c.precision = 20;
        c.key = key;
        return c;
    }

    /** The first two columns of the query's rows. */
    static Map<String, String> rows(String url, String sql) throws Exception {
        // A later row with the same first-column value replaces the earlier one in the map.
        Map<String, String> rows = new TreeMap<>();
        // A string that does not start with SELECT is taken as a table name and double-quoted, so
        // a lower-case name such as t keeps its case in H2.
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql.startsWith("SELECT") ? sql : "SELECT * FROM \"" + sql + "\"")) {
            while (rs.next()) rows.put(rs.getString(1), rs.getString(2));
        }
        return rows;
    }

    /** Writes the rows of a VALUES list through a BatchProcessor into the context's table. */
    static void load(CacheContext ctx, String values) throws Exception {
        // The processor is stored on the context as well as kept locally; after initialize, its
        // columnNames and keyColumnIndexes are read below.
        BatchProcessor bp = ctx.batchProcessor = new BatchProcessor();
        bp.initialize(ctx, true);
        // The quoted column names become the aliases of the VALUES list, so each row lines up with
        // the processor's columns by position, e.g. V("id","from") for the first test.
        String names = String.join(",", bp.columnNames.stream().map(n -> "\"" + n + "\"").toList());
        try (Connection c = DriverManager.getConnection(ctx.getCacheInfo().getDataSource()); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM (VALUES " + values + ") V(" + names + ")")) {
            while (rs.next()) {
                Object[] keys = new Object[bp.keyColumnIndexes.length];
                // Key indexes start at 0 while JDBC columns start at 1, so key index 0 reads
                // column 1.
                for (int i = 0; i < keys.length; i++) keys[i] = rs.getObject(bp.keyColumnIndexes[i] + 1);
                bp.addRow(rs, true, 0, keys);
            }
        }
        // The open batch is closed before finish; after finish the first test expects the rows in
        // the table and no table named with TEMP_SUFFIX.
        bp.closeBatch();
        bp.finish(false);
    }

    @Test
    void batchProcessorMergesThroughWorkTable() throws Exception {
        // The same two loads run under each dialect, each in its own H2 database named after the
        // dialect class, so the runs share no tables.
        for (SqlDialect dialect : new SqlDialect[] {new CacheSqlDialect(), new CreateOnlyDialect()}) {
            String url = "jdbc:h2:mem:batch" + dialect.getClass().getSimpleName() + ";DB_CLOSE_DELAY=-1";
            CacheDatabase db = new CacheDatabase(url, dialect);
            TableDefinition def = new TableDefinition(new ColumnInfo[] {column("id", true), column("from", false)});
            CacheContext ctx = new CacheContext(db, new GlobalSettings(), new LogWriter(null), "t", def);
            ctx.createTable("t", def, false);
            load(ctx, "('a', 'x'), ('b', 'y')");
            assertEquals(Map.of("a", "x", "b", "y"), rows(url, "t"));
            // The second load changes b, adds c and leaves a alone, so a load merges by key
            // instead of replacing the table's contents.
            load(ctx, "('b', 'z'), ('c', 'w')");
            assertEquals(Map.of("a", "x", "b", "z", "c", "w"), rows(url, "t"), dialect.getClass().getSimpleName());
            // The work table is gone after each load under both dialects.
            assertFalse(db.tableExists("t" + BatchProcessor.TEMP_SUFFIX));
        }
    }

    @Test
    void mergeWithoutUpsertKeepsNumericAndCompositeKeys() throws Exception {
        String url = "jdbc:h2:mem:merge;DB_CLOSE_DELAY=-1";
        CacheDatabase db = new CacheDatabase(url, new CreateOnlyDialect());
        ColumnInfo n = column("n", true);
        // An INTEGER key checks that merging matches numeric keys as well as text keys.
        n.type = Types.INTEGER;
        TableDefinition def = new TableDefinition(new ColumnInfo[] {n, column("from", false)});
        CacheContext ctx = new CacheContext(db, new GlobalSettings(), new LogWriter(null), "num", def);
        ctx.createTable("num", def, false);
        load(ctx, "(1, 'x')");
        // Key 1 is updated from x to y and key 2 is added, giving {1=y, 2=z}.
        load(ctx, "(1, 'y'), (2, 'z')");
        assertEquals(Map.of("1", "y", "2", "z"), rows(url, "num"));
        // The keys ('x', 'yz') and ('xy', 'z') are two rows.
        def = new TableDefinition(new ColumnInfo[] {column("a", true), column("b", true), column("from", false)});
        ctx = new CacheContext(db, new GlobalSettings(), new LogWriter(null), "pair", def);
        ctx.createTable("pair", def, false);
        load(ctx, "('x', 'yz', '1')");
        load(ctx, "('xy', 'z', '2')");
        // rows reads columns a and b, so each key pair shows up as one entry a to b.
        assertEquals(Map.of("x", "yz", "xy", "z"), rows(url, "pair"));
    }

    @Test
    void prepareInsertReportsItsError() throws Exception {
        TableDefinition def = new TableDefinition(new ColumnInfo[] {column("id", true)});
        // No work table was created, so its insert cannot be prepared.
        CacheContext ctx = new CacheContext(new CacheDatabase("jdbc:h2:mem:notemp;DB_CLOSE_DELAY=-1", new CacheSqlDialect()), new GlobalSettings(), new LogWriter(null), "t", def);
        BatchProcessor bp = new BatchProcessor();
        bp.initialize(ctx, false);
        // The database's SQLException reaches the caller of prepareInsert.
        assertThrows(SQLException.class, bp::prepareInsert);
    }

    @Test
    void dialectQuotesIdentifiers() throws Exception {
        SqlDialect cache = new CacheSqlDialect();
        // Bracketed names become double-quoted: "]]" inside brackets turns into one "]", a '"'
        // inside the name is doubled, and brackets inside a string literal stay as they are.
        assertEquals("SELECT \"a]b\", \"c\"\"d\" FROM \"t\" WHERE x = '[y]'", cache.translate("SELECT [a]]b], [c\"d] FROM [t] WHERE x = '[y]'"));
        // The MySQL quoter wraps the name in backticks and doubles a backtick inside it.
        assertEquals("`a``b`", new MySqlDialect().getIdentifierQuoter().quote("a`b"));
        assertEquals("[a]]b]", new SqlServerDialect().translate("[a]]b]"));
        assertEquals("varchar(255)", cache.getVarcharType(255));
    }

    /**
     * Arguments alternate key and value; an odd count fails on pairs[i + 1].
     */
    static Hashtable<String, String> schema(String... pairs) {
        Hashtable<String, String> h = new Hashtable<>();
        for (int i = 0; i < pairs.length; i += 2) h.put(pairs[i], pairs[i + 1]);
        return h;
    }

    @Test
    void resultSetCursorDescribesAndReadsRows() throws Exception {
        XmlResultSource source = new XmlResultSource();
        // The string type maps to VARCHAR with COLUMN_SIZE as precision; no NULLABLE entry is
        // given, and the column still comes out nullable.
        source.schema.columns.add(schema("COLUMN_NAME", "id", "TYPE_NAME", "string", "COLUMN_SIZE", "36", "ISKEY", "true", "ISREADONLY", "true"));
        // NULLABLE "false" makes the column non-nullable, and the numeric precision and scale
        // become 10 and 2.
        source.schema.columns.add(schema("COLUMN_NAME", "amount", "TYPE_NAME", "decimal", "NUMERICPRECISION", "10", "NUMERICSCALE", "2", "NULLABLE", "false"));
        source.addRow(new Object[] {"k1", "1.50"});
        source.addRow(new Object[] {"k2", null});
        ResultSetCursor cursor = new ResultSetCursor(null, source, 0);
        ColumnInfo[] columns = cursor.getColumns();
        assertEquals("id", columns[0].name);
        assertEquals(Types.VARCHAR, columns[0].type);
        assertEquals(36, columns[0].precision);
        assertTrue(columns[0].key && columns[0].readOnly && columns[0].nullable);
        assertEquals("amount", columns[1].name);
        assertEquals(Types.DECIMAL, columns[1].type);
        assertEquals(10, columns[1].precision);
        assertEquals(2, columns[1].scale);
        assertFalse(columns[1].key || columns[1].nullable);
        assertTrue(cursor.moveNext());
        assertEquals("k1", cursor.getObjectAt(0));
        // The value comes back as the string it was stored as, not converted to a number.
        assertEquals("1.50", cursor.getObjectAt(1));
        assertTrue(cursor.moveNext());
        assertEquals("k2", cursor.getObjectAt(0));
        assertNull(cursor.getObjectAt(1));
        // An index past the last column is reported as DataException.
        assertThrows(DataException.class, () -> cursor.getObjectAt(2));
        assertFalse(cursor.moveNext());
        // A failure inside the source's moveNext reaches the caller wrapped as DataException.
        XmlResultSource failing = new XmlResultSource() {
            public boolean moveNext() {
                throw new IllegalStateException("read error");
            }
        };
        assertThrows(DataException.class, () -> new ResultSetCursor(null, failing, 0).moveNext());

        // EmptyResult is refused when the cursor is built, with error code 20.
        DataException refused = assertThrows(DataException.class, () -> new ResultSetCursor(null, new EmptyResult(), 0));
        assertEquals(20, refused.getCode());
        XmlResultSource odd = new XmlResultSource();
        odd.schema.columns.add(schema("COLUMN_NAME", "x", "TYPE_NAME", "blob"));
        // The type name blob is refused when the columns are described.
        assertThrows(DataException.class, () -> new ResultSetCursor(null, odd, 0).getColumns());
    }

    @Test
    void sqlQueryParsesCacheStatements() throws Exception {
        // "]]" in the bracketed table name becomes "]", a quoted value loses its quotes with ''
        // turned into ', and each WHERE comparison becomes {column, operator, value}.
        SqlQuery q = SqlQuery.parse("CACHE TEMP [acc]]t] SELECT [id],[name] FROM [account] WHERE [modifiedon] > '2024-01-05T09:00:00Z' AND [modifiedon] <= 'it''s'");
        assertEquals("CACHE", q.verb);
        assertTrue(q.temp);
        assertEquals("acc]t", q.tableName);
        assertEquals("account", q.sourceQuery.table.name);
        assertEquals("[id, name]", q.sourceQuery.items.stream().map(i -> i[0]).toList().toString());
        assertArrayEquals(new String[] {"modifiedon", ">", "2024-01-05T09:00:00Z"}, q.sourceQuery.conditions.get(0));
        assertArrayEquals(new String[] {"modifiedon", "<=", "it's"}, q.sourceQuery.conditions.get(1));

        // GETDELETED with no select list still yields one item, "*".
        q = SqlQuery.parse("CACHE [t] GETDELETED FROM [account] WHERE [modifiedon] >= '2024-01-01T00:00:00Z'");
        assertTrue(q.getDeleted);
        assertEquals("*", q.sourceQuery.items.get(0)[0]);
        q = SqlQuery.parse("CACHE [t] ALTER SCHEMA SCHEMA ONLY SELECT * FROM [account]");
        assertTrue(q.alterSchema && q.schemaOnly && !q.getDeleted);
        q = SqlQuery.parse("SELECT MIN([createdon]) AS Min FROM [account]");
        // An aggregate item is {column, function, alias}.
        assertArrayEquals(new String[] {"createdon", "MIN", "Min"}, q.items.get(0));
        // REPLICATE has no source query; the names after EXCLUDE are recorded as excluded columns.
        q = SqlQuery.parse("REPLICATE [account] SKIPDELETED EXCLUDE [a], [b]");
        assertNull(q.sourceQuery);
        assertTrue(q.skipDeleted);
        assertEquals(List.of("a", "b"), q.getColumnList(q.columnKinds.excluded));
        assertThrows(OperationException.class, () -> SqlQuery.parse("CACHE [t] BOGUS"));
        // prepare with true turns each run of spaces and newlines into one space, but the double
        // space inside the quoted literal is kept.
        assertEquals("SELECT COUNT([a b]) AS Count FROM [t] WHERE x='a  b'", SqlQuery.prepare("SELECT  COUNT([a b])  AS Count\n FROM [t] WHERE x='a  b'", true));
    }

    @Test
    void syncStatusKeepsOneRowPerTable() throws Exception {
        String url = "jdbc:h2:mem:status;DB_CLOSE_DELAY=-1";
        CacheDatabase db = new CacheDatabase(url, new CacheSqlDialect());
        SyncStatusWriter w = new SyncStatusWriter(db, url);
        DateTimeValue start = DateTimeValue.parse("2024-01-05T09:00:00Z");
        w.add(new SyncStatusWriter.Entry("a", DateTimeValue.parse("2024-01-05 10:00:00"), start, "S", "Records affected: 3"));
        w.add(new SyncStatusWriter.Entry("b", null, start, "E", "failed"));
        w.commit();
        w.add(new SyncStatusWriter.Entry("a", DateTimeValue.parse("2024-01-06"), start, "S", "Records affected: 1"));
        w.commit();
        // The second entry for a replaced the first, so one row per table remains; the date-only
        // "2024-01-06" reads as midnight, and a null time stays NULL.
        assertEquals("{a=2024-01-06 00:00:00, b=null}", "" + rows(url, "SELECT TableName, CAST(LastModTime AS VARCHAR) FROM CDATA_SYNC_STATUS"));
        // reset removes a's row once committed, leaving only b.
        w.reset("a");
        w.commit();
        assertEquals(Set.of("b"), rows(url, "SELECT TableName, Status FROM CDATA_SYNC_STATUS").keySet());
        // start prints as it was parsed after being handed to the writer.
        assertEquals("2024-01-05T09:00:00Z", start.toString());
    }

    static PropertyBag bag(String... pairs) {
        PropertyBag b = new PropertyBag();
        // Arguments alternate property name and value.
        for (int i = 0; i < pairs.length; i += 2) b.set(pairs[i], pairs[i + 1]);
        return b;
    }

    /** A replication context over in-memory source rows; each select's conditions are recorded. */
    static ConnectionContext source(String url, List<PropertyBag> columns, List<PropertyBag> rows, List<String> selects) {
        // The static GlobalSettings.current is replaced with fresh settings and handed to the new
        // context, so settings left by an earlier test do not carry over.
        GlobalSettings.current = new GlobalSettings();
        return new ConnectionContext(null, new CacheDatabase(url, new CacheSqlDialect()), GlobalSettings.current, new LogWriter(null)) {
            public List<PropertyBag> getColumns(String table) {
                return columns;
            }

            public List<PropertyBag> select(String table, List<String[]> conditions) {
                // Each select is recorded as operator plus value per condition, e.g. "[>t1,
                // <=t2]".
                selects.add(conditions.stream().map(c -> c[1] + c[2]).toList().toString());
                return rows.stream().filter(r -> conditions.stream().allMatch(c -> {
                    // Values are compared as text; ">" and ">=" are handled, and any other
                    // operator is treated as "<=".
                    int k = r.get(c[0]).compareTo(c[2]);
                    return c[1].equals(">") ? k > 0 : c[1].equals(">=") ? k >= 0 : k <= 0;
                })).toList();
            }
        };
    }

    static int replicate(ConnectionContext ctx, String... settings) throws Exception {
        // Settings are set on the context's connection and stay for later runs that reuse the same
        // context.
        for (int i = 0; i < settings.length; i += 2) ctx.connection.getSettings().set(settings[i], settings[i + 1]);
        new CacheReplicator(ctx, SqlQuery.parse("REPLICATE [acct]")).replicate();
        return ctx.getRowsAffected();
    }

    @Test
    void replicationCopiesTimeRangesFromCheckpoints() throws Exception {
        String url = "jdbc:h2:mem:replicate;DB_CLOSE_DELAY=-1";
        DateTimeValue start = DateTimeValue.now();
        // start lies three days before now plus one hour, so stepping a day at a time from it
        // reaches three ranges before passing now.
        start.addDays(-3);
        start.addMinutes(60);
        List<PropertyBag> columns = List.of(bag("ColumnName", "id", "SystemDataType", "string", "IsKey", "true"),
            bag("ColumnName", "name", "SystemDataType", "string", "IsKey", "false"), bag("ColumnName", "modifiedon", "SystemDataType", "datetime", "IsKey", "false"));
        List<PropertyBag> rows = new java.util.ArrayList<>();
        DateTimeValue[] d = new DateTimeValue[3], t = new DateTimeValue[3];
        for (int i = 0; i < 3; i++) {
            // Each value is built from the millisecond time, so addDays on it leaves start and
            // d[i] unchanged.
            d[i] = new DateTimeValue(start.getTime());
            d[i].addDays(i);
            t[i] = new DateTimeValue(d[i].getTime());
            // t[i] is d[i] plus 12 hours, so t[0] lies inside (d0, d1] and t[2] inside the range
            // after d2.
            t[i].addMinutes(720);
        }
        rows.add(bag("id", "r0", "name", "zero", "modifiedon", t[0].toString()));
        rows.add(bag("id", "r1", "name", "one", "modifiedon", t[0].toString()));
        rows.add(bag("id", "r2", "name", "two", "modifiedon", t[2].toString()));
        List<String> selects = new java.util.ArrayList<>();
        ConnectionContext ctx = source(url, columns, rows, selects);
        // Ranges of a day from the start date; an empty range widens; the last range is open.
        assertEquals(3, replicate(ctx, "ReplicationTimeCheckColumn", "modifiedon", "ReplicateStartDate", start.toString(), "TimeOffset", "1", "TimeOffsetUnit", "days"));
        // r0 and r1 fall in (d0, d1]; (d1, d2] is empty, so the next select keeps d1 as its lower
        // bound and, reaching past now, has no upper bound, which picks up r2.
        assertEquals(List.of("[>" + d[0] + ", <=" + d[1] + "]", "[>" + d[1] + ", <=" + d[2] + "]", "[>" + d[1] + "]"), selects);
        assertEquals(Map.of("r0", "zero", "r1", "one", "r2", "two"), rows(url, "acct"));
        String checkpoint = rows(url, "SELECT TableName, CAST(LastModTime AS VARCHAR) FROM CDATA_SYNC_STATUS").get("acct");
        // The checkpoint is near the time of the run, within a minute of now, not the time of the
        // last copied row.
        assertTrue(DateTimeValue.parse(checkpoint).getTime() >= DateTimeValue.now().getTime() - 60000, checkpoint);

        // From the checkpoint on, only changed rows are copied; a key the source lost is removed.
        Thread.sleep(1000);
        // r0 is dropped, r1 is renamed with a new time, and r3 is added, all after the checkpoint
        // thanks to the pause.
        rows.remove(0);
        rows.set(0, bag("id", "r1", "name", "uno", "modifiedon", DateTimeValue.now().toString()));
        rows.add(bag("id", "r3", "name", "three", "modifiedon", DateTimeValue.now().toString()));
        // The 2 rows are r1 and r3, the ones modified after the checkpoint.
        assertEquals(2, replicate(ctx, "TimeOffset", "0", "ReplicationSupportDeleted", "true"));
        assertEquals(Map.of("r1", "uno", "r2", "two", "r3", "three"), rows(url, "acct"));
        // ResetCache copies all three current rows again.
        assertEquals(3, replicate(ctx, "ResetCache", "true"));
    }

    @Test
    void wideTablesAreCopiedInColumnSegments() throws Exception {
        String url = "jdbc:h2:mem:wide;DB_CLOSE_DELAY=-1";
        List<PropertyBag> columns = new java.util.ArrayList<>(List.of(bag("ColumnName", "id", "SystemDataType", "string", "IsKey", "true")));
        PropertyBag row = bag("id", "k");
        // The key plus 130 other columns make 131.
        for (int i = 0; i < 130; i++) {
            columns.add(bag("ColumnName", "c" + i, "SystemDataType", "string", "IsKey", "false"));
            row.set("c" + i, "v" + i);
        }
        List<String> selects = new java.util.ArrayList<>();
        ConnectionContext ctx = source(url, columns, List.of(row), selects);
        CacheReplicator replicator = new CacheReplicator(ctx, SqlQuery.parse("REPLICATE [acct]"));
        assertEquals(1, replicator.replicateRange(null, null, false, false));
        // Two selects mean the columns were read in two segments, and the check below shows they
        // were joined back into one row.
        assertEquals(2, selects.size());
        try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery("SELECT * FROM \"acct\"")) {
            assertTrue(rs.next());
            assertEquals(131, rs.getMetaData().getColumnCount());
            for (int i = 0; i < 130; i++) assertEquals("v" + i, rs.getString("c" + i));
            assertFalse(rs.next());
        }
        // With 126 columns besides the key, the first segment takes 125, so that it keeps to 126 with the key.
        List<String> wide = new java.util.ArrayList<>();
        // subList(0, 127) is the key plus c0 to c125, i.e. 126 non-key columns, which still needs
        // two selects.
        new CacheReplicator(source("jdbc:h2:mem:wide126;DB_CLOSE_DELAY=-1", columns.subList(0, 127), List.of(row), wide), SqlQuery.parse("REPLICATE [acct]")).replicateRange(null, null, false, false);
        assertEquals(2, wide.size());
        // columns is the list ctx serves, so this leaves the table with no key column, and
        // replication then throws.
        columns.set(0, bag("ColumnName", "id", "SystemDataType", "string", "IsKey", "false"));
        assertThrows(Exception.class, () -> new CacheReplicator(ctx, SqlQuery.parse("REPLICATE [acct]")).replicateRange(null, null, false, false));
    }

    @Test
    void replicateCommandCopiesCrmTable() throws Exception {
        String server = "http://127.0.0.1:" + CrmProgramTest.freePort(), cache = "jdbc:h2:mem:crm;DB_CLOSE_DELAY=-1";
        CrmStandIn standIn = CrmStandIn.start(Map.of("port", server.substring(server.lastIndexOf(':') + 1)));
        try {
            GlobalSettings.current = new GlobalSettings();
            // args[5] holds the Truncate setting, swapped out below; page size 2 makes the three
            // contacts arrive over more than one page.
            String[] args = {"replicate", "table=contact", "cache=" + cache, "ReplicationTimeCheckColumn=ModifiedOn", "_connection.pagesize=2", "Truncate=true"};
            assertEquals(List.of(Map.of("RowsAffected", "3")), CrmProgramTest.run(server, args));
            String sql = "SELECT \"FirstName\", \"EMailAddress1\" FROM \"contact\"";
            assertEquals(Map.of("Ada", "ada@contoso.test", "Ben", "ben@fabrikam.test", "Cleo", "cleo@contoso.test"), rows(cache, sql));
            // Dana gets a 60-character last name and Ben a new email, so both are changed since
            // the last run.
            CrmProgramTest.run(server, "ExecutePost", "table=contact", "firstname=Dana", "lastname=" + "e".repeat(60), "emailaddress1=dana@x.test");
            CrmProgramTest.run(server, "ExecuteMerge", "table=contact", "Id=c0000000-0000-0000-0000-000000000002", "emailaddress1=ben@y.test");
            // without Truncate the long name fails the run, and the work table it leaves does not stop the next one
            String[] strict = args.clone();
            strict[5] = "Truncate=false";
            assertThrows(OperationException.class, () -> CrmProgramTest.run(server, strict));
            // The 2 rows are the new Dana and the changed Ben.
            assertEquals(List.of(Map.of("RowsAffected", "2")), CrmProgramTest.run(server, args));
            assertEquals(Map.of("Ada", "ada@contoso.test", "Ben", "ben@y.test", "Cleo", "cleo@contoso.test", "Dana", "dana@x.test"), rows(cache, sql));
            // Truncate cuts only the text longer than its column (LastName, 50); the dates stay.
            assertEquals(Map.of("Ben", "6", "Dana", "50"), rows(cache, "SELECT \"FirstName\", LENGTH(\"LastName\") FROM \"contact\" WHERE \"ModifiedOn\" IS NOT NULL"));
            assertEquals(Map.of("contact", "S"), rows(cache, "SELECT TableName, Status FROM CDATA_SYNC_STATUS WHERE LastModTime IS NOT NULL"));
            // ResetCache copies all four contacts again.
            assertEquals(List.of(Map.of("RowsAffected", "4")), CrmProgramTest.run(server, "replicate", "table=contact", "cache=" + cache, "ResetCache=true"));
        } finally {
            standIn.stop();
        }
    }
}
