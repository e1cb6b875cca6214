package BelvoVik;

import java.util.Vector;

/**
 * Runs an INSERT or UPSERT against Dynamics CRM. The field results collects every row handed back
 * through collect. Each dispatch that passes this as the sink appends to it, so it must
 * be cleared before a dispatch whose rows are read.
 */
public class CrmUpsertExecutor extends AbstractDataOperation implements RequestSink, ExecutableOperation {

    Vector results = new Vector();

      ServiceLocator languageService;
      PropertyBag queryConfig;

    public String describe() {
		StringBuffer sb = new StringBuffer();
		
    	sb.append("<rsb:info       desc='Executes the post method.'>");
        sb.append("<input name='*' desc='Inputs may vary for various operations.' />");
		sb.append("</rsb:info>");
		return sb.toString();
	}

    /**
     * The read lock covers login and the query, including the single retry. The finally block
     * releases it on every path.
     */
    public void execute(CrmContext context) throws OperationException {
        initialize(context);

        SessionValidator util = SessionValidator.create(deploymentType);

        try {
            //acquire the read lock
            lock.acquireRead();
            if (!TextUtil.isEmpty(logFile)) {
                TraceLog.forFile(logFile).log(4, "[Connection: {0}] Acquired read lock", new String[] {settings.get("connectionid")});
            }
            
            //login
            login(util);

            //execute the query operation
            runQuery(context, util);

        } catch (OperationException e) {
        	//if the exception occured because the token expired, then try logging in again and rerunning the request
            if (TextUtil.sameText(e.getErrorText(), "The security context token is expired or is not valid")) {
            	// The stored expiry is cleared before logging in again. The retry runs only once,
            	// and an OperationException from it propagates unwrapped.
            	connectionSettings.set("_expiredtime", "");
                //login and try it again; a bulk operation goes on from the batch that failed
                login(util);
                runQuery(context, util);
     
            } else {
            	// Any other failure is rethrown as CoreException, carrying only the original
            	// message text.
            	throw Messages.exception("CoreException", TextUtil.messageOf(e), new Object[0]);
            }
        } finally {
            //release the read lock
            lock.releaseRead();
            if (!TextUtil.isEmpty(logFile)) {
                TraceLog.forFile(logFile).log(4, "[Connection: {0}] Released read lock", new String[] {settings.get("connectionid")});
            }
        }
    }

    /**
     * Picks one of four paths. MSCRMISUpsert defaults to false, giving a plain INSERT. A non-empty
     * UPSERTSELECT or INSERTSELECT selects the bulk variant.
     */
    private void runQuery(CrmContext context, SessionValidator util) throws OperationException {
        String insertExpression, isUpsert;

        //get the language configuration options
        languageService = (ServiceLocator)context.getService("language.service");
        queryConfig = languageService.getConfig("_query");

        //check for to see if this is a regular INSERT or an UPSERT
        isUpsert = queryConfig.get("MSCRMISUpsert");
        if (TextUtil.toBoolean(isUpsert, false)) {
            //check to see if any bulk operation parameters were specified
            insertExpression = queryConfig.get("UPSERTSELECT");
            if (TextUtil.isEmpty(insertExpression)) {
                upsertRecords(context, util);
            } else {
                upsertBulk(insertExpression, context, util);
            }
        } else {
            //check to see if any bulk operation parameters were specified
            insertExpression = queryConfig.get("INSERTSELECT");
            if (TextUtil.isEmpty(insertExpression)) {
                insertRecords(context, util);
            } else {
                insertBulk(insertExpression, context, util);
            }
        }
    }

