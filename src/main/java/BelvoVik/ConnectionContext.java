/*
 * Binds one replication run to a CrmRuntime, a CacheDatabase, GlobalSettings and a LogWriter.
 * Logging and property reads pass straight to the logger and settings, and cache lookups go to the
 * database. getColumns and select run the column and FetchXML procedures in runtime child contexts
 * whose row sink appends to a list, so callers get plain lists of PropertyBag rows.
 */
package BelvoVik;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a replication runs with: the CRM program's runtime (the source), the cache, the
 * replication settings and the log. The source's columns come from ListColumns and its rows from
 * ExecuteSelect, each run in a child context of the runtime.
 */
class ConnectionContext {
    /**
     * Plain flags with no logic; both start false.
     */
    static class ReplicationState {
        public boolean completed, cancelled;
    }

    static class Connection {
        private final GlobalSettings settings;
        public ReplicationState replicationState;

        Connection(GlobalSettings settings) {
            this.settings = settings;
        }

        public GlobalSettings getSettings() {
            return settings;
        }
    }

    /**
     * Maps the comparison operators that conditions use to FetchXML operator names; any other
     * operator gets null from the map, which the append writes as the text null.
     */
    private static final Map<String, String> OPERATORS = Map.of("=", "eq", "<>", "ne", ">", "gt", ">=", "ge", "<", "lt", "<=", "le");
    public final Connection connection;
    public final LogWriter logger;
    private final CrmRuntime runtime;
    private final CacheDatabase database;
    private int rowsAffected;
    private QueryResult result;

    ConnectionContext(CrmRuntime runtime, CacheDatabase database, GlobalSettings settings, LogWriter logger) {
        this.runtime = runtime;
        this.database = database;
        this.connection = new Connection(settings);
        this.logger = logger;
    }

    public CacheDatabase getCacheDatabase() {
        return database;
    }

    public CacheDatabase getCacheProvider() {
        return database.getProvider();
    }

    public String getCacheConnectionString() {
        return database.getDataSource();
    }

    public void log(String message, int level) {
        logger.log(message, level);
    }

    public String getProperty(String name) {
        return connection.getSettings().getStringOrDefault(name, null);
    }

    public int getRowsAffected() {
        return rowsAffected;
    }

    public void setRowsAffected(int rows) {
        rowsAffected = rows;
    }

    public void setResult(QueryResult result) {
        this.result = result;
    }

    private PropertyBag input(String table) {
        PropertyBag input = PropertyBagFactory.create();
        input.set("table", table);
        return input;
    }

    /** The ListColumns rows of the table: ColumnName, SystemDataType, IsKey, ColumnSize ... */
    public List<PropertyBag> getColumns(String table) throws OperationException {
        List<PropertyBag> columns = new ArrayList<PropertyBag>();
        // Each row the procedure pushes goes through columns::add, so the list keeps the order in
        // which the rows came.
        new DynamicsColumnsProcedure().fillColumns(runtime.child(input(table), columns::add));
        return columns;
    }

    /**
     * The table's rows that meet every condition {column, operator, value}, read page by page
     * through ExecuteSelect. Rows hold all columns.
     */
    public List<PropertyBag> select(String table, List<String[]> conditions) throws OperationException {
        StringBuilder fetch = new StringBuilder("<all-attributes/>");
        // Without conditions the fetch is only all-attributes, and ListColumns is not run.
        if (!conditions.isEmpty()) {
            fetch.append("<filter type=\"and\">");
            List<PropertyBag> columns = getColumns(table);
            // Each condition is matched case-insensitively against ColumnName and written with the
            // lower-cased OriginalName; a condition that matches no column adds nothing. Example:
            // {"Name", "=", "x"} with OriginalName Name gives attribute "name", operator "eq".
            for (String[] c : conditions)
                for (PropertyBag column : columns)
                    if (column.getValue("ColumnName").equalsIgnoreCase(c[0]))
                        fetch.append("<condition attribute=\"").append(StringUtils.escapeXml(column.getValue("OriginalName").toLowerCase()))
                            .append("\" operator=\"").append(OPERATORS.get(c[1])).append("\" value=\"").append(StringUtils.escapeXml(c[2])).append("\"/>");
            fetch.append("</filter>");
        }
        ((ServiceLocator) runtime.getService("language.service")).get("_query").set("FetchXML", fetch.toString());
        List<PropertyBag> rows = new ArrayList<PropertyBag>();
        String next = null;
        // After each page, rows@next of its last row becomes the next request's token; the loop
        // ends on an empty page or a blank token, and every page's rows are kept.
        do {
            PropertyBag input = input(table);
            if (next != null) input.set("rows@next", next);
            List<PropertyBag> page = new ArrayList<PropertyBag>();
            new CrmFetchXmlProcedure().execute(runtime.child(input, page::add));
            next = page.isEmpty() ? null : page.get(page.size() - 1).getValue("rows@next");
            rows.addAll(page);
        } while (!StringUtils.isBlank(next));
        return rows;
    }
}
