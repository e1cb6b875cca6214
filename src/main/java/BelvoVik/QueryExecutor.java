package BelvoVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Runs the statements CacheReplicator builds. A SELECT reads rows from the source (the CRM select)
 * and gives an XmlResultSource; its MIN and MAX are taken over the rows read. A CACHE statement
 * reads the source rows and hands them to the ExecutionHandler, which writes the cache.
 */
class QueryExecutor {
    public ExecutionHandler handler;
    public ConnectionContext context;
    public int batchMode;
    public int outputParams;
    private List<TableReference> tables;

    public void setTables(List<TableReference> tables) {
        this.tables = tables;
    }

    public QueryResult execute(SqlQuery q) throws Exception {
        if (q.verb.equals("SELECT")) return select(q, true);
        SqlQuery source = q.sourceQuery;
        if (q.getDeleted) {
            // The CRM keeps no log of deletions: every key of the source is read and compared.
            StringBuilder keys = new StringBuilder();
            for (PropertyBag column : context.getColumns(source.table.name))
                if (StringUtils.toBoolean(column.getValue("IsKey"), false)) ColumnContext.appendColumn(keys, column.getValue("ColumnName"), 0, false);
            return handler.removeDeleted(q.tableName, select(SqlQuery.parse("SELECT " + keys + " FROM " + CacheDatabase.quoteColumn(source.table.name)), true));
        }
        return handler.cache(q, select(source, !q.schemaOnly));
    }

    private static void put(Hashtable<String, String> h, String key, String value) {
        if (value != null) h.put(key, value);
    }

    /** The selected columns as the result's schema and, with rows set, the rows that meet the conditions. */
    private XmlResultSource select(SqlQuery q, boolean rows) throws Exception {
        XmlResultSource result = new XmlResultSource();
        List<String> names = new ArrayList<String>();
        List<String[]> items = new ArrayList<String[]>();
        List<PropertyBag> columns = context.getColumns(q.table.name);
        for (String[] item : q.items)
            for (PropertyBag column : columns) {
                String name = column.getValue("ColumnName");
                if (!item[0].equals("*") && !item[0].equalsIgnoreCase(name)) continue;
                Hashtable<String, String> h = new Hashtable<String, String>();
                put(h, "COLUMN_NAME", item[0].equals("*") ? name : item[2]);
                put(h, "TYPE_NAME", column.getValue("SystemDataType"));
                put(h, "COLUMN_SIZE", column.getValue("ColumnSize"));
                put(h, "NUMERICSCALE", column.getValue("Scale"));
                put(h, "NULLABLE", column.getValue("IS_NULLABLE"));
                put(h, "ISREADONLY", column.getValue("IsReadOnly"));
                put(h, "ISKEY", column.getValue("IsKey"));
                result.schema.columns.add(h);
                names.add(name);
                items.add(item);
            }
        if (!rows) return result;
        List<PropertyBag> found = context.select(q.table.name, q.conditions);
        if (!items.isEmpty() && items.get(0)[1] != null) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++)
                for (PropertyBag row : found) {
                    String v = row.getValue(names.get(i));
                    int c = v == null || values[i] == null ? 0 : v.compareTo((String) values[i]);
                    if (values[i] == null || (items.get(i)[1].equals("MIN") ? c < 0 : c > 0)) values[i] = v;
                }
            result.addRow(values);
            return result;
        }
        for (PropertyBag row : found) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) values[i] = row.getValue(names.get(i));
            result.addRow(values);
        }
        return result;
    }
}
