/*
 * Adapts an XmlResultSource to the ResultSetLike cursor interface. The constructor accepts only
 * that source kind and keeps its schema column list. getColumns turns each schema entry into a
 * ColumnInfo once and caches the array, while moveNext and getObjectAt forward row access to the
 * source. getRowKey builds a result from the statement's name, and failures surface as
 * DataException code 20 with ExceptionUtil's description.
 */
package BelvoVik;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

class ResultSetCursor implements ResultSetLike {
    private XmlResultSource source;
    private ColumnContext statement;
    /**
     * Schema entries, one Hashtable of string properties per column rather than data rows; may be
     * null.
     */
    private List<Hashtable> rows;
    private long timeout;

    /**
     * Built on the first getColumns call and returned as-is afterwards.
     */
    private ColumnInfo[] columns;

    public ResultSetCursor(ColumnContext context, QueryResult source, long timeout) throws DataException {
        if (!(source instanceof XmlResultSource))
            throw new DataException(20, ErrorMessages.INVALID_SOURCE);

        this.statement = context;
        this.source = (XmlResultSource)source;
        this.rows = this.source.schema.columns;
        this.timeout = timeout;
    }

    public ColumnInfo[] getColumns() throws DataException {
        if (columns != null)
            return columns;

        int count;
        if (rows == null)
            columns = new ColumnInfo[0];
        else {
            count = rows.size();
            columns = new ColumnInfo[count];
            for (int i = 0; i < count; ++i) {
                ColumnInfo column = new ColumnInfo();
                Hashtable row = rows.get(i);

                try {
                    String baseName = (String)row.get("BASE_COLUMN_NAME");
                    if (baseName != null && PrefixUtil.isPrefix(baseName)) {
                        String columnName = (String)row.get("COLUMN_NAME");
                        // The upper-cased column name is compared with the base name as given:
                        // with base name "ORD" accepted by PrefixUtil and column "ord_id",
                        // "ORD_ID" starts with "ORD", so the name is left empty.
                        if (columnName.toUpperCase().startsWith(baseName))
                            column.name = "";
                        else
                            column.name = (String)row.get("COLUMN_NAME");
                    } else
                        column.name = (String)row.get("COLUMN_NAME");

                    String typeName = (String)row.get("TYPE_NAME");
                    int size = TextUtil.toInt((String)row.get("COLUMN_SIZE"), 2000);
                    // Missing precision keeps the fresh ColumnInfo's own value, and the byte casts
                    // wrap values above 127, e.g. 200 becomes -56.
                    byte precision = (byte) TextUtil.toInt((String)row.get("NUMERICPRECISION"), column.precision);
                    byte scale = (byte)TextUtil.toInt((String)row.get("NUMERICSCALE"), 0);
                    boolean nullable = TextUtil.toBoolean((String)row.get("NULLABLE"), true);
                    // Raw size, precision, scale and nullability, plus this cursor's timeout, go
                    // through TypeMapper, whose result supplies the stored type, precision,
                    // subtype and scale.
                    TypeDescriptor type = TypeMapper.map(typeName, timeout, size, precision, scale, nullable);
                    column.type = type.type;
                    column.precision = (int)type.precision;
                    column.subType = type.subType;
                    column.scale = type.scale;
                    column.nullable = nullable;
                    column.readOnly = TextUtil.toBoolean((String)row.get("ISREADONLY"), false);
                    column.key = TextUtil.toBoolean((String)row.get("ISKEY"), false);

                    columns[i] = column;
                } catch (OperationException e) {
                    throw new DataException(20, ExceptionUtil.describe(e));
                }
            }
        }
        return columns;
    }

    public boolean moveNext() throws DataException {
        try {
            return source.moveNext();
        }
        catch (Exception e) {
            throw new DataException(20, ExceptionUtil.describe(e));
        }
    }

    public Object getObjectAt(int index) throws DataException {
        try {
            // Callers index from 0 while the source counts from 1, so getObjectAt(0) reads column
            // 1.
            return source.getObject(index + 1);
        }
        catch (SQLException e) {
			throw new DataException(20, ExceptionUtil.describe(e));
        }
    }

    public EmptyResult getRowKey() throws DataException {
        if (statement != null && statement.name != null)
            try {
                String name = statement.name;
                // A SubContext is keyed by its parent's base name rather than its own name.
                if (statement instanceof SubContext) {
                    name = statement.parent.baseName;
                }
                return ResultFactory.create(name);
            }
            catch (Exception e) {
				throw new DataException(20, ExceptionUtil.describe(e));
            }
        // Without a statement or a statement name the key is an empty result.
        return new EmptyResult();
    }
}