    /**
     * Upserts one record. prepareInsertParams fills results with metadata rows, so they are
     * cleared before the upsert request is sent.
     */
    private void upsertRecords(CrmContext context, SessionValidator util) throws OperationException {
        ColumnDefinition[] columns;

        //convert the parameters to the format expected by the SDK
        prepareInsertParams(context, util);

        //clear the previous results
        results.clear();

        //convert the parameters to the format expected by the SDK
        prepareUpsertParams(context);

        //send the request
        sendUpsertRequest(util);

        //check to see if the insertion was successful
        columns = getLastResultColumns(context);
        // Only exactly one returned row is reported with its status. With more than one row,
        // neither branch records a per-record result.
        if (results.size() == 1) {
            //SDK returned some results
            ResultRow row = (ResultRow)results.get(0);

            setLastResultInfo(context, settings.get("id"), TextUtil.toBoolean(row.getValue("success"), false), TextUtil.orDefault(row.getValue("errors_statuscode"), ""), TextUtil.orDefault(row.getValue("errors_message"), ""), columns);
        }

        // No row back means CRM rejected the request before this record. An error entry with
        // status "0" is recorded instead.
        if (1 > results.size()) {
            //SDK didn't return any results
            //a problem must have occurred in the SDK
            setLastResultInfo(context, "", false, "0", Messages.format("Dynamics CRM did not {0} this record due to a previous error.", new Object[] {"UPSERT"}), columns);
        }

        //report overall success
        context.setOutput("success", "true");
        // A success row is always pushed here; per-record failures appear only in the last-result
        // info.
        context.pushRow();
    }

    /**
     * Bulk UPSERT from a temp table. It works only online, and listmember and campaignitem are
     * refused. Batches go out through the upsert request.
     */
    private void upsertBulk(String insertExpression, CrmContext context, SessionValidator util) throws OperationException {
        String tableName, tempName = "";
        int recordCount, batchSize, batchCount, iterator;
        PropertyBag[] results;
        
        if (!onlineDeployment) {
        	throw Messages.exception("ExecutePostExceptions", "Batch INSERT queries (INSERT-SELECT) aren't supported in CRM 4.0 and 2011.", new Object[0]);
        }
        
        //check if this table supports bulk operations
        tableName = context.getInput("Table").toLowerCase();
        if (TextUtil.sameText("listmember", tableName) || TextUtil.sameText("campaignitem", tableName)) {
            throw Messages.exception("ExecutePostExceptions", "The table '{0}' does not support BULK operations.", new Object[] {tableName});
        }

        //get the name of the temp table
        if (insertExpression.indexOf(" FROM ") > 0) {
            // The temp table name is all text after the first " FROM ", which is 6 characters
            // long. For example, "INSERT INTO t SELECT * FROM Tmp1" gives "Tmp1". A match at
            // position 0 is not accepted.
            tempName = insertExpression.substring(insertExpression.indexOf(" FROM ") + 6);
        }
        if (TextUtil.isEmpty(tempName)) {
            throw Messages.exception("ExecutePostExceptions", "Unable to determine the name of the temporary table used to perform the bulk operation.", new Object[0]);
        }

        //get the records from the temp table
        results = this.retrieveRecords(context, tempName);
        //work out how many record batches we need to modify
        batchSize = this.getBatchSize();
        recordCount = results.length;
        // Ceiling division: 250 records with a batch size of 100 give 3 batches. Zero records give
        // zero batches and nothing is sent. A batch size of 0 throws ArithmeticException.
        if ((recordCount % batchSize) != 0) {
            //wont' be an even number of batches
            batchCount = (recordCount / batchSize) + 1;
        } else {
            batchCount = (recordCount / batchSize);
        }

        //send the records in batches, after those that CRM already answered
        for (iterator = this.results.size() / batchSize; iterator < batchCount; iterator++) {
            //convert the parameters to the format expected by the SDK
            this.buildRecordParameters(results, false, (iterator * batchSize), ((iterator + 1) * batchSize) - 1, tableName, null);

            //send the data to Dynamics CRM via the SDK
            this.sendUpsertRequest(util);
        }

        //send back the results of the operation
        this.reportResults(context, results);
        
        //delete records from the temp table
        this.deleteRecords(context, tempName);
    }
    
