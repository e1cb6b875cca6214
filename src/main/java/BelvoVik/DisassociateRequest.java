package BelvoVik;

import java.util.Vector;

/**
 * Operation that executes a disassociate request in Dynamics CRM.
 */
public class DisassociateRequest
   extends AbstractDataOperation
   implements RequestSink, ResultCollector
{
   /**
    * Stores the result rows returned by the request.
    */
   private Vector results = new Vector();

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

         // Execute the disassociate method.
         disassociate(context, validator);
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

            // Try the disassociate method again.
            disassociate(context, validator);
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
    * Performs the disassociate function against the server.
    * 
    * @param context The context of the request.
    * @param validator The validator that represents the current security
    *           session.
    * @throws OperationException Is a problem occurs.
    */
   private void disassociate(CrmContext context, SessionValidator validator)
         throws OperationException
   {
      if (context.getCount("relatedentityid") == context
            .getCount("relatedentitylogicalname")
            && context.getCount("relatedentityid") != 0)
      {
         // Set the appropriate Version properties for the disassociate method.
         if (!legacyTypes)
         {
            settings.set("requestname", "DisassociateRequest");
            settings.set("crmsdk", "CRM 2011");

            String targetVal = context.getValue("targetid");
            if (targetVal.startsWith("{") && targetVal.endsWith("}"))
               targetVal = targetVal.substring(1, targetVal.length() - 1);

            settings.set("ParamName#1", "Target");
            settings.set("ParamType#1", "Lookup");
            settings.set("ParamValue#1", targetVal);
            settings.set("ParamLogicalName#1", context
                  .getValue("targetlogicalname"));

            settings.set("ParamName#2", "Relationship");
            settings.set("ParamType#2", "Relationship");
            settings.set("ParamValue#2", context.getValue("relationshipname"));

            String dataXml = "            <c:value i:type=\"b:EntityReferenceCollection\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\r\n";

            for (int i = 0; i < context.getCount("relatedentityid"); i++)
            {
               String relatedEntityVal = context
                     .getValueAt("relatedentityid", i);
               if (relatedEntityVal.startsWith("{")
                     && relatedEntityVal.endsWith("}"))
                  relatedEntityVal = relatedEntityVal.substring(1,
                        relatedEntityVal.length() - 1);
               String relatedEntityNameVal = context.getValueAt(
                     "relatedentitylogicalname", i).toLowerCase();

               dataXml += "              <b:EntityReference>\r\n";
               dataXml += "                <b:Id>"
                     + StringUtils.escapeXml(relatedEntityVal) + "</b:Id>\r\n";
               dataXml += "                <b:LogicalName>"
                     + StringUtils.escapeXml(relatedEntityNameVal)
                     + "</b:LogicalName>\r\n";
               dataXml += "                <b:Name i:nil=\"true\"/>\r\n";
               dataXml += "              </b:EntityReference>\r\n";
            }

            dataXml += "            </c:value>\r\n";

            settings.set("ParamName#3", "RelatedEntities");
            settings.set("ParamType#3", "Rawxml");
            settings.set("ParamValue#3", dataXml);

            settings.set("EntityPath",
                  "/Envelope/Body/ExecuteResponse/ExecuteResult");
         }
         else
         {
            // For 40 -- We can only disassociate one entity at a time.
            if (context.getCount("relatedentityid") > 1)
               throw ExceptionFactory.create("DisassociateRequestException",
                     "Only one entity may be related at a time in the CRM 4.0 SDK.",
                     new Object[] {});
            settings.set("requestname", "DisassociateEntitiesRequest");
            settings.set("crmsdk", "CRM 4.0");

            String targetVal = context.getValue("targetid");
            if (targetVal.startsWith("{") && targetVal.endsWith("}"))
               targetVal = targetVal.substring(1, targetVal.length() - 1);

            settings.set("ParamName#1", "Moniker1");
            settings.set("ParamType#1", "Rawxml");

            String xmlValue = "\r\n";
            xmlValue += "          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">"
                  + StringUtils.escapeXml(targetVal) + "</Id>\r\n";
            xmlValue += "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">"
                  + StringUtils.escapeXml(context
                        .getValue("targetlogicalname"))
                  + "</Name>\r\n";

            settings.set("ParamValue#1", xmlValue);

            targetVal = context.getValue("relatedentityid");
            if (targetVal.startsWith("{") && targetVal.endsWith("}"))
               targetVal = targetVal.substring(1, targetVal.length() - 1);

            settings.set("ParamName#2", "Moniker2");
            settings.set("ParamType#2", "Rawxml");

            xmlValue = "\r\n";
            xmlValue += "          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">"
                  + StringUtils.escapeXml(targetVal) + "</Id>\r\n";
            xmlValue += "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">"
                  + StringUtils.escapeXml(context.getValueAt(
                        "relatedentitylogicalname", 0))
                  + "</Name>\r\n";

            settings.set("ParamValue#2", xmlValue);

            settings.set("ParamName#3", "RelationshipName");
            settings.set("ParamType#3", "Relationship");
            settings.set("ParamValue#3", context.getValue("relationshipname"));

            settings.set("EntityPath", "/Envelope/Body/ExecuteResponse/Response");
         }

         // Send the request.
         ((RequestExecutor) context).execute(validator.getDisassociateSink(),
               settings, this);

         // Store the result row back in the original context row.
         for (int i = 0; i < results.size(); i++)
         {
            ResultRow outputRow = (ResultRow) results.get(i);

            // Move the data back to the initial context.
            ResultRowContext contextRow = context
                  .getCurrentRow();
            contextRow.getRow().append(outputRow.getRow());
            context.nextRecord();
         }
      }
      else
         throw ExceptionFactory
               .create(
                     "DisassociateRequestException",
                     "The number of inputs for RelatedEntityId and RelatedEntityLogicalName must match and must be greater than 0.",
                     new Object[] {});
   }

   // -----------------------------------------------------------------------
   // Metadata generation.
   // -----------------------------------------------------------------------

   /**
    * Metadata request method.
    * 
    * @return Returns a string containing the metadata for this operation.
    */
   public String describe()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<rsb:info                            desc='Executes a disassociate request.'>");
      buffer.append("<input name='relationshipname'       desc='Name of the relationship to be used for the disassociation.'        required='true' />");
      buffer.append("<input name='targetid'               desc='Id of the target to remove associations from.'                      required='true'/>");
      buffer.append("<input name='targetlogicalname'      desc='The logical name of the target to remove associations from.'        required='true' />");
      buffer.append("<input name='relatedentityid#'              desc='Id of an entity to disassociate from the target.'            required='true' />");
      buffer.append("<input name='relatedentitylogicalname#'     desc='Logical name of the entity to disassociate from the target.' required='true' />");
      buffer.append("<input name='*'                      desc='Inputs may vary for various operations.' />");
      buffer.append("<output name='id'                    desc='Id of the returned entity.' />");
      buffer.append("<output name='*'                     desc='Entities may be returned with many values.' />");
      buffer.append("</rsb:info>");
      return buffer.toString();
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
