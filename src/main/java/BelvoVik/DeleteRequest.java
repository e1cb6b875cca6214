package BelvoVik;

import java.util.Vector;

/**
 * Operation that executes a delete request in Dynamics CRM.
 */
public class DeleteRequest
   extends AbstractDataOperation
   implements RequestSink, ResultCollector
{
   /**
    * Stores the Vector containing the results of the executed requests.
    */
   Vector            results         = new Vector();
   ServiceLocator languageService;

   /**
    * Metadata request method.
    * 
    * @return Returns a string containing the metadata for this operation.
    */
   public String describe()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<rsb:info       desc='Executes the delete method.'>");
      buffer.append("<input name='*' desc='Inputs may vary for various operations.' />");
      buffer.append("</rsb:info>");
      return buffer.toString();
   }

   /**
    * Method where the logic for the operation is defined.
    * 
    * @throws OperationException is a problem occurs.
    */
   public void execute(CrmContext context) throws OperationException
   {
      // Initialize the operation from the context.
      initialize(context);

      SessionValidator validator = SessionValidator
            .forDeployment(deploymentType);

      try
      {
         // Get the read lock.
         cacheManager.acquire();

         // If logging is enabled, log the read lock been acquired.
         if (!StringUtils.isEmpty(logFile))
            Logger.getLogger(logFile).log(
                  2,
                  "[Connection: {0}] Acquired read lock",
                  new String[] { settings.get("connectionid") });

         login(validator);

         // Execute the delete method.
         performDelete(context, validator);
      }
      catch (OperationException cee)
      {
         // Handle security token expiration.
         if (StringUtils.contains(cee.getReason(),
               "The security context token is expired or is not valid"))
         {
            // Expire the security options.
            connectionSettings.set("_expiredtime", "");

            login(validator);

            // Try the delete method again.
            performDelete(context, validator);
         }
         else
            throw ExceptionFactory.create("CoreException", StringUtils
                  .describe(cee), new Object[] {});
      }
      finally
      {
         // Release the read lock.
         cacheManager.release();

         // If logging is enabled, log the read lock been
         // released.
         if (!StringUtils.isEmpty(logFile))
            Logger.getLogger(logFile).log(
                  2,
                  "[Connection: {0}] Released read lock",
                  new String[] { settings.get("connectionid") });
      }
   }

   /**
    * Performs the delete method against the server.
    * 
    * @param context The context of the request.
    * @param validator The validator that represents the current security
    *           session.
    * @throws OperationException Is a problem occurs.
    */
   private void performDelete(CrmContext context, SessionValidator validator)
         throws OperationException
   {
      // Use metadata retrieval to get the internal table name.
      results.clear();
      settings.set("tablename", context.getValue("Table"));
      ((RequestExecutor) context).execute(new EntityMetadataRequest(),
            settings, this);

      for (int i = 0; i < results.size(); i++)
      {
         ResultRow row = (ResultRow) results.get(i);

         // If this is the requested table then set the table settings.
         if (row.getColumn("tablename").toLowerCase().equals(
               context.getValue("Table").toLowerCase()))
         {
            // Set the table name
            settings.set("table", resolveTableName(row
                  .getColumn("internaltablename")));
            settings.set(
                  "query:table",
                  resolveTableName(row.getColumn("internaltablename")));
            break;
         }
      }
      results.clear();

      languageService = ((ServiceLocator) context.getService("language.service"));
      String newQueryText = languageService.lookup("_query").getString(
            "DELETESELECT");

      if (StringUtils.isEmpty(newQueryText))
         // Not supported -- use old behavior.
         deleteSingle(context, validator);
      else
         // Use the new behavior.
         deleteInBatches(newQueryText, context, validator);
   }

   /**
    * This method collects entity IDs from the entities to delete.
    * 
    * @param entityList The list of entities to operate against.
    * @param entityStartIdx The index of the array to start collecting at.
    * @param entityEndIdx The index of the array to end collecting at.
    * @param deleteFilterList The output list to populate with the entity IDs.
    * @throws OperationException Is a problem occurs.
    */
   private void collectEntityIds(PropertyBag[] entityList, int entityStartIdx,
         int entityEndIdx, Vector deleteFilterList) throws OperationException
   {
      // Make sure there is something to process.
      if (entityList.length == 0)
         // Nothing to do.
         return;
      // Set the count of entities.
      int entityCount = 0;
      // Loop to collect the entities.
      for (int x = entityStartIdx; x <= entityEndIdx && x < entityList.length; x++)
      {
         // Get the current entity as a property bag.
         PropertyBag entityPb = entityList[x];
         // Get the ID of the current entity.
         String entityIdValue = entityPb.get("id");
         // Determine if the current entity id is not set.
         if (StringUtils.isEmpty(entityIdValue))
            // Move to the next entity.
            continue;
         settings.set("entityid:request" + x, entityIdValue);
         deleteFilterList.add(entityIdValue);
         // Increment the entity count.
         entityCount++;
      }
      // Set the count of entities retrieved.
      settings.set("entitycount", entityCount + "");
      // Set the starting index of the entities collected.
      settings.set("entitystartIndex", entityStartIdx + "");
   }

   /**
    * Deletes a set of entities in batches.
    * 
    * @param newQueryText The query text used to get the entities to delete.
    * @param context The context of the request.
    * @param validator The validator that represents the current security
    *           session.
    * @throws OperationException Is a problem occurs.
    */
   private void deleteInBatches(String newQueryText, CrmContext context,
         SessionValidator validator) throws OperationException
   {
      if (!onlineDeployment)
         // Unsupported by batch operations.
         throw ExceptionFactory
               .create(
                     "ExecuteMergeException",
                     "Batch UPDATE queries (UPDATE-SELECT) are not supported in CRM 4.0 and 2011.",
                     new Object[] {});
      // Get the specified table
      String table = context.getValue("Table").toLowerCase();
      // Make sure the batch operation is supported.
      if (StringUtils.contains(table, "listmember")
            || StringUtils.contains(table, "campaignitem"))
         // Unsupported batch operation.
         throw ExceptionFactory.create("ExecuteDeleteException",
               "The table '{0}' does not support BULK operations.",
               new Object[] { table });

      // The new query should look something like:
      // DELETE-SELECT * FROM [table]
      String tempTable = "";
      if (newQueryText.indexOf(" FROM ") > 0)
         tempTable = newQueryText.substring(newQueryText.indexOf(" FROM ") + 6);

      // Ensure the temp table has a value.
      if (StringUtils.isEmpty(tempTable))
         // Get out of here.
         throw ExceptionFactory
               .create(
                     "ExecuteDeleteException",
                     "Unable to determine the name of the temporary table used to perform the bulk operation.",
                     new Object[] {});
      // Get all the entities in the temp table.
      PropertyBag[] entities = retrieveRecords(context, tempTable);
      // Get the batch size.
      int batchSize = getBatchSize();
      // Create a collection to track the IDs of the entities to delete.
      Vector deleteFilterList = new Vector();
      // Calculate the batch operations that need to occur.
      int entityCount = entities.length;
      int operations = (entityCount % batchSize != 0) ? entityCount / batchSize
            + 1 : entityCount / batchSize;
      // Set the entity set to the appropriate value.
      settings.set("entityset", table);
      for (int i = 0; i < operations; i++)
      {
         // Collect the entity ids up to the batch size.
         collectEntityIds(entities, i * batchSize, (i + 1) * batchSize - 1,
               deleteFilterList);
         // Execute the delete batch.
         ((RequestExecutor) context).execute(validator.getBulkSink(), settings,
               this);
      }
      // Set the context values based on the results.
      // Get the current table and build the last result table.
      ColumnDefinition[] lastResultTable = getLastResultColumns(context);
      // Loop through the results and set the context values.
      for (int i = 0; i < results.size(); i++)
      {
         // Get the current result.
         ResultRow current = (ResultRow) results.get(i);
         // Set the last result for the current id.
         setLastResultInfo(
               context,
               deleteFilterList.get(i).toString(),
               StringUtils.parseBoolean(current.getColumn("success"),
                     false),
               StringUtils.orDefault(current
                     .getColumn("errors_statuscode"), ""),
               StringUtils.orDefault(current
                     .getColumn("errors_message"), ""), lastResultTable);
      }
      // Process any entities that were not acted on.
      if (entities.length > results.size())
      {
         // Loop through the result list until the entity list is covered.
         for (int i = results.size(); i < entities.length; i++)
            // Set the last result info for the current entity.
            setLastResultInfo(context, i < deleteFilterList.size() ? deleteFilterList.get(i).toString() : "",
                  false, "0", ExceptionFactory.format(
                        "Dynamics CRM did not {0} this record due to a previous error.",
                        new Object[] { "DELETE" }), lastResultTable);
      }
      // Set the context action.
      context.setValue("success", "true");
      // Move the context to the next record.
      context.nextRecord();
      // Delete the records in the temporary table.
      deleteRecords(context, tempTable);
   }

   /**
    * Deletes an single entity at a time.
    * 
    * @param context The context of the request.
    * @param validator The validator that represents the current security
    *           session.
    * @throws OperationException Is a problem occurs.
    */
   private void deleteSingle(CrmContext context, SessionValidator validator)
         throws OperationException
   {
      ((RequestExecutor) context).execute(new EntityIdRetriever(), settings,
            this);

      for (int i = 0; i < results.size(); i++)
      {
         ResultRow row = (ResultRow) results.get(i);

         // Determine if this is the primary key column.
         if (row.getColumn("IsKey").toLowerCase().equals("true"))
         {
            // Ensure the user specified the id.
            if (StringUtils.isEmpty(settings.get(row
                  .getColumn("columnname"))))
               throw ExceptionFactory
                     .create(
                           "ExecuteDeleteException",
                           "The Id must be specified to delete an entity in Dynamics CRM.",
                           new Object[] {});

            // Set the id from the key column value.
            settings.set("id", settings.get(row.getColumn("columnname")));

            // Set the internal name of the primary key column for use by the
            // delete operation.
            settings.set("primarykey", row.getColumn("internalcolumnname"));
         }
      }
      results.clear();

      // Determine if deleting without a primary key is allowed for the
      // connection.
      if (StringUtils.parseBoolean(languageService.lookup("_connection")
            .getString("allowupdatewithoutprimarykey"), false))
      {
         // Set the allowupdatewithoutprimarykey here
         settings.set("allowupdatewithoutprimarykey", "true");
         try
         {
            // Execute the delete operation.
            executeDelete(validator);
         }
         catch (OperationException oe)
         {
            if ("PrimaryKeyNotExistException".equals(oe.getCode()))
               return;
            else
               // Rethrow the exception.
               throw oe;
         }
      }
      else
         // Execute the delete operation.
         executeDelete(validator);

      for (int i = 0; i < results.size(); i++)
      {
         // Set the returned id.
         context.setValue("id", settings.get("id"));
         // Move to the next record.
         context.nextRecord();

         ResultRow row = (ResultRow) results.get(i);

         // Append the results row to the current row.
         context.getCurrentRow().getRow().append(
               row.getRow());

         // Move to the next record.
         context.nextRecord();
      }
   }

   /**
    * Executes the delete operation.
    * 
    * @param validator Validator containing the current security session.
    * @throws OperationException Is a problem occurs.
    */
   private void executeDelete(SessionValidator validator)
         throws OperationException
   {
      RequestSink deleteSink = validator.getDeleteSink();

      String tableName = context.getValue("table");

      if (StringUtils.isEmpty(tableName))
         throw ExceptionFactory.create("ExecuteOperationException",
               "The table name was not specified.",
               new Object[] {});

      if (tableName.toLowerCase().equals("listmember"))
      {
         deleteSink = validator.getListMemberSink();
         splitIdParameters(settings);
      }
      else if (tableName.toLowerCase().equals("campaignitem"))
      {
         deleteSink = validator.getCampaignItemSink();
         splitIdParameters(settings);
      }

      // Set the table name to pass in.
      settings.set("entityset", resolveTableName(tableName));

      ((RequestExecutor) context).execute(deleteSink, settings, this);
   }

   // -----------------------------------------------------------------------
   // Result handling methods.
   // -----------------------------------------------------------------------

   /**
    * Called to store a result row that is returned by an operation.
    * 
    * @param data The result data that is to be stored.
    * @throws OperationException Is a problem occurs.
    */
   public void collect(PropertyBag data) throws OperationException
   {
      // Get the results row.
      ResultRow row = ((ResultRowContext) data).getRow();

      // Keep the results row.
      results.add(row);
   }
}
