package BelvoVik;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CacheReplicator
{
  // The context from which the replication is executing
  protected ConnectionContext context;
  // The database interface to the cache
  protected CacheDatabase database;
  // The column in the source table to use for determining
  // if records need replicating.
  protected String timeColumn;
  // The table to replicate from
  protected String sourceTable;
  // The table to replicate to
  protected String cacheTable;
  // The function to use for finding the minimum date
  protected String minFunction;
  // If the source supports the GETDELETED verb.
  // Read from the ReplicationSupportDeleted setting.
  protected boolean supportsDeleted = false;
  // Size in minutes of each replicated time range.
  // If 0, everything is replicated in one range.
  protected int timeOffset = 0;
  // The time unit for timeOffset
  protected int timeUnitMinutes = 0;
  // The columns for the cache query
  protected StringBuilder columnList;
  // The query to execute
  protected SqlQuery query;
  // If true, we skip any mechanism checking for deleted records
  protected boolean skipDeleted = false;
  // A list of tables which we skip doing a GETDELETED on
  ArrayList<String> skipGetDeletedTables = new ArrayList<String>();

  // The primary keys/join keys of the source table
  ArrayList<String> keyColumns = new ArrayList<String>();

  // Deleted rows are looked up at most this many days back
  static final int BACKDATE_DAYS = -28;

  // Constructor. Sets default values.
  CacheReplicator(ConnectionContext context, SqlQuery query)
    throws Exception
  {
    this.context = context;
    this.query = query;

    this.database = context.getCacheDatabase();
    database.context = context;

    // The source can differ from the cache target: with a source query rows are read from that
    // query's table, while cacheTable is always the statement's own table.
    sourceTable = this.query.getStatement().sourceQuery == null ?  (
      this.query.getStatement().tableName
     )  : (
      this.query.getStatement().sourceQuery.table.name
     );
    cacheTable = this.query.getStatement().tableName;

    // "*" here means no usable time column, which disables ranged replication and the deleted-row
    // pass.
    timeColumn = getTimeCheckColumn(context, this.sourceTable);

    skipDeleted = query.getStatement().skipDeleted || context.connection.getSettings().isSkipDeleted();
    supportsDeleted = GlobalSettings.current.getBoolean("ReplicationSupportDeleted", false);

    if (supportsDeleted && !skipDeleted)
    {
      String skipList = GlobalSettings.current.getString("ReplicationSkipGetDeleted");
      if (!StringUtils.isEmpty(skipList) )
      {
        String[] array =
          StringUtils.split(skipList, ',');
        for (String s : array)
            skipGetDeletedTables.add(s);
      }
    }
    minFunction = GlobalSettings.current.getStringOrDefault("ReplicationMinFunction", null);
    String timeOffsetUnit = context.connection.getSettings().getTimeOffsetUnit();
    timeOffsetUnit = timeOffsetUnit.toLowerCase();

    // Checks run in sequence and the later match wins. "min" and "mon" need three letters to tell
    // minutes from months. A unit matching none of these leaves 0, so timeOffset becomes 0 and
    // everything runs as one range.
    if (timeOffsetUnit.startsWith("min"))
      timeUnitMinutes = 1;
    if (timeOffsetUnit.startsWith("h"))
      timeUnitMinutes = 60;
    if (timeOffsetUnit.startsWith("d"))
      timeUnitMinutes = 60 * 24;
    if (timeOffsetUnit.startsWith("w"))
      timeUnitMinutes = 60 * 24 * 7;
    if (timeOffsetUnit.startsWith("mon"))
      timeUnitMinutes = 60 * 24 * 30;
    if (timeOffsetUnit.startsWith("y"))
      timeUnitMinutes = 60 * 24 * 365;
    timeOffset = context.connection.getSettings().getTimeOffset();
    // Example: offset 2 with unit "hours" gives 120 minutes per range.
    timeOffset *= timeUnitMinutes;

    columnList = new StringBuilder();
    int backDate = context.connection.getSettings().getBackDate();
    boolean includeDeleted = context.connection.getSettings().isIncludeDeleted();

    boolean literal = includeDeleted && backDate == -1;
    // literal is false only when deleted rows are included with backDate -1. Then columns are
    // listed plainly or as "*". Otherwise each column goes through appendColumn with backDate and
    // includeDeleted.
    literal = !literal;

    if (this.query.getStatement().sourceQuery != null
       && this.query.getStatement().getColumnList(this.query.columnKinds.excluded).size() == 0)
    {
      if (literal)
      {
        this.query.getStatement().sourceQuery.appendColumns(columnList, ColumnListMode.DEFAULT
          , context.getColumns(sourceTable), backDate, includeDeleted);
      }
      else
      {
        this.query.getStatement().sourceQuery.appendAllColumns(columnList, ColumnListMode.DEFAULT);
      }
    }
    else
    {
      // "*" is used only in the plain case with no excluded columns. Any exclusion forces an
      // explicit list.
      if (!literal && this.query.getStatement().getColumnList(this.query.columnKinds.excluded).size() == 0)
      {
        columnList.append("*");
      }
      else
      {
        List<PropertyBag> cols = context.getColumns(sourceTable);
        List<String> columns = new ArrayList<String>();

        for (PropertyBag column : cols)
        {
          boolean isPresent = false;
          Vector vect = this.query.getStatement().getColumnList(this.query.columnKinds.excluded);
          for (int x = 0; x < vect.size(); ++x)
          {
            String name = (String) vect.get(x);
            // Exclusions match column names case-insensitively.
            if (column.getValue("columnname").toLowerCase().equals(name.toLowerCase()))
            {
              isPresent = true;
            }
          }

          if (!isPresent)
          {
            columns.add(column.getValue("columnname"));
          }
        }

        if (literal)
        {
          for (String s : columns)
          {
            ColumnContext.appendColumn(columnList, s, backDate, includeDeleted);
          }
        }
        else
        {
          for (String s : columns)
          {
            columnList.append(
              database.getProvider().quoteColumn(s));
            columnList.append(columns.indexOf(s) == columns.size()-1  ? ( "")  : ( ",")
                            );
          }
        }
      }
    }
  }

  // Creates a new query
  private QueryExecutor buildQuery(List<TableReference> tables)
  {
    QueryExecutor query = new QueryExecutor();
    query.handler = new ExecutionHandler();
    query.context = context;
    query.handler.setContext(context);
    query.setTables(tables);

    query.batchMode = 1;
    query.outputParams = 0;

    return query;
  }

  // Executes a new query that handles CACHEs
  private QueryResult
    executeQuery(List<TableReference> tables, SqlQuery q, boolean resetDone)
      throws Exception
  {
    QueryExecutor eq = buildQuery(tables);
    // These are the shared connection settings, so after the first call with true, later reads of
    // reset and rebuild see false.
    if (resetDone)
    {
      // Turn off the settings that reset or rebuild the cache table
      eq.context.connection.getSettings().setResetCache(false);
      eq.context.connection.getSettings().setRebuildCache(false);
    }
    return eq.execute(q);
  }

  // Returns true if the cache table has been created
  public boolean cacheTableExists()
  {
    return database.tableExists(cacheTable);
  }

  // Counts how many rows are in the local cache
  public int countCachedRows()
    throws Exception
  {
    ResultSet rs = null;

    int count = 0;
    StringBuffer buffer = new StringBuffer();
    long oldTime = System.currentTimeMillis();
    try
    {
      database.open();
      // Run the query against the cache to count the rows
      String sql = "SELECT COUNT("+database.getProvider().quoteColumn(timeColumn) + ") AS Count" +
        " FROM [" + cacheTable + "]";
      sql = SqlQuery.prepare(sql, true);
      String adjustedSql = database.getProvider().getDialect().translate(sql);

      buffer.append("Executing cache query: " + adjustedSql);
      rs = database.executeQuery(adjustedSql, 0, null, 3);
      while (rs.next())
      {
        if (!rs.wasNull()) count = rs.getInt("Count");
      }
    }
    catch (Exception ex)
    {
      buffer.append("Error: " + StringUtils.getErrorMessage(ex));
      context.log(buffer.toString(), 0);
    }
    finally
    {
      try
      {
        database.close();
      }
      catch (Exception ex)
      {}


      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (Exception ex)
        {}
      }
    }
    // The timing line is logged even after an error.
    long newTime = System.currentTimeMillis();
    buffer.append(" Success: ");
    buffer.append("(").append(newTime-oldTime).append(" ms)");
    context.log(buffer.toString(), 1);
    return count;
  }

  // Gets the latest timestamp in the cache table
  public DateTimeValue getMaxTimestamp()
    throws Exception
  {
    ResultSet rs = null;
    DateTimeValue ts = null;
    StringBuffer buffer = new StringBuffer();
    long oldTime = System.currentTimeMillis();
    try
    {
      database.open();
      // Run the query against the cache to get the timestamp
      SqlDialect dialect = database.getProvider().getDialect();
      // Single quotes in the table name are doubled so the name stays inside the SQL literal.
      String sql = "SELECT LastModTime AS Max FROM CDATA_SYNC_STATUS WHERE TableName='"+
        cacheTable.replace("'", "''") + "'";
      sql = SqlQuery.prepare(sql, true);
      String adjustedSql = dialect.translate(sql);

      buffer.append("Executing cache query: " + adjustedSql);
      try
      {
        rs = database.executeQuery(adjustedSql, 0, null, 3);
        while (rs.next())
        {
          rs.getObject("Max");
          if (!rs.wasNull())
          {
            ts = new DateTimeValue(rs.getTimestamp("Max"));
          }
        }
      }
      catch (Exception ex)
      {
        buffer.append("Error: " + StringUtils.getErrorMessage(ex));
        context.log(buffer.toString(), 0);
      }

      // Fallback when the status table has no usable entry: take the newest time value in the
      // cache itself.
      if (ts == null) {
      // Run the query against the cache to get the timestamp
      String sql1 = "SELECT MAX("+database.getProvider().quoteColumn(timeColumn) + ") AS Max" +
        " FROM [" + cacheTable + "]";
      sql1 = SqlQuery.prepare(sql1, true);
      String adjustedSql1 = dialect.translate(sql1);

      buffer.append("Executed cache query: " + adjustedSql1);
      rs = database.executeQuery(adjustedSql1, 0, null, 3);
      while (rs.next())
      {
        Object tmp = rs.getObject("Max");
        if (!rs.wasNull())
        {
          ts = DateTimeValue.parse(StringUtils.toStringValue(tmp));
        }
      }
      }
    }
    catch (Exception ex)
    {
      buffer.append("Error: " + StringUtils.getErrorMessage(ex));
      context.log(buffer.toString(), 0);
    }
    finally
    {
      try
      {
        database.close();
      }
      catch (Exception ex)
      {}


      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (Exception ex)
        {}
      }
    }

    long newTime = System.currentTimeMillis();
    buffer.append(" Success: ");
    buffer.append("(").append(newTime-oldTime).append(" ms)");
    context.log(buffer.toString(), 1);
    if (ts != null)
      ts.addMinutes(-5);
    return ts;
  }

  // Gets the lowest timestamp in the source table
  // using the configured minimum function.
  public DateTimeValue getMinTimestamp()
      throws Exception {
    // Returns null for no time column, a non-XML result, no rows, or any error; errors are
    // swallowed.
    if (timeColumn.equalsIgnoreCase("*")) {
      return null;
    }

    SqlQuery min = SqlQuery.parse("SELECT " + minFunction + "("
               + database.getProvider().quoteColumn(timeColumn) + ") AS Min FROM [" + sourceTable + "]");
    QueryResult rs;
    DateTimeValue minTime;

    try {
      rs = executeQuery(null, min, false);
      if (!(rs instanceof XmlResultSource)) {
        return null;
      }
      XmlResultSource xrs = (XmlResultSource) rs;
      if (!xrs.next()) {
        return null;
      }
      minTime = DateTimeValue.parse(xrs.getString("Min"));
    }
    catch (Exception ex) {
      return null;
    }
    return minTime;
  }

  // Queries the source to find which rows have been deleted.
  // Returns the number of rows deleted.
  public int replicateDeleted(DateTimeValue from)
    throws Exception
  {
    // The skip list is matched case-sensitively against the source table name.
    if (skipGetDeletedTables.size() > 0)
      if (skipGetDeletedTables.contains(sourceTable))
        return 0;

    if (from == null)
      return 0;
    // An empty cache has nothing to delete, so the source is not queried.
    int cachedRows = countCachedRows();
    if (cachedRows <= 0)
      return 0;

    // Copied so the caller's checkpoint is not moved by the clamp below.
    from = new DateTimeValue(from.getTime());
    DateTimeValue current = DateTimeValue.now();
    current.addDays(BACKDATE_DAYS);
    // Deleted rows are looked up at most 28 days back. Example: a checkpoint 60 days old is moved
    // to 28 days ago.
    if (from.compareTo(current) < 0)
    {
      from = current;
    }

    String sql = "CACHE [" + cacheTable + "] GETDELETED";
    sql += " FROM [" + sourceTable+"]";

    sql += " WHERE "+database.getProvider().quoteColumn(timeColumn)+" >= '" +
      from.toString() + "'";
	SqlQuery cacheQuery = SqlQuery.parse(sql);

    QueryResult result = null;

    try
    {
    	result = executeQuery(null, cacheQuery, false);
    }
    catch (Exception xcp)
    {
      boolean ignore = StringUtils.toBoolean(
        context.getProperty("ReplicateIgnoreDeletedErrors"), false);
      // When ignored, result stays null and the method returns 0.
      if (ignore)
      {
        context.log(
          "Warning: ReplicateIgnoreDeletedErrors is set to true"
          + ", an error occured in GETDELETED but was ignored.", 1);
      }
      else
      {
        throw xcp;
      }
    }
    int rows = 0;
    // Row counts are trusted only from a CacheResult; otherwise 0 is returned.
    if (result instanceof CacheResult)
    {
      rows = context.getRowsAffected();
    }

    return rows;
  }

  // Executes multiple statements.
  // The column limit is 126, so the non-key columns are divided
  // into segments that fit the limit together with the key columns.
  // Executes the cache query for each segment, which returns all rows.
  public int replicateRange(DateTimeValue from, DateTimeValue to, boolean includeCurrent,
    boolean resetDone)
    throws Exception
  {
    // First sync the schema
    String sql = "CACHE [" + cacheTable + "] SCHEMA ONLY";
    // The schema is synced once up front, before the per-segment data queries.
    sql += "  SELECT * FROM [" + sourceTable + "]";
    SqlQuery cacheQuery = SqlQuery.parse(sql);
    executeQuery(null,
      cacheQuery, resetDone);
    // Column limit per table
    int column_limit_allowed = 126;
    int returnVal = 0;
    List<PropertyBag> cols = context.getColumns(sourceTable);
    ArrayList<PropertyBag> columns = new ArrayList<PropertyBag>();

    String keyList = "";
    int numKeys = 0;

    for (int x = 0; x < cols.size(); ++x)
    {
        if (cols.get(x).getValue("iskey").equalsIgnoreCase("True"))
        {
            if (keyList.length() > 0)
            {
                keyList = keyList + ",";
            }
keyList = keyList + database.getProvider().quoteColumn((
cols.get(x).getValue("columnname"))
                    );
            numKeys++;
        }
        columns.add(cols.get(x));
    }

    // Without keys the segments could not be joined back together, so wide keyless tables are
    // refused.
    if ( (numKeys == 0) && (cols.size() > column_limit_allowed)
       )
    {
      throw new Exception("This table cannot be replicated");
    }
    // Extract primary key columns
    for (int x = 0; x < columns.size(); )
    {
      if (columns.get(x).getValue("iskey").equalsIgnoreCase("True"))
      {
        columns.remove(x);
      }
      else
      {
        ++x;
      }
    }

    ArrayList<String> expandedList = new ArrayList<String>();
    StringBuilder columnName = new StringBuilder();

    for (int x = 0; x < columns.size(); ++x)
    {
      if (columnName.length() > 0)
      {
        columnName.append(",");
      }

      columnName.append(database.getProvider().quoteColumn(columns.get(x).getValue("columnname")));

      // A segment is flushed when it holds (126 - numKeys) columns, or at the last column.
      if ( ((x + 1) % (column_limit_allowed-numKeys)) == 0
         || (x == columns.size()-1))
      {
        expandedList.add(columnName.toString());
        columnName.setLength(0);
      }
    }
    // With only key columns a single keys-only segment still runs.
    if (columns.size()==0)
      expandedList.add("");

    for (String expanded : expandedList)
    {
      // Overwrites the field that replicateSegment reads, so each call sees one segment's columns.
      columnList = new StringBuilder();
      columnList.append(keyList);
      if ((columnList.length()>0 && expanded.length() > 0))
        columnList.append(",");
      columnList.append(expanded);
      // Only the last segment's row count is returned.
      returnVal = replicateSegment(from, to, includeCurrent, true);
    }

    return returnVal;
  }

  // Moves a segment/range of rows from one table to another.
  public int replicateSegment(DateTimeValue from, DateTimeValue to,
    boolean includeCurrent, boolean resetDone)
    throws Exception
  {
    int rows = -1;
    String sql = "CACHE";
    boolean buildLocal =
      context.connection.getSettings().isBuildLocal();
    if (buildLocal)
    {
      sql += " TEMP";
    }

    sql += " [" + cacheTable + "]";
    sql += " SELECT " + columnList;
    sql += " FROM [" + sourceTable + "]";
    // With neither bound the whole source table is copied.
    if (from != null || to != null)
    {
      sql += " WHERE ";
      if (from != null)
      {
        // includeCurrent picks an inclusive lower bound; the upper bound is always inclusive.
        if (includeCurrent)
          sql += database.getProvider().quoteColumn(timeColumn)+" >= '" + from.toString() + "'";
        else
          sql += database.getProvider().quoteColumn(timeColumn)+" > '" +
            from.toString() + "'";
      }

      if (from != null && to != null)
      {
        sql += " AND ";
      }

      if (to != null)
      {
        sql += database.getProvider().quoteColumn(timeColumn)+" <= '" +
          to.toString() + "'";
      }
    }

    SqlQuery cacheQuery = SqlQuery.parse(sql);
    QueryResult result = executeQuery(null,
      cacheQuery, resetDone);

    // Stays -1 unless a CacheResult comes back; the caller stops its loop on -1.
    if (result instanceof CacheResult)
    {
      rows = context.getRowsAffected();
    }

    return rows;
  }

  // Brings the schema of an existing cache table in line
  // with the selected columns.
  private void alterCacheSchema()
    throws Exception
  {
    // Uses the column list built in the constructor.
    String sql = "CACHE [" + cacheTable + "]" +
      " ALTER" +
      " SCHEMA" +
      " SCHEMA" +
      " ONLY" +
      " SELECT " + columnList +
      " FROM [" + sourceTable + "]";
      SqlQuery cacheQuery = SqlQuery.parse(sql);
    executeQuery(null, cacheQuery, false);
  }

  // The primary call for the class. It decides which parts
  // to call in which order. Some of the methods may not be called
  // depending on how replication is configured
  // or what the state of the tables and
  // database are.
  public QueryResult replicate()
    throws Exception
  {

    DateTimeValue rangeStart = null;

    DateTimeValue oldTime = DateTimeValue.now();

    try
    {
      context.log("Executing query: [" + query.getText() + "].", 2);
      int rowsTouched = 0;
      int deleted = 0;
      DateTimeValue checkPoint = null;
      DateTimeValue nextCheckPoint = null;
      boolean includeCurrent = false;
      boolean resetDone = false;

      boolean trueSync = context.connection.getSettings().isResetCache() ||
        context.connection.getSettings().isRebuildCache();
      boolean exists = cacheTableExists();
      // A reset or rebuild clears the sync status and treats the table as new. That skips the
      // cache checkpoint, the schema alter and the deleted-row pass.
      if (trueSync && exists)
      {
        // Start over from an empty sync status
        SyncStatusWriter statusWriter = new SyncStatusWriter(context.getCacheProvider(),
          context.getCacheConnectionString());
        statusWriter.reset(cacheTable);
        statusWriter.commit();
        exists = false;
      }
      boolean syncSchema = query.getStatement().alterSchema ||
        context.connection.getSettings().isAlterSchema();
      if (exists && syncSchema)
      {
        alterCacheSchema();
      }
   // Keys are appended on every call, so repeated calls add duplicate names.
   List<PropertyBag> cols = context.getColumns(sourceTable);
     for (PropertyBag column : cols)
     {
      String columnName = column.getValue("columnname");

      if (StringUtils.toBoolean(column.getValue("isKey"), false))
      {
          keyColumns.add(columnName);
       }
     }

      if (this.timeColumn.equalsIgnoreCase("*"))
      {
        // This doesn't support replication
      }
      else
      {
        checkPrimaryKeysSelected();
        if (exists)
        {
          checkPoint = 

            getMaxTimestamp();
        }

        // Start point priority: latest cache timestamp, then ReplicateStartDate, then the source
        // minimum via minFunction.
        if (checkPoint == null)
        {
          String startDate =
            context.getProperty("ReplicateStartDate");
          if (!StringUtils.isEmpty(startDate))
          {
            try
            {
              checkPoint = DateTimeValue.parse(startDate);
            }
            catch (Exception e)
            {
              throw ErrorFactory.create(
                "ReplicationException",
                "Failed to parse ReplicateStartDate.", new Object[0]);
            }
          }
        }

        if (checkPoint == null && !StringUtils.isEmpty(minFunction))
        {
          checkPoint = getMinTimestamp();
          // The first range must include the minimum row itself, so it uses >= and later ranges
          // use >.
          includeCurrent = true;
        }
      }

      nextCheckPoint = getNextCheckpoint(checkPoint);

      // Deletions are checked against the start checkpoint before any new rows are copied.
      if (supportsDeleted && !skipDeleted)
      {
        if (exists && !timeColumn.equalsIgnoreCase("*"))
        {
          deleted = replicateDeleted(checkPoint);
        }
      }

      while (true)
      {

        if ( checkPoint != null )
        {
          // Copy of the current range start, used by the error path to record progress.
          rangeStart = new DateTimeValue(checkPoint.getTime());
        }

        int segmentRows;
        if (
          (database.getProvider().getDialect().getProviderName()).equals(
          "System.Data.OleDb"))
        {
          // This provider gets its columns split into segments; all others copy in one statement.
          segmentRows = replicateRange(checkPoint,
            nextCheckPoint, includeCurrent, resetDone);
        }
        else
        {
          segmentRows = replicateSegment(checkPoint,
            nextCheckPoint, includeCurrent, resetDone);
        }
        // The first segment runs with reset and rebuild settings intact. Later calls pass true,
        // which turns them off so they apply once.
        resetDone = true;
        if (includeCurrent)
          includeCurrent = false;
        if (segmentRows <= -1) {
          // No update count was returned, so stop here
          break;
        }
        rowsTouched += segmentRows;

        // The status records the end of the range just copied, or the start time for an unbounded
        // last range.
        DateTimeValue temp = oldTime;
	    if(nextCheckPoint!=null) temp = nextCheckPoint; 
        logStatus("", temp, oldTime, rowsTouched);

        if (nextCheckPoint == null)
          break;

        // An empty range keeps the same start and widens the end. Example: offset 60, range
        // 10:00–11:00 returns 0 rows, so the next range is 10:00–12:00.
        if (segmentRows != 0)
        {
          checkPoint = new DateTimeValue(nextCheckPoint.getTime());
          nextCheckPoint = getNextCheckpoint(checkPoint);
        }
        else
        {
          nextCheckPoint = getNextCheckpoint(nextCheckPoint);
        }
      }

      QueryResult returnValue = ResultSources.empty();

      context.setResult(returnValue);
      context.setRowsAffected(rowsTouched);
      DateTimeValue newTime = DateTimeValue.now();
      StringBuilder buffer = new StringBuilder();
      buffer.append("Executed query: [" + query.getText() + "].");
      buffer.append(" Success: ");
      buffer.append(deleted + " rows deleted ");
      buffer.append(rowsTouched + " rows inserted/updated ");
      buffer.append("(").append(
        StringUtils.dateDiff(newTime.getTime(), oldTime.getTime()
      , "millisecond"
        )
          ).append(" ms)");
      context.log(buffer.toString(), 1);
      return returnValue;
    }
    catch (Exception ex)
    {
      DateTimeValue nextCheckPoint = null;

      // Only a replication still running records a checkpoint, advanced one range if possible.
      // Otherwise a null checkpoint is written with the error.
      if( (context.connection.replicationState!=null) &&
                  (!context.connection.replicationState.completed) &&
                  (!context.connection.replicationState.cancelled))
      {
	    nextCheckPoint =  getNextCheckpoint(rangeStart);
	    if(nextCheckPoint!=null) rangeStart = nextCheckPoint;
      } else {
	    rangeStart = null;
      }

      logStatus(StringUtils.getErrorMessage(ex), rangeStart, oldTime, -1);
      throw ex;
    }
  }

  // Helper method to log the replication status to CDATA_SYNC_STATUS.
  private void logStatus(String error, DateTimeValue currentCheckpoint, DateTimeValue oldTime, int rowsInserted)
      throws Exception {
    SyncStatusWriter statusWriter = new SyncStatusWriter(context.getCacheProvider(),
        context.getCacheConnectionString());
    String status = "";
    String message = "";

    if (StringUtils.isEmpty(error)) {
      status = "S";
      message = "Records affected: " + rowsInserted;
    }
    else {
      status = "E";
      message = error;
    }

    SyncStatusWriter.Entry entry = new SyncStatusWriter.Entry(
            cacheTable, currentCheckpoint,
            oldTime, status, message);
    statusWriter.add(entry);
    statusWriter.commit();

  }

  // Returns the end of the next time range, or null if the
  // remaining rows fit in a single range.
  private DateTimeValue getNextCheckpoint(DateTimeValue checkPoint)
  {
    // Returns null when ranges are off, there is no start, or the range end would not be before
    // now. That makes the final range open-ended. Example: offset 1440, start yesterday 09:00, now
    // 10:00 gives today 09:00.
    if ( (timeOffset > 0) && (checkPoint != null))
    {
      DateTimeValue nextCheckPoint = new DateTimeValue(checkPoint.getTime());
      nextCheckPoint.addMinutes(timeOffset);

      if (nextCheckPoint.compareTo(DateTimeValue.now()) <
        0)
      {
        return nextCheckPoint;
      }
    }
    return null;
  }

  // Parses a mapping of table names in the format
  // tablename = column_name,column_name1;tablename = column_list; etc...
  // Returns the array of column names related to a
  // given table.
  public static String[] parseTableMapping(String
    tableName, String value)
    throws OperationException
  {
    // null only for an empty mapping; a table not listed gets an empty array.
    if (StringUtils.isEmpty(value))
      return null;

    String[] pairs = value.split(";");
    for (String s : pairs)
    {
      // Names and columns are not trimmed, so "a = b" maps the key "a " rather than "a". An entry
      // without "=" throws.
      String tableNameTemp =
        ( (s.split("="))[0]);
      String columns = ( (s.split("="))[1]);
      // Table names match case-insensitively.
      if ( (tableNameTemp.toLowerCase()).equals(tableName.toLowerCase()))
      {
        return columns.split(",");
      }
    }
    return new String[0];
  }

  // Given a comma delimited list this method returns
  // back the list in a String array. If the list
  // is blank, it returns a blank array.
  public static String[] splitList(String value)
    throws OperationException
  {
    if (StringUtils.isEmpty(value))
      return new String[0];

    return StringUtils.splitValues(value, true, ',');
  }

  // Given a set of column names, checks which of them exists
  // in the list of columns. Returns the winning column name;
  // the order of the array is used to give columns priority.
  // If none of the columns exist, then it returns *, which
  // indicates the column can't be used for performing replication.
  // Also ignores the tables passed in any ReplicationTimeCheckColumnSkipTables.
  public static String findTimeCheckColumn(List<PropertyBag> cols,
    String[] columns, String tableName)
    throws OperationException
  {
    String[] tableSkips = StringUtils.splitBy(
      GlobalSettings.current.getString("ReplicationTimeCheckColumnSkipTables"), 
      ",");
    boolean found = false;
    for (String s : tableSkips)
    {
      if (s.toLowerCase().equals(tableName.toLowerCase()))
        found = true;
    }
    String timeCheckColumn = "*";

    // Listed columns are tried in order, matched case-sensitively against ColumnName.
    if (columns != null && found == false)
    {
      for (String column : columns)
      {
        for (PropertyBag col : cols)
        {
          if (column.equals(col.getValue("ColumnName")))
          {
            timeCheckColumn = column;
            break;
          }
        }
        if (!timeCheckColumn.equals("*"))
          break;
      }
    }
    return timeCheckColumn;
  }

  // Determines the time-stamp column to use when performing replication.
  // Uses the ReplicationTimeCheckTables and ReplicationTimeCheckColumn
  // settings to determine this.
  //
  // If ReplicationTimeCheckTables is set, the column(s) mapped
  // to the table are used instead of ReplicationTimeCheckColumn.
  // ReplicationTimeCheckColumn may be a comma delimited list of columns.
  public static String
    getTimeCheckColumn(ConnectionContext context,
    String table)
    throws Exception
  {
    String timeCheckTables =
      GlobalSettings.current.getString("ReplicationTimeCheckTables");
    String[] array = null;

    // When a mapping exists, a table missing from it gets no time column.
    // ReplicationTimeCheckColumn is then not consulted.
    if (!StringUtils.isEmpty(timeCheckTables))
    {
      array = parseTableMapping(table, timeCheckTables);
    }
    else
    {
      String value =
          GlobalSettings.current.getString("ReplicationTimeCheckColumn");
      array = splitList(value);
    }
    if (array == null)
    {
      throw ErrorFactory.create(
        "ReplicationException",
        "Replication is not currently supported for this data source.", new Object[0]);
    }
    List<PropertyBag> columns =
      context.getColumns(table);

    return findTimeCheckColumn(columns, array, table);
  }

  // Ensures every primary key column is part of the selected columns
  private void checkPrimaryKeysSelected() throws OperationException{
     String colList= columnList.toString().toLowerCase();

     // "*" selects every column, so keys are present by definition. Otherwise each key must appear
     // as text in the lowercased list.
     if(!colList.equals("*")){
         for(String keyColumn: keyColumns){
             if(( colList.contains( keyColumn.toLowerCase())==false) ){
                 throw new OperationException("ReplicationException",
                         "You must SELECT the primary key '"+keyColumn+"'"+
                         " to replicate this table.");
             }
         }
     }
  }
  
  
}
