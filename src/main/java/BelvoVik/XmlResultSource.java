/*
 * Holds rows in memory and steps through them like a cursor: addRow appends, next or moveNext
 * advance, and getObject or getString read the current row by 1-based index or by the schema's
 * COLUMN_NAME.
 */
package BelvoVik;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

/**
 * Rows read from the source, with one schema entry per column (COLUMN_NAME, TYPE_NAME,
 * COLUMN_SIZE, ISKEY ...). Columns count from 1.
 */
class XmlResultSource implements QueryResult {
    static class Schema {
        public final List<Hashtable> columns = new ArrayList<Hashtable>();
    }

    public final Schema schema = new Schema();
    private final List<Object[]> rows = new ArrayList<Object[]>();
    /**
     * Starts before the first row, so the first moveNext reaches row 0 and returns false at once
     * when there are no rows.
     */
    private int position = -1;

    public void addRow(Object[] values) {
        rows.add(values);
    }

    public boolean moveNext() {
        return ++position < rows.size();
    }

    public boolean next() {
        return moveNext();
    }

    public Object getObject(int index) throws SQLException {
        if (position < 0 || position >= rows.size() || index < 1 || index > schema.columns.size())
            throw new SQLException("No value at column " + index);
        return rows.get(position)[index - 1];
    }

    public String getString(String name) throws SQLException {
        // Names compare ignoring case and the first matching column wins; a null value gives null.
        for (int i = 0; i < schema.columns.size(); i++)
            if (name.equalsIgnoreCase((String) schema.columns.get(i).get("COLUMN_NAME")))
                return Objects.toString(getObject(i + 1), null);
        throw new SQLException("No column " + name);
    }
}