    /**
     * Same flow as upsertBulk, but each batch goes out through the bulk insert request. The local
     * results array holds the temp-table records and shadows the field. reportResults reads the
     * field for CRM's replies. The temp rows are deleted only after reporting, so an earlier
     * exception leaves them in place.
     */
    private void insertBulk(String insertExpression, CrmContext context, SessionValidator util) throws OperationException {
        String tableName, tempName = "";
        int recordCount, batchSize, batchCount, iterator;
        PropertyBag[] results;
        
        if (!onlineDeployment) {
        	throw Messages.exception("ExecutePostExceptions", "Batch INSERT queries (INSERT-SELECT) aren't supported in CRM 4.0 and 2011.", new Object[0]);
        }
        
        //check if this table supports bulk operations
        tableName = context.getInput("Table").toLowerCase();
        if (TextUtil.sameText("listmember", tableName) || TextUtil.sameText("campaignitem", tableName)) {
            throw Messages.exception("ExecutePostExceptions", "The table '{0}' does not support BULK operations.", new Object[] {tableName});
        }

        //get the name of the temp table
        if (insertExpression.indexOf(" FROM ") > 0) {
            tempName = insertExpression.substring(insertExpression.indexOf(" FROM ") + 6);
        }
        if (TextUtil.isEmpty(tempName)) {
            throw Messages.exception("ExecutePostExceptions", "Unable to determine the name of the temporary table used to perform the bulk operation.", new Object[0]);
        }

        //get the records from the temp table
        results = this.retrieveRecords(context, tempName);
        //work out how many record batches we need to modify
        batchSize = this.getBatchSize();
        recordCount = results.length;
        if ((recordCount % batchSize) != 0) {
            //wont' be an even number of batches
            batchCount = (recordCount / batchSize) + 1;
        } else {
            batchCount = (recordCount / batchSize);
        }

        //send the records in batches, after those that CRM already answered
        for (iterator = this.results.size() / batchSize; iterator < batchCount; iterator++) {
            //convert the parameters to the format expected by the SDK
            this.buildRecordParameters(results, false, (iterator * batchSize), ((iterator + 1) * batchSize) - 1, tableName, null);

            //send the data to Dynamics CRM via the SDK
            this.sendBulkRequest(util);
        }

        //send back the results of the operation
        this.reportResults(context, results);
        
        //delete records from the temp table
        this.deleteRecords(context, tempName);
    }

    /**
     * Pushes one output row per returned result, carrying its Id. If nothing comes back, no rows
     * are pushed.
     */
    private void insertRecords(CrmContext context, SessionValidator util) throws OperationException {
        int iterator;

        //convert the parameters to the format expected by the SDK
        prepareInsertParams(context, util);

        //clear the previous results
        results.clear();

        //send the request
        executeRequest(util);

        for (iterator = 0; iterator < results.size(); iterator++) {
            context.setOutput("Id", ((ResultRow)results.get(iterator)).getValue("Id"));
            context.pushRow();
        }
    }

    /**
     * Chooses the request type from the table input, with the plain insert request as default. An
     * empty table name throws before anything is sent.
     */
    private void executeRequest(SessionValidator util) throws OperationException {
        //select the appropriate data stream
        String table = context.getInput("table");
        RequestSink stream = util.insertRequest();
        if (TextUtil.isEmpty(table)) {
            throw Messages.exception("ExecuteOperationException", "The table name was not specified.", new Object[0]);
        } else if (table.toLowerCase().equals("listmember")) {
            stream = util.listMemberRequest();
            //determine if the display names need to be used instead of the names
            if (TextUtil.toBoolean(connectionSettings.get("usedisplaynames"), false)) {
                settings.set("entityid", context.getInput("new:entity"));
                settings.set("listid", context.getInput("new:marketing_list"));
            } else {
                settings.set("entityid", context.getInput("new:entityid_id"));
                settings.set("listid", context.getInput("new:listid_id"));
            }
            //split the id parameter into type and id, entityid and listid
            splitIdParameters(settings);

        } else if (table.toLowerCase().equals("campaignitem")) {
            stream = util.campaignItemRequest();
            settings.set("entityid", context.getInput("new:entityid_id"));
            settings.set("campaignid", context.getInput("new:campaignid_id"));
            //split the id parameter into type and id, entityid and campaignid
            splitIdParameters(settings);

        }
        
        //resolve the table name
        settings.set("entityset", resolveTableName(table));

        //send the data to Dynamics CRM via the SDK
        ((RequestDispatcher)context).dispatch(stream, settings, this);
    }

    /**
     * Results are matched to input records by position only. For 10 inputs and 7 results, the last
     * 3 inputs get a generic error entry. A single success row is pushed at the end.
     */
    private void reportResults(CrmContext context, PropertyBag[] in) throws OperationException {
        int iterator;
        ResultRow row;
        ColumnDefinition[] columns;
        
        columns = getLastResultColumns(context);

        //loop through the records and setup their 'success' flag
        for (iterator = 0; iterator < results.size(); iterator++) {
            row = (ResultRow)results.get(iterator);

            //set the 'success' flag
            setLastResultInfo(context, row.getValue("id"), TextUtil.toBoolean(row.getValue("success"), false), TextUtil.orDefault(row.getValue("errors_statuscode"), ""), TextUtil.orDefault(row.getValue("errors_message"), ""), columns);
        }

        if (in.length > results.size()) {
            //add an error entry for every record without a result
            for (iterator = results.size(); iterator < in.length; iterator++) {
                setLastResultInfo(context, "", false, "0", Messages.format("Dynamics CRM did not {0} this record due to a previous error.", new Object[] {"ADD"}), columns);
            }
        }

        //report overall success
        context.setOutput("success", "true");
        context.pushRow();
    }

