/*
 * Copies the current row of a JDBC result set into Column objects once, so later lookups by
 * zero-based index or by label do not read the result set again. The caller must have moved the
 * result set onto a row before fromResultSet.
 */
package BelvoVik;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** The current row of a result set: name, type, size and value of each column. */
class RowData {
    static class Column {
        public String name;
        public int type;
        public int size;
        public Object value;
    }

    public final int columnCount;
    private final Column[] columns;

    private RowData(Column[] columns) {
        this.columns = columns;
        this.columnCount = columns.length;
    }

    public static RowData fromResultSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Column[] columns = new Column[md.getColumnCount()];
        // JDBC numbers columns from 1, so array slot i reads column i + 1.
        for (int i = 0; i < columns.length; i++) {
            Column c = columns[i] = new Column();
            c.name = md.getColumnLabel(i + 1);
            c.type = md.getColumnType(i + 1);
            c.size = md.getPrecision(i + 1);
            c.value = rs.getObject(i + 1);
        }
        return new RowData(columns);
    }

    public static RowData fromCursor(ResultSet rs) throws SQLException {
        return fromResultSet(rs);
    }

    public Column getColumn(int i) {
        return columns[i];
    }

    public Column getColumnByName(String name) {
        // Labels compare ignoring case; with duplicate labels the first wins, and no match gives
        // null.
        for (Column c : columns)
            if (c.name.equalsIgnoreCase(name)) return c;
        return null;
    }
}
