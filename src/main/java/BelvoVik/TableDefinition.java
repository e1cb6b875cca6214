/*
 * Holds a table's columns as a fixed-size list view over the given array.
 */
package BelvoVik;

import java.util.Arrays;
import java.util.List;

class TableDefinition {
    public final List<ColumnInfo> columns;

    TableDefinition(ColumnInfo[] columns) {
        this.columns = Arrays.asList(columns);
    }
}