    private void sendBulkRequest(SessionValidator util) throws OperationException {
        //convert the parameters to the format expected by the SDK
        this.prepareBulkRequests();

        //send the data to Dynamics CRM via the SDK
        ((RequestDispatcher)context).dispatch(util.bulkInsertRequest(), settings, this);
    }

    private void sendUpsertRequest(SessionValidator util) throws OperationException {
        //convert the parameters to the format expected by the SDK
        this.prepareBulkRequests();

        //send the data to Dynamics CRM via the SDK
        ((RequestDispatcher)context).dispatch(util.upsertRequest(), settings, this);
    }

    /**
     * Sink callback for every dispatch that passes this. The bag must be a ResultRowContext,
     * otherwise the cast throws ClassCastException.
     */
    public void collect(PropertyBag bag) throws OperationException {
        ResultRowContext rowContext;
        ResultRow row;

        rowContext = (ResultRowContext)bag;

        row = rowContext.getRow();
        results.add(row);
    }

    /**
     * Turns the settings into indexed property triples for the SDK. The names array is a snapshot,
     * so the "new:" keys added in the loop are not revisited.
     */
    private void prepareInsertParams(CrmContext context, SessionValidator util) throws OperationException {
        String name, value;
        String[] names;
        PropertyBag connectionConfig;
        ResultRow row;
        boolean flag, shouldUseDisplayName;
        int iterator, index;

        names = this.settings.names();

        //get the connection configuration
        connectionConfig = this.languageService.getConfig("_connection");

        shouldUseDisplayName = TextUtil.toBoolean(connectionConfig.get("usedisplaynames"), false);

        for (iterator = 0; iterator < names.length; iterator++) {
            //cycle through all parameters looking for those that haven't been handled yet
            flag = true;
            value = this.settings.get(names[iterator]);

            //ignore non-data parameters
            if (names[iterator].equalsIgnoreCase("table") ||
                    names[iterator].equalsIgnoreCase("@x-http-method") ||
                    names[iterator].equalsIgnoreCase("querylocator") ||
                    names[iterator].equalsIgnoreCase("externalidcolumn") || 
            		names[iterator].equalsIgnoreCase("callerid")) {
                flag = false;
            }

            if (flag) {
                //re-key the parameter to make it easier to process
                this.settings.set("new:" + names[iterator], value);
            }

        }

        results.clear();

        //look-up the correct internal name for the table
        this.settings.set("tablename", context.getInput("Table"));
        this.settings.set("entityset", context.getInput("Table"));
        ((RequestDispatcher)context).dispatch(new EntityMetadataRequest(), this.settings, this);
        for (iterator = 0; iterator < results.size(); iterator++) {
            //check to see if this result corresponds to the requested table
            row = (ResultRow)results.get(iterator);
            // The first metadata row whose table name matches the input, ignoring case, wins.
            if (row.getValue("tablename").toLowerCase().equals(context.getInput("Table").toLowerCase())) {
                //update the settings to use the table name returned by CRM
                this.settings.set("internaltablename", resolveTableName(row.getValue("internaltablename")));
                //store the entity set name
                this.settings.set("query:table", resolveTableName(row.getValue("internaltablename")));
                break;
            }
        }

        //get the column data configuration for the given table
        results.clear();

        index = 0;
        ((RequestDispatcher)context).dispatch(new EntityIdRetriever(), this.settings, this);
        // Only columns with a non-empty "new:" value are sent. Key columns go to newid and are
        // rejected under legacyTypes. Read-only columns, statuscode and statecode throw instead of
        // being silently dropped.
        for (iterator = 0; iterator < results.size(); iterator++) {
            row = (ResultRow)results.get(iterator);

            //find the data for this column
            if (shouldUseDisplayName) {
                //use the regular names and convert them to the internal versions for processing
                name = TextUtil.normalizeName(row.getValue("columnname")).toLowerCase();
            } else {
                name = row.getValue("columnname").toLowerCase();
            }
            value = this.settings.get("new:" + name);
            if (!TextUtil.isEmpty(value)) {
                if (row.getValue("IsKey").toLowerCase().equals("true")) {
                    if (legacyTypes) {
                        throw Messages.exception("ExecutePostException", "The Id cannot be specified when inserting an entity in Dynamics CRM.", new Object[0]);
                    }
                    //key field
                    //get the value of the new field (the ID)
                    this.settings.set("newid", value);
                } else {
                    if (row.getValue("IsReadOnly").toLowerCase().equals("true")) {
                        throw Messages.exception("ExecutePostException", "Could not update the read-only column {0}.", new Object[] {row.getValue("ColumnName")});
                    }
                    if (row.getValue("internalcolumnname").toLowerCase().equals("statuscode")) {
                        //we can't add a status
                        throw Messages.exception("ExecutePostException", "The data could not be inserted: The StatusCode was specified. Update the StatusCode after the insert.", new Object[0]);
                    } else if (row.getValue("internalcolumnname").toLowerCase().equals("statecode")) {
                        //we can't add a state
                        throw Messages.exception("ExecutePostException", "The data could not be inserted: The StateCode was specified. Update the StateCode after the insert.", new Object[0]);
                    }
                    //all good, flag the pair for sending later
                    //store the field-value pair
                    this.settings.setAt("propertytype", row.getValue("DataSourceDataType"), index);
                    this.settings.setAt("propertyname", row.getValue("OriginalName"), index);

                    //check whether the language uses display values for pick lists
                    flag = TextUtil.toBoolean(connectionConfig.get("UseNameForPickListValue"), true);
                    //check to see if pick list name have been returned
                    if (!TextUtil.isEmpty(row.getValue("Values")) && flag) {
                        // Pick-list values are converted only when CRM returned a Values list and
                        // UseNameForPickListValue is true, which is its default.
                        this.settings.setAt("propertyvalue", validateOptionValue(row.getValue("OriginalName"), row.getValue("DataSourceDataType"), value, row.getValue("Values"), null), index);
                    } else {
                        this.settings.setAt("propertyvalue", value, index);
                    }
                    index++;
                }
            }
        }

        //use the internal table name as the target table
        if (!TextUtil.isEmpty(this.settings.get("internaltablename"))) {
            // From here on, table holds CRM's internal name rather than the caller's input.
            this.settings.set("table", this.settings.get("internaltablename"));
        }
    }
    
