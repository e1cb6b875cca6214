/*
 * Performs an update against the CRM service, either for one record built from the request's
 * settings or for many records read from a temporary table when the query carries an UPDATESELECT.
 * execute takes the connection's read lock, logs in and picks one of the two paths. If the
 * security token is rejected, it logs in again and repeats that path once. Both paths send
 * requests whose result rows arrive through collect into the shared rows vector, which each step
 * reads after its request. columnNames and columnValues carry the caller's columns from
 * prepareUpdate's first loop into its matching loop.
 */
package BelvoVik;

import java.util.Vector;

/**
 * Runs an UPDATE either for a single entity or in bulk from an UPDATE-SELECT temp table. rows
 * collects every result row passed to collect.
 */
public class BulkUpdateOperation extends AbstractDataOperation implements RequestSink, ExecutableOperation {
    /**
     * Filled by collect during every request this object runs; steps that clear it before a
     * request see only that request's rows.
     */
    Vector rows = new Vector();
    /**
     * Parallel with columnValues: index i of both is one input column and its value, in the order
     * settings.keys returned them.
     */
    Vector columnNames = new Vector();
    Vector columnValues = new Vector();
    ServiceLocator languageService;
    PropertyBag query;

    public String describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<rsb:info       desc='Executes the merge method.'>");
        buffer.append("<input name='*' desc='Inputs may vary for various operations.' />");
        buffer.append("</rsb:info>");
        return buffer.toString();
    }

    public void execute(CrmContext context) throws OperationException {
        initialize(context);
        // The validator chosen by deployment type supplies the update and bulk-update request
        // objects used later.
        SessionValidator validator = SessionValidator.forDeployment(deploymentType);

        languageService = (ServiceLocator)context.getObject("language.service");
        query = languageService.getBag("_query");

        // A non-empty UPDATESELECT selects the bulk path; an empty or missing one selects the
        // single-record update.
        String updateSelect = query.get("UPDATESELECT");

        try {
            // The lock is held for the whole attempt, including the retry below, and the finally
            // block releases it on both success and failure.
            connectionLock.acquireRead();
            if (!StringUtils.isNullOrEmpty(logFile))
                Logger.get(logFile).log(2,
                        "[Connection: {0}] Acquired read lock",
                        new String[]{settings.get("connectionid")});

            this.login(validator);

            if (StringUtils.isNullOrEmpty(updateSelect))
                prepareUpdate(context, validator);
            else
                executeBulk(updateSelect, context, validator);
        } catch (OperationException ex) {
            // Only this exact message, compared case-insensitively, triggers the retry; any other
            // OperationException is rethrown as a CoreException carrying its message.
            if (StringUtils.equalsIgnoreCase(ex.getCode(), "The security context token is expired or is not valid")) {
                // need to perform an additional attempt in this case

                connectionSettings.set("_expiredtime", "");
                // Both paths append to these vectors, so they are emptied before the retry or the
                // first attempt's entries would be repeated. A failure inside the retry propagates
                // out of execute with no further attempt.
                rows.clear();
                columnNames.clear();
                columnValues.clear();
                this.login(validator);

                if (StringUtils.isNullOrEmpty(updateSelect))
                    prepareUpdate(context, validator);
                else
                    executeBulk(updateSelect, context, validator);
            } else
                throw ExceptionFactory.create("CoreException", StringUtils.errorMessage(ex), new Object[0]);
        } finally {
            connectionLock.releaseRead();
            if (!StringUtils.isNullOrEmpty(logFile))
                Logger.get(logFile).log(2,
                        "[Connection: {0}] Released read lock",
                        new String[]{settings.get("connectionid")});
        }
    }

    private void executeBulk(String updateSelect, CrmContext context, SessionValidator validator)
            throws OperationException {
        // Bulk updates need an online deployment, and the error is raised before any record is
        // read.
        if (!onlineDeployment)
            throw ExceptionFactory.create("ExecuteMergeException", "Batch UPDATE queries (UPDATE-SELECT) are not supported in CRM 4.0 and 2011.", new Object[0]);
        // Lower-cased once, so the table checks below and the per-record parameters all use the
        // same form.
        String tablename = context.getInput("Table").toLowerCase();

        if (StringUtils.equalsIgnoreCase("listmember", tablename) ||
                StringUtils.equalsIgnoreCase("campaignitem", tablename))
            throw ExceptionFactory.create("ExecuteMergeException", "The table '{0}' does not support BULK operations.", new Object[]{tablename});

        String tempTable = "";
        // The temp table is whatever follows the first " FROM ": for "UPDATE Account SELECT * FROM
        // tmp_acct" it is "tmp_acct". A match at position 0 is ignored, which leaves the name
        // empty and raises the error below.
        if (updateSelect.indexOf(" FROM ") > 0)
            tempTable = updateSelect.substring(updateSelect.indexOf(" FROM ") + 6);

        if (StringUtils.isNullOrEmpty(tempTable))
            throw ExceptionFactory.create("ExecuteMergeException", "Unable to determine the name of the temporary table used to perform the bulk operation.", new Object[0]);

        // Each row of the temp table comes back as one PropertyBag; deleteRecords removes them at
        // the end, after the results are reported.
        PropertyBag[] records = retrieveRecords(context, tempTable);

        int batchSize = getBatchSize();
        Vector recordIds = new Vector();
        int recordCount = records.length;
        // Ceiling division: 250 records with a batch size of 100 give 250 / 100 + 1 = 3 requests,
        // while 200 records give exactly 2.
        int requestCount = recordCount % batchSize != 0 ? recordCount / batchSize + 1 : recordCount / batchSize;

        for (int n = 0; n < requestCount; n++) {
            // Each pass covers an inclusive index range, 0–99, 100–199 and 200–299 for a batch of
            // 100, so the last range can run past records.length. recordIds is shared across
            // passes and is read later by index.
            buildRecordParameters(records, true, n * batchSize, (n + 1) * batchSize - 1, tablename, recordIds);
            prepareBulkRequests();

            ((ExecutionContext)context).execute(validator.bulkUpdateRequest(), settings, this);
        }

        // rows is not cleared between batches, so it holds the results of every request. Row n is
        // paired with recordIds entry n.
        ColumnDefinition[] resultColumns = getLastResultColumns(context);

        for (int n = 0; n < rows.size(); n++) {
            ResultRow row = (ResultRow)rows.get(n);
            Object guid = recordIds.get(n);
            setLastResultInfo(context, guid.toString(), StringUtils.toBoolean(row.get("success"), false), StringUtils.valueOrDefault(row.get("errors_statuscode"), ""), StringUtils.valueOrDefault(row.get("errors_message"), ""), resultColumns);
        }

        // Every record beyond the last returned row gets a failure entry with status "0" and a
        // message saying a previous error stopped its update.
        if (records.length > rows.size())
            for (int n = rows.size(); n < records.length; n++)
                setLastResultInfo(context, "", false, "0", ExceptionFactory.formatMessage("Dynamics CRM did not {0} this record due to a previous error.", new Object[]{"UPDATE"}), resultColumns);

        // A single success output is pushed once for the whole batch, after the per-record results
        // are stored.
        context.setOutput("success", "true");
        context.push();

        // Deletion comes last, so an exception earlier in this method leaves the temp table's rows
        // in place.
        deleteRecords(context, tempTable);
    }

    private void prepareUpdate(CrmContext context, SessionValidator validator)
            throws OperationException {
        // Every setting key becomes a candidate column except the five control keys tested below.
        String[] colList = settings.keys();

        PropertyBag queryBag = languageService.getBag("_query");
        PropertyBag connectionBag = languageService.getBag("_connection");

        // NullUpdates names columns to send empty even when no value was supplied. It is
        // lower-cased for the containment check in the matching loop.
        String nullupdates = StringUtils.valueOrDefault(queryBag.get("NullUpdates"), "");

        boolean usedisplaynames = StringUtils.toBoolean(connectionBag.get("usedisplaynames"),
                false);
        String lowerNulls = nullupdates.toLowerCase();

        for (int n = 0; n < colList.length; n++) {
            boolean include = true;
            String colval = settings.get(colList[n]);
            if (colList[n].equalsIgnoreCase("table") ||
                    colList[n].equalsIgnoreCase("@x-http-method") ||
                    colList[n].equalsIgnoreCase("querylocator") ||
                    colList[n].equalsIgnoreCase("externalidcolumn") ||
                    colList[n].equalsIgnoreCase("callerid"))
                include = false;
            if (include) {
                columnNames.add(colList[n]);
                columnValues.add(colval);
            }
        }

        // The metadata rows are compared by tablename case-insensitively to find the service-side
        // name for the input table.
        rows.clear();
        settings.set("tablename", context.getInput("Table"));
        settings.set("entityset", context.getInput("Table"));

        ((ExecutionContext)context).execute(new EntityMetadataRequest(), settings, this);
        for (int n = 0; n < rows.size(); n++) {
            ResultRow row = (ResultRow)rows.get(n);
            if (row.get("tablename").toLowerCase().equals(context.getInput("Table").toLowerCase())) {
                settings.set("internaltablename", resolveTableName(row.get("internaltablename")));
                settings.set("query:table", resolveTableName(row.get("internaltablename")));
                break;
            }
        }

        // This is the fallback when no metadata row matched: the input table name is resolved
        // directly.
        if (StringUtils.isNullOrEmpty(settings.get("internaltablename"))) {
            settings.set("internaltablename", resolveTableName(context.getInput("table")));
            settings.set("query:table", resolveTableName(context.getInput("table")));
        }

        // These two tables reject single updates, just as executeBulk rejects them in bulk.
        if (context.getInput("table").toLowerCase().equals("listmember"))
            throw ExceptionFactory.create("ExecuteMergeException", "The ListMember table does not support the update operation", new Object[0]);
        if (context.getInput("table").toLowerCase().equals("campaignitem"))
            throw ExceptionFactory.create("ExecuteMergeException", "The CampaignItem table does not support the update operation.", new Object[0]);

        // Reset so that a key found by the column scan below is the only primary key set for this
        // request.
        settings.set("primarykey", "");

        rows.clear();
        ((ExecutionContext)context).execute(new EntityIdRetriever(), settings, this);
        // ccounter is the next free index in the indexed propertytype, propertyname and
        // propertyvalue settings. It advances only when a column is written, which keeps the three
        // lists aligned.
        int ccounter = 0;
        for (int n = 0; n < rows.size(); n++) {
            ResultRow row = (ResultRow)rows.get(n);

            // The key column is not written as a property. Its value from settings becomes id, and
            // a missing value stops the update.
            if (row.get("IsKey").toLowerCase().equals("true")) {
                settings.set("primarykey", row.get("originalname"));

                if (StringUtils.isNullOrEmpty(settings.get(row.get("columnname"))))
                    throw ExceptionFactory.create("ExecuteMergeException", "The {0} column must be specified to update an entity in Dynamics CRM.", new Object[]{row.get("columnname")});
                settings.set("id", settings.get(row.get("columnname")));
            } else {
                // With display names on, the metadata name is normalized before the comparison, so
                // it matches the names the caller used.
                String colName = usedisplaynames ? StringUtils.normalizeName(row.get("columnname")).toLowerCase() : row.get("columnname").toLowerCase();
                boolean wasUpdated = false;
                for (int col = 0; col < columnNames.size(); col++) {
                    // Every input column whose lower-cased name equals colName is written, so a
                    // duplicated name produces one property entry per copy.
                    if (columnNames.get(col).toString().toLowerCase().equals(colName)) {
                        settings.set("propertytype", row.get("DataSourceDataType"), ccounter);
                        settings.set("propertyname", row.get("OriginalName"), ccounter);

                        if (row.get("isreadonly").toLowerCase().equals("true"))
                            throw ExceptionFactory.create("ExecuteMergeException", "Could not update the read-only column {0}.", new Object[]{colName});

                        String internalcolumnname = row.get("internalcolumnname").toLowerCase();

                        boolean useLabelsInPicklists = StringUtils.toBoolean(connectionBag.get("UseNameForPickListValue"), true);
                        // For picklist columns that have a values list, the caller's text goes
                        // through validateOptionValue when UseNameForPickListValue is on, which is
                        // the default. statecode and statuscode always keep the raw value.
                        if (!internalcolumnname.equals("statuscode") &&
                                !internalcolumnname.equals("statecode") &&
                                !StringUtils.isNullOrEmpty(row.get("values")) && useLabelsInPicklists)
                            settings.set("propertyvalue",
                                    validateOptionValue(row.get("OriginalName"), row.get("DataSourceDataType"), columnValues.get(col).toString(), row.get("Values"), null),
                                    ccounter);
                        else
                            settings.set("propertyvalue", columnValues.get(col).toString(), ccounter);

                        ccounter++;
                        wasUpdated = true;
                    }
                }

                // A column that was not supplied is sent as an empty value and marked null:<name>
                // when its name appears anywhere in the NullUpdates text, as "name" does inside
                // "name,address1".
                if (!wasUpdated && lowerNulls.indexOf(colName) != -1) {
                    settings.set("propertytype", row.get("DataSourceDataType"), ccounter);
                    settings.set("propertyname", row.get("OriginalName"), ccounter);
                    settings.set("propertyvalue", "", ccounter);
                    settings.set("null:" + colName, "true");
                    ccounter++;
                }
            }
        }

        // statecode and statuscode are sent through SetStateRequest instead of the update request,
        // and their values are copied to the StateCode and StatusCode settings for it.
        boolean entityStateUpdate = false, updatingOtherProperties = false;
        for (int n = 0; n < settings.count("propertyname"); n++) {
            String pname = settings.get("propertyname", n).toLowerCase();
            if (pname.equals("statecode")) {
                settings.set("StateCode", settings.get("propertyvalue", n));
                entityStateUpdate = true;
            } else if (pname.equals("statuscode")) {
                settings.set("StatusCode", settings.get("propertyvalue", n));
                entityStateUpdate = true;
            } else
                updatingOtherProperties = true;
        }

        if (!StringUtils.isNullOrEmpty(settings.get("internaltablename")))
            settings.set("table", settings.get("internaltablename"));

        // A state change and a field update cannot share one request, so a mix of the two is
        // rejected before anything is sent.
        if (entityStateUpdate && updatingOtherProperties)
            throw ExceptionFactory.create("ExecuteMergeException", "You cannot include any other fields when updating StateCode and StatusCode.", new Object[0]);

        rows.clear();
        if (entityStateUpdate) {
            ((ExecutionContext)context).execute(new SetStateRequest(), settings, this);
            for (int n = 0; n < rows.size(); n++) {
                ResultRow row = (ResultRow)rows.get(n);
                // Each result row of the state request is merged into the current output item and
                // pushed as its own result.
                context.getCurrentItem().getRow().addAll(row.values());
                context.push();
            }
        } else {
            // When allowupdatewithoutprimarykey is on, a PrimaryKeyNotExistException ends the
            // method with no output pushed; other errors still propagate.
            boolean allowUpdateWithoutKey = StringUtils.toBoolean(connectionBag.get("allowupdatewithoutprimarykey"), false);
            if (allowUpdateWithoutKey) {
                settings.set("allowupdatewithoutprimarykey", "true");
                try {
                    ((ExecutionContext)context).execute(validator.updateRequest(), settings, this);
                } catch (OperationException ex) {
                    if ("PrimaryKeyNotExistException".equals(ex.getCode()))
                        return;
                    throw ex;
                }
            } else
                ((ExecutionContext)context).execute(validator.updateRequest(), settings, this);

            for (int n = 0; n < rows.size(); n++) {
                ResultRow row = (ResultRow)rows.get(n);
                ResultRow target = context.getCurrentItem().getRow();
                target.addAll(row.values());
                // Id is copied from settings into each pushed result.
                target.set("Id", settings.get("Id"));
                context.push();
            }
        }
    }

    /**
     * Request callback: each result row that the executed request produces is appended to rows in
     * arrival order.
     */
    public void collect(PropertyBag bag) throws OperationException {
        ResultRow row = ((ResultRowContext)bag).getRow();
        rows.add(row);
    }
}
