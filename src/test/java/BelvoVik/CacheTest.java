package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class CacheTest {

    static ColumnInfo column(String name, boolean key) {
        ColumnInfo c = new ColumnInfo();
        c.name = name;
        c.type = Types.VARCHAR;
        c.precision = 20;
        c.key = key;
        return c;
    }

    static Map<String, String> rows(String url, String table) throws Exception {
        Map<String, String> rows = new TreeMap<>();
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM \"" + table + "\"")) {
            while (rs.next()) rows.put(rs.getString(1), rs.getString(2));
        }
        return rows;
    }

    /** Writes the rows of a VALUES list through a BatchProcessor into table t. */
    static void load(CacheContext ctx, String values) throws Exception {
        BatchProcessor bp = ctx.batchProcessor = new BatchProcessor();
        bp.initialize(ctx, true);
        try (Connection c = DriverManager.getConnection(ctx.getCacheInfo().getDataSource()); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM (VALUES " + values + ") V(\"id\", \"from\")")) {
            while (rs.next()) bp.addRow(rs, true, 0, new Object[] {rs.getObject(1)});
        }
        bp.closeBatch();
        bp.finish(false);
    }

    @Test
    void batchProcessorMergesThroughWorkTable() throws Exception {
        for (SqlDialect dialect : new SqlDialect[] {new CacheSqlDialect(), new CreateOnlyDialect()}) {
            String url = "jdbc:h2:mem:batch" + dialect.getClass().getSimpleName() + ";DB_CLOSE_DELAY=-1";
            CacheDatabase db = new CacheDatabase(url, dialect);
            TableDefinition def = new TableDefinition(new ColumnInfo[] {column("id", true), column("from", false)});
            CacheContext ctx = new CacheContext(db, new GlobalSettings(), new LogWriter(null), "t", def);
            ctx.createTable("t", def, false);
            load(ctx, "('a', 'x'), ('b', 'y')");
            assertEquals(Map.of("a", "x", "b", "y"), rows(url, "t"));
            load(ctx, "('b', 'z'), ('c', 'w')");
            assertEquals(Map.of("a", "x", "b", "z", "c", "w"), rows(url, "t"), dialect.getClass().getSimpleName());
            assertFalse(db.tableExists("t" + BatchProcessor.TEMP_SUFFIX));
        }
    }

    @Test
    void dialectQuotesIdentifiers() throws Exception {
        SqlDialect cache = new CacheSqlDialect();
        assertEquals("SELECT \"a]b\", \"c\"\"d\" FROM \"t\" WHERE x = '[y]'", cache.translate("SELECT [a]]b], [c\"d] FROM [t] WHERE x = '[y]'"));
        assertEquals("`a``b`", new MySqlDialect().getIdentifierQuoter().quote("a`b"));
        assertEquals("[a]]b]", new SqlServerDialect().translate("[a]]b]"));
        assertEquals("varchar(255)", cache.getVarcharType(255));
    }

    static Hashtable<String, String> schema(String... pairs) {
        Hashtable<String, String> h = new Hashtable<>();
        for (int i = 0; i < pairs.length; i += 2) h.put(pairs[i], pairs[i + 1]);
        return h;
    }

    @Test
    void resultSetCursorDescribesAndReadsRows() throws Exception {
        XmlResultSource source = new XmlResultSource();
        source.schema.columns.add(schema("COLUMN_NAME", "id", "TYPE_NAME", "string", "COLUMN_SIZE", "36", "ISKEY", "true", "ISREADONLY", "true"));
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
        assertEquals("1.50", cursor.getObjectAt(1));
        assertTrue(cursor.moveNext());
        assertEquals("k2", cursor.getObjectAt(0));
        assertNull(cursor.getObjectAt(1));
        assertThrows(DataException.class, () -> cursor.getObjectAt(2));
        assertFalse(cursor.moveNext());

        DataException refused = assertThrows(DataException.class, () -> new ResultSetCursor(null, new EmptyResult(), 0));
        assertEquals(20, refused.getCode());
        XmlResultSource odd = new XmlResultSource();
        odd.schema.columns.add(schema("COLUMN_NAME", "x", "TYPE_NAME", "blob"));
        assertThrows(DataException.class, () -> new ResultSetCursor(null, odd, 0).getColumns());
    }
}