    /**
     * Describes a single record, record0, for the upsert request, with entitycount 1 starting at
     * index 0. Missing values for identifying columns are sent as empty strings.
     */
    private void prepareUpsertParams(CrmContext context) throws OperationException {
        //Id
        String id = settings.get("id");
        //copy the Id
        this.settings.set("Id:record0", id);
        
        //the array of columns to be used for identification
        String[] columns;
        int iterator;
        StringBuffer columnBuffer, valueBuffer;
        String column, value;
        
        //get the columns to use for identification
        columns = TextUtil.split(queryConfig.get("MSCRMUpsertColumns"), ',');
        
        //initialize the iterator
        iterator = 0;
        
        //for each of these, add them in the correct format
        columnBuffer = new StringBuffer();
        valueBuffer = new StringBuffer();
        for (int i = 0; i < columns.length; i++) {
            column = columns[i];
            value = settings.get(column);
            if (TextUtil.isEmpty(value)) {
                value = "";
            }
            columnBuffer.append(column);
            valueBuffer.append(value);
            // "%SEP% " is 6 characters, which the substrings below strip from the end. Columns
            // "name,email" give "name%SEP% email". If the split yields no columns, the end index
            // is negative and substring throws.
            columnBuffer.append("%SEP% ");
            valueBuffer.append("%SEP% ");
        }

        settings.set("table:record0", context.getInput("Table").toLowerCase());
        settings.set("ColumnName:record0", columnBuffer.substring(0, columnBuffer.length() - 6));
        settings.set("ColumnValue:record0", valueBuffer.substring(0, valueBuffer.length() - 6));
        settings.set("Separator:record0", "%SEP%");
        
        
        // Add the batch info
        settings.set("entitycount", "1");
        settings.set("entitystartIndex", "0");
    }
}
