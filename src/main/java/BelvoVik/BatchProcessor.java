/*
 * Stages source rows in a temporary copy of a target table through batched JDBC inserts, then
 * moves them into the target in one transaction. initialize must run first: it opens the
 * connection, checks upsert support, builds the SQL fragments from the table definition and can
 * create the temp table and its insert statement. addRow binds and batches rows, committing every
 * batchSize rows, and closeBatch flushes the remainder. finish then appends or merges the temp
 * rows into the target, using a dialect merge query or mergeWithoutUpsert, and drops the temp
 * table. The connection, the statements, the key positions and the counters are shared fields
 * across these calls.
 */
package BelvoVik;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BatchProcessor  {
    /**
     * Appended to the target table name to form the temp table name, so target ORDERS stages into
     * ORDERS_TEMP.
     */
    public static final String TEMP_SUFFIX = "_TEMP";

    private Connection connection = null;
    private ResultSet resultSet;
    private int batchSize = 100;
    private int fetchSize = 300;
    private String schema;
    private String dataSourceName;
    /**
     * Rows added through addRow since initialize; addRow, closeBatch and finish use it to decide
     * when to flush, drop or merge, and mergeWithoutUpsert resets it to zero.
     */
    public long batchCount = 0;
    private SqlDialect dialect;
    private LogWriter logger;
    private TableDefinition tableDefinition; //definition of the temporary table
    /**
     * Guards the one-time load of cacheMap in readRow.
     */
    private boolean cacheLoaded = false;
    private Hashtable<String, Integer> cacheMap;
    private CacheContext context;
    /**
     * Insert into the temp table, created by prepareInsert; addRow and closeBatch need it to be
     * non-null.
     */
    private PreparedStatement batchStatement = null;



    public long rowCount = 0;
    /**
     * Cleared when finish fails, so a later closeBatch with no rows does not try to drop the temp
     * table.
     */
    public boolean tempTableValid = true;
    public boolean upsertSupported = true;
    public boolean loggingEnabled = true;
    public boolean batchStarted = false;
    public boolean tempTableCreated = false;
    public String targetTable;
    public String tempTable;
    /**
     * Zero-based positions in columnNames of the key columns, in table order, filled by buildSql;
     * an empty array means the table has no key columns.
     */
    public int[] keyColumnIndexes = null;
    public String[] keyColumnNames = null;
    public List<String> columnNames;

    private String updateClause;        // SET clause followed by the WHERE clause on the key columns
    private String insertValues;        // Column list followed by the VALUES placeholders
    private String insertSql;
    private String updateSql;
    private String selectColumns;

    public static final String BATCH_UNSUPPORTED_MSG = "Batch Processor: Cache server or cache driver does not support batch operations."; 
    public static final String BATCH_STARTED_MSG = "Batch Processor: Started transaction";
    public static final String BATCH_ENDED_MSG = "Batch Processor: Ended transaction";





    /**
     * Order matters here. The connection must exist before supportsUpsert() reads its metadata,
     * and buildSql() must run before prepareInsert() needs insertValues. If getConnection throws,
     * the error reaches the caller.
     */
    public void initialize(CacheContext ctx, boolean createTemp) throws Exception {
        this.context = ctx;
        this.logger = ctx.logger;
        this.dialect = ctx.getCacheInfo().getDialect();
        this.dataSourceName = ctx.getCacheInfo().getDataSource();
        this.schema = ctx.getCacheInfo().getSchema();
        this.batchSize = ctx.getOptions().getBatchSize();
        this.tableDefinition = ctx.tableDefinition;
        this.fetchSize = ctx.getOptions().getFetchSize();
        this.tempTableValid = true;
        this.tempTableCreated = false;

        // Every later step reads metadata or prepares statements on this connection.
        connection = dialect.getConnection(dataSourceName);

        // Must follow the connection, because supportsUpsert reads the server version from its
        // metadata.
        upsertSupported = supportsUpsert();

        targetTable = ctx.tableName;
        tempTable = ctx.tableName + TEMP_SUFFIX;

        buildSql();
        this.batchCount = 0;
        this.batchStarted = true;

        // Without createTemp the caller must run createTempTable and prepareInsert itself before
        // addRow can bind rows.
        if (createTemp) {
            createTempTable(tempTable, tableDefinition, context.getOptions().isAlterTable());
            prepareInsert();
        }
    }

    /**
     * Needs tempTable and insertValues from initialize; a prepare failure is logged as missing
     * batch support and rethrown.
     */
    public void prepareInsert() throws SQLException {
        insertSql = "INSERT INTO " + dialect.getIdentifierQuoter().quote(tempTable) + insertValues;
        try {
            batchStatement = connection.prepareStatement(insertSql);
        } catch(Exception e) {
            logger.log(BATCH_UNSUPPORTED_MSG, 1);
            throw e;
        }
    }

    /**
     * Compares the server product version with the dialect minimum, major part first and minor
     * part only on a major tie. For example, server 8.0.23 against 5.7 gives true, while 5.6
     * against 5.7 gives false. Any exception while reading or parsing the versions yields false.
     */
    private boolean supportsUpsert() {
        try {
            String dbVersion;
            String requiredVersion = dialect.getUpsertMinVersion();
            // A dialect with no minimum version is treated as having no upsert.
            if (requiredVersion == null) return false;
            dbVersion = connection.getMetaData().getDatabaseProductVersion();
            String[] v1 = StringUtils.split(dbVersion, true, ".");
            String[] v2 = StringUtils.split(requiredVersion, true, ".");
            int majorVer1 = StringUtils.toInt(v1[0]);
            int majorVer2 = StringUtils.toInt(v2[0]);
            if (majorVer1 > majorVer2) return true;
            if (majorVer1 != majorVer2) return false;
            int minorVer1 = StringUtils.toInt(v1[1]);
            int minorVer2 = StringUtils.toInt(v2[1]);
            if (minorVer1 < minorVer2) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private RowData readRow(ResultSet rs) throws SQLException {
        RowData row = (rs != null ? RowData.fromResultSet(rs) : RowData.fromCursor(this.resultSet));
        // Loaded lazily on the first row and only once, and only for dialects that use column
        // sizes.
        if(!this.cacheLoaded && this.dialect.usesColumnSizes()) {
            this.cacheLoaded = true;
            this.cacheMap = CacheMetadata.loadColumnMap(this.context, this.tableDefinition);
        }
        // Only VARCHAR values longer than their column size are cut. For example, a 14-character
        // value in a size-10 column keeps its first 10 characters and logs a warning.
        if (context.getOptions().isTruncateEnabled() && this.dialect.usesColumnSizes() && row != null) {
            for (int i = 0; i < row.columnCount; i++) {
                RowData.Column column = row.getColumn(i);
                int columnLimit = column.size;
                boolean isString;
                isString = ( column.type == Types.VARCHAR);
                if (column.value != null && isString && (column.value.toString().length()) > columnLimit ) {
                    context.log("Warning: The size of data for the column '" + column.name + "' with size '" + (column.value.toString().length()) + "' is too large for this column and will be truncated.'", 3);
                    column.value = column.value.toString().substring(0, columnLimit);
                }
            }
        }
        return row;
    }

    /**
     * The first row turns autocommit off, and every batchSize-th row executes and commits the
     * batch. With batchSize 100, rows 100 and 200 are flushed, and after 250 rows the last 50 wait
     * for closeBatch.
     */
    public void addRow(ResultSet rs, boolean hasKeys, int rowType, Object [] keys) throws Exception {
        batchCount++;
        if (batchCount == 1) {
            connection.setAutoCommit(false);
            logger.log(BATCH_STARTED_MSG, 1);
        }
        bindRow(rs, batchStatement, hasKeys, keys);
        batchStatement.addBatch();
        if (batchCount % batchSize == 0) {
            batchStatement.executeBatch();
            connection.commit();
            logger.log(BATCH_ENDED_MSG, 1);
            batchStatement.clearBatch();
        }
    }

    /**
     * A failure is logged and rethrown, so the success log line is reached only when the drop ran.
     */
    public void dropTable(String table) throws Exception {
        String query = "DROP TABLE " + dialect.getIdentifierQuoter().quote(table);
        try {
            executeStatement(query);
        } catch(Exception e) {
            logger.log("Batch Processor: Failed to drop table [" + table + "]. Error message: " + e.getMessage(), 1);
            throw e;
        }
        logger.log("Batch Processor: Executed query: DROP TABLE [" + table + "]", 1);
    }

    /**
     * Close errors are swallowed and the fields are nulled, so a second call does nothing.
     */
    public void closeResources() {
        //Close the Resultset if it exists
        closeQuietly(resultSet);

        //Close the batchstatement if it is open
        if (batchStatement != null) {
            try { batchStatement.close(); } catch (Exception e) {}
            batchStatement = null;
        }

        //Close and null the connection
        if (connection != null) {
            try { if (!connection.isClosed()) {connection.close();} } catch (Exception e) {}
            connection = null;
        }
    }

    /**
     * Needs keyColumnIndexes from buildSql. With no key columns the temp rows are appended to the
     * target with INSERT ... SELECT *. Otherwise they are merged, using the dialect merge query
     * when it is non-empty and upsert is supported, and mergeWithoutUpsert in every other case.
     */
    public void finish(boolean isClosingDS) throws Exception {
        boolean nothingToProcess = (keyColumnIndexes.length == 0);
        // With no rows added and the data source staying open, the move is skipped, but the temp
        // table is still dropped below.
        if (isClosingDS || batchCount > 0) {
            connection.setAutoCommit(false);
            try {
                if (nothingToProcess) {
                    String query = "INSERT INTO " + dialect.getIdentifierQuoter().quote(this.targetTable) + " SELECT * FROM " + dialect.getIdentifierQuoter().quote(tempTable); 
                    logger.log("Batch Processor: Executing query: " + query, 1);
                    executeStatement(query);
                } else {
                    logger.log("Batch Processor: Executing merge from [" + this.tempTable + "] to [" + this.targetTable + "]", 1);
                    String query = dialect.buildMergeQuery(this.targetTable, this.columnNames, this.keyColumnIndexes);
                    if (StringUtils.isNullOrEmpty(query) || !this.upsertSupported) {
                        mergeWithoutUpsert();
                    } else {
                        logger.log("Batch Processor: Merge query: " + query, 1);
                        executeStatement(query);
                    }
                }
            } catch (Exception e) {
                // On failure the temp table is marked invalid and left in place, and the
                // connection is closed before the error propagates, so the commit and the drop
                // below are not reached.
                tempTableValid = false;
                this.closeResources();
                throw e;
            }
            connection.commit();
            connection.setAutoCommit(true);
            logger.log("Batch Processor: Executed merge from [" + this.tempTable + "] to [" + this.targetTable + "]. Transaction ended.", 1);
        }
        this.dropTable(this.tempTable);
        this.closeResources();
    }

    /**
     * With no rows added, the temp table is dropped if still valid, resources are closed and the
     * processor detaches from the context. Otherwise only the pending batch is flushed: batchCount
     * 250 with batchSize 100 leaves 50 to execute, while 200 leaves none. The connection and temp
     * table stay open for finish.
     */
    public void closeBatch() throws Exception {
        if (this.batchCount == 0) {
            if (tempTableValid) {
                this.dropTable(this.tempTable);
            }
            this.closeResources();
            context.batchProcessor = null;
        } else {
            if (batchCount % batchSize != 0) {
                batchStatement.executeBatch();
                connection.commit();
                logger.log(BATCH_ENDED_MSG, 1);
                batchStatement.clearBatch();
            }
            if (batchStatement != null) batchStatement.close();
        }
    }

    public static void closeQuietly(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {}
        }
    }

    /**
     * Binds one row in one of two layouts. With hasKeys, every column goes to its own position,
     * matching insertValues. Without it, the non-key columns fill positions 1 onward and the keys
     * follow, matching updateClause. For columns id (key), name and age, the first layout is id=1,
     * name=2, age=3 and the second is name=1, age=2, id=3. Key columns are always bound from keys,
     * never from the row.
     */
    public void bindRow(ResultSet rs, PreparedStatement statement, boolean hasKeys, Object[] keys) throws Exception {
        RowData row = null;
        int columnsCount = columnNames.size();
        for (int i = 0; i < keyColumnIndexes.length; i++) {
            // For the second layout, key i goes after all non-key columns: 3 - 1 + 0 + 1 = 3 in
            // the example above.
            int realColumnIndex = (hasKeys ? keyColumnIndexes[i] + 1 : columnsCount - keyColumnIndexes.length + i + 1);
            statement.setObject(realColumnIndex, keys[i]);
        }
        int columnIndex = 1;
        // With no rs the values come positionally from the resultSet field, which
        // mergeWithoutUpsert opens over the temp table using selectColumns in columnNames order,
        // so position i+1 is column i.
        row = (rs == null ? null : readRow(rs));
        for (int i = 0; i < columnsCount; i++) {
            boolean skipColumn = false;
            for (int j = 0; j < keyColumnIndexes.length; j++) {
                if (i == keyColumnIndexes[j]) {
                    skipColumn = true;
                    break;
                }
            }
            if (skipColumn) {continue;}
            Object fieldValue;
            String columnName = columnNames.get(i).toLowerCase();
            // A value from readRow (possibly truncated) is preferred, looked up by lower-cased
            // name; a column it lacks falls back to a positional read.
            if (row == null || row.getColumnByName(columnName) == null) {
                if (rs != null) {
                    fieldValue = rs.getObject(i + 1);
                } else {
                    fieldValue = this.resultSet.getObject(i + 1);
                }
            } else {
               fieldValue = row.getColumnByName(columnName).value;
            }
            statement.setObject((hasKeys ? i + 1 : columnIndex++), fieldValue);
        }
    }

    /**
     * When the dialect is CreateOnlyDialect or the target is missing, the table is built from the
     * definition under tableName. Otherwise the structure of targetTable is copied into the
     * tempTable field with a dialect-specific SELECT whose WHERE 1=0 copies no rows.
     */
    public void createTempTable(String tableName, TableDefinition table, boolean alter) throws Exception {
        StringBuilder s = new StringBuilder();
        String orgTableName = dialect.getIdentifierQuoter().quote(this.targetTable);
        String newTableName = dialect.getIdentifierQuoter().quote(this.tempTable);
        // Creating a temporary table from a target table
        if (dialect instanceof CreateOnlyDialect || !context.tableExists(this.targetTable)) {
            context.createTable(tableName, table, alter);
        } else {
            if (dialect instanceof MySqlDialect) {
                s.append("CREATE TABLE ").append(newTableName).append(" SELECT * FROM ").append(orgTableName).append(" WHERE 1=0");
            } else if (dialect instanceof SqlServerDialect || dialect instanceof AccessDialect) { 
                s.append("SELECT * INTO ").append(newTableName).append(" FROM ").append(orgTableName).append(" WHERE 1=0");
            } else {
                s.append("CREATE TABLE ").append(newTableName).append(" AS SELECT * FROM ").append(orgTableName).append(" WHERE 1=0");
            }
            executeStatement(s.toString());
            logger.log(Messages.format("Executed query: [ {0} ].", new Object[]{s.toString()}), 3);
        }
    }

    /**
     * One pass over the definition builds the quoted column list, the placeholders and the SET
     * list of non-key columns. For id (key), name and age this gives "(id,name,age) VALUES
     * (?,?,?)" and " SET name=?,age=? WHERE id=?", with the names quoted, and keyColumnIndexes
     * {0}.
     */
    public void buildSql() {
        int i;
        columnNames = new ArrayList<String>();
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        StringBuilder sets = new StringBuilder();
        int numberOfColumns = tableDefinition.columns.size();
        List<Integer> listKeyIndexes = new ArrayList<Integer>();
        List<String> listKeyNames = new ArrayList<String>();

        for (i = 0; i < numberOfColumns; i++) {
            String columnName = tableDefinition.columns.get(i).getName();
            columnNames.add(columnName);
            if (names.length() > 0) { names.append(","); }
            names.append(dialect.getIdentifierQuoter().quote(columnName));
            if (values.length() > 0) { values.append(","); }
            values.append("?");
            if (tableDefinition.columns.get(i).isKey()) {
                listKeyNames.add(columnName);
                listKeyIndexes.add(i);
            } else {
                if (sets.length() > 0) { sets.append(","); }
                sets.append(dialect.getIdentifierQuoter().quote(columnName)).append("=").append("?");
            }
        }

        // Converting list to index array
        StringBuilder whereClause = new StringBuilder();
        keyColumnIndexes = new int[listKeyIndexes.size()];
        keyColumnNames = new String[listKeyNames.size()];
        for(i = 0; i < listKeyNames.size(); i++) {
            if (whereClause.length() > 0) { whereClause.append(" AND "); }
            whereClause.append(dialect.getIdentifierQuoter().quote(listKeyNames.get(i))).append("=").append("?");
            keyColumnIndexes[i] = listKeyIndexes.get(i);
            keyColumnNames[i] = listKeyNames.get(i);
        }
        selectColumns = names.toString();
        updateClause = " SET " + sets.toString() + " WHERE " + whereClause;
        insertValues = "(" + names.toString() + ") VALUES (" + values.toString() + ")";
    }

    /**
     * Execute errors propagate; the statement is closed either way and close errors are swallowed.
     */
    public void executeStatement(String statement) throws SQLException {
        PreparedStatement st = null;
        try {
            st = connection.prepareStatement(statement);
            st.execute();
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Returns the connection to autocommit after the rollback; any error is ignored.
     */
    public void rollbackQuietly() {
        try {
            connection.rollback();
            connection.setAutoCommit(true);
        } catch (Exception e) {}
    }


    /**
     * Does the equivalent of a merge operation, without using SQL MERGE or UPSERT statements
     *
     * @throws Exception
     */
    public void mergeWithoutUpsert() throws Exception {
        PreparedStatement temp = null;
        PreparedStatement insert = null;
        PreparedStatement update = null;
        Connection tempConnection = null;
        batchCount = 0;

        try {
            logger.log("Batch Processor: Executing merge without upsert", 1);
            insertSql = "INSERT INTO " + dialect.getIdentifierQuoter().quote(this.targetTable) + insertValues;

            // When every column is a key there is nothing to SET, so updateSql stays null and rows
            // already in the target are skipped.
            if (keyColumnIndexes.length == columnNames.size()) {
                updateSql = null;
            } else {
                updateSql = "UPDATE " + dialect.getIdentifierQuoter().quote(this.targetTable) + updateClause;
            }

            // Get a list of keys currently in the target table.
            Hashtable<String, String> keys = new Hashtable<String, String>();
            // Reads all target keys into a set, each encoded as its getString values each followed
            // by '\0'. Keys id=7, code=A become "7\0A\0", so the separator keeps the combined key
            // apart from other splits.
            StringBuilder colNames = new StringBuilder();
            for(int i = 0; i < this.keyColumnNames.length; i++) {
                if (colNames.length() > 0) { colNames.append(","); }
                colNames.append(dialect.getIdentifierQuoter().quote(this.keyColumnNames[i]));
            }
            String keysQuery = "SELECT " + colNames + " FROM " + dialect.getIdentifierQuoter().quote(this.targetTable);
            PreparedStatement keyStatement = connection.prepareStatement(keysQuery);
            resultSet = keyStatement.executeQuery();
            while (resultSet.next()) {
                StringBuilder key = new StringBuilder();
                for (int j = 0; j < keyColumnIndexes.length; j++) {
                    key.append(resultSet.getString(j + 1)).append('\0');
                }
                keys.put(key.toString(), "");
            }
            closeQuietly(resultSet);
            keyStatement.close();

            String selectSql = "SELECT " + this.selectColumns + " FROM " + dialect.getIdentifierQuoter().quote(this.tempTable);
            // The temp rows are read on a second connection while the inserts and updates run on
            // the main one; it is closed in the finally block even on failure.
            tempConnection = dialect.getConnection(this.dataSourceName);
            temp = tempConnection.prepareStatement(selectSql);
            ResultSet rs = null;
            resultSet = temp.executeQuery();
            insert = connection.prepareStatement(insertSql);
            if (this.updateSql != null) {
                update = connection.prepareStatement(updateSql);
            }
            long insertCount = 0;
            long updateCount = 0;
            while (resultSet.next()) {
                StringBuilder currentKeys = new StringBuilder();
                PreparedStatement statement = null;
                Object[] keyValues = new Object[this.keyColumnIndexes.length];
                for(int j = 0; j < this.keyColumnIndexes.length; j++) {
                    // The key string is built exactly as for the target keys, so a match means the
                    // row already exists.
                    currentKeys.append(resultSet.getString(this.keyColumnIndexes[j] + 1)).append('\0');
                    keyValues[j] = resultSet.getObject(this.keyColumnIndexes[j] + 1);
                }
                long count = -1;
                boolean newRow = !keys.containsKey(currentKeys.toString());
                if (newRow == false && this.updateSql == null) continue;
                statement = (newRow ? insert : update);
                // A new row binds in the insert layout, where hasKeys is true; an existing row
                // binds in the update layout, with the keys last for the WHERE clause.
                bindRow(rs, statement, newRow, keyValues);
                statement.addBatch();
                if (newRow) {
                    insertCount++;
                    count = insertCount;
                } else {
                    updateCount++;
                    count = updateCount;
                }
                // Separate counters let each statement flush on its own batchSize boundary.
                if (count % this.batchSize == 0) {
                    statement.executeBatch();
                    statement.clearBatch();
                }
            }
            closeQuietly(resultSet);
            // Flushes whatever each statement still holds after the last full batch.
            if (insertCount % this.batchSize != 0) {
                insert.executeBatch();
            }
            if (updateCount % this.batchSize != 0) {
                update.executeBatch();
            }
            insert.close();
            if (update != null) {
                update.close();
            }
            temp.close();
        } finally {
            if (tempConnection != null) {
                tempConnection.close();
            }
        }
    }

}
