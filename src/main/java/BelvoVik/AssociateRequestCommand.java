/*
 * Associates a target entity with one or more related entities. It fills numbered request
 * parameters into the shared settings and runs them through the context's executor. execute holds
 * the cache read lock while it logs in and builds and runs the request. On an expired-token error
 * it clears the stored expiry, logs in and sends the request once more. The executor receives this
 * object as its sink, and rows handed to collect are buffered in results, then pushed to the
 * context's output in arrival order. legacyTypes picks the 2011 request shape or the 4.0 one,
 * which takes only one related entity.
 */
package BelvoVik;

import java.util.Vector;

/**
 * Builds an associate request in the 2011 or the 4.0 SDK shape, runs it, and emits the rows
 * handed to collect.
 */
public class AssociateRequestCommand extends CrmOperation implements RequestSink, ExecutableOperation
{

/**
 * Holds the rows handed back by collect, in arrival order.
 */
private Vector results = new Vector();

public void execute(CrmContext context) throws OperationException
{
    this.initialize(context);
    // The validator is chosen from deploymentType and is used for both the login and the request,
    // which is sent to its endpoint.
    SessionValidator validator =  SessionValidator.forDeployment(deploymentType);

    try
    {
        // The lock is taken before the first login, so every path below runs under it, and the
        // finally block releases it whether the call succeeds, retries or throws.
        cacheManager.lockRead();

        if (!StringUtils.isNullOrEmpty(logFile))
            Logger.forFile(logFile).log(2, "[Connection: {0}] Acquired read lock", new String[]{settings.get("_userconnection")});

        login(validator);
        buildAssociateRequest(context, validator);
    }
    catch(OperationException e)
    {
        // Trap expired and invalid token errors
        if (StringUtils.contains(e.getDetail(), "The security context token is expired or is not valid"))
        {
            // Renew the token and retry.
            connectionSettings.set("_expiredtime", "");
            // The retry happens only once: an error from this second attempt is not caught and
            // propagates after the lock is released. Errors without the token text are rethrown as
            // a CoreException carrying the original message.
            login(validator);
            buildAssociateRequest(context, validator);
        }
        else
            throw ExceptionFactory.create("CoreException", StringUtils.errorMessage(e), new Object[0]);
    }
    finally
    {
        cacheManager.unlockRead();
        if (!StringUtils.isNullOrEmpty(logFile))
            Logger.forFile(logFile).log(2, "[Connection: {0}] Released read lock", new String[]{settings.get("_userconnection")});
    }
}

/**
 * Writes requestname, crmsdk, EntityPath and three ParamName#n/ParamType#n/ParamValue#n triples
 * into settings, then runs the request and copies the collected rows to the output. The check
 * below rejects unequal counts or zero pairs, e.g. two ids with one logical name.
 */
private void buildAssociateRequest(CrmContext context, SessionValidator validator)  throws OperationException
{
    // Validate that we have at least one related entitylist/logicalname pairs
    if (context.count("relatedentityid") != context.count("relatedentitylogicalname") ||
        context.count("relatedentityid") == 0
       )
        throw ExceptionFactory.create("AssociateRequestException", "The number of inputs for RelatedEntityId and RelatedEntityLogicalName must match and must be greater than 0.", new Object[0]);

    // legacyTypes false selects the 2011 shape, which accepts any number of id/name pairs.
    if (!legacyTypes)
    {   // CRM2011
        settings.set("requestname", "AssociateRequest");
        settings.set("crmsdk",  "CRM 2011");

        // Braces are removed only when both are present, so "{abc}" becomes "abc" while "{abc" is
        // passed unchanged.
        String targetId = context.get("targetid");

        // Strip the braces around the id
        if (targetId.startsWith("{") && targetId.endsWith("}"))
            targetId = targetId.substring(1, targetId.length()-1);

        // Parm 1 - Target
        settings.set("ParamName#1", "Target");
        settings.set("ParamType#1", "Lookup");
        settings.set("ParamValue#1", targetId);
        settings.set("ParamLogicalName#1", context.get("targetlogicalname"));

        // Parm 2 - RelationshipName
        settings.set("ParamName#2", "Relationship");
        settings.set("ParamType#2", "Relationship");
        settings.set("ParamValue#2", context.get("relationshipname"));

        // Parm 3 - Related Entities
        String entityRefs =
            "            <c:value i:type=\"b:EntityReferenceCollection\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\r\n";

        // Each pair i adds one EntityReference element inside the collection value opened above
        // and closed after the loop. Ids and names are XML-escaped, and the name of the reference
        // is sent as nil.
        for (int i = 0; i < context.count("relatedentityid"); i++)
        {
            // Strip the braces around the id
            String relatedEntityId = context.get("relatedentityid", i);
            if (relatedEntityId.startsWith("{") && relatedEntityId.endsWith("}"))
                relatedEntityId = relatedEntityId.substring(1, relatedEntityId.length()-1);

            String relatedEntityLogicalName     = context.get("relatedentitylogicalname", i);
            // Logical names are lowercased before escaping, e.g. "Account" becomes "account".
            relatedEntityLogicalName              = relatedEntityLogicalName.toLowerCase();

            entityRefs +=
                  "              <b:EntityReference>\r\n" +
                  "                <b:Id>"         + StringUtils.escapeXml(relatedEntityId)        + "</b:Id>\r\n" +
                  "                <b:LogicalName>" + StringUtils.escapeXml(relatedEntityLogicalName) + "</b:LogicalName>\r\n" +
                  "                <b:Name i:nil=\"true\"/>\r\n" +
                  "              </b:EntityReference>\r\n";
        }
        entityRefs               += "            </c:value>\r\n";

        settings.set("ParamName#3", "RelatedEntities");
        // The collection goes in as an XML fragment under the Rawxml type, while the first two
        // parameters use the Lookup and Relationship types.
        settings.set("ParamType#3", "Rawxml");
        settings.set("ParamValue#3", entityRefs);

        // The result path differs between shapes: ExecuteResult here, Response in the 4.0 branch.
        settings.set("EntityPath", "/Envelope/Body/ExecuteResponse/ExecuteResult");
    }
    else
    { // CRM 4.0 can only relate one entity at a time
        // The count check above already requires at least one pair, so after this test exactly one
        // remains.
        if (context.count("relatedentityid") > 1)
            throw ExceptionFactory.create("AssociateRequestException", "Only one entity may be related at a time in the CRM 4.0 SDK.", new Object[0]);

        // CRM4.0
        settings.set("requestname","AssociateEntitiesRequest");
        settings.set("crmsdk", "CRM 4.0");

        // Strip the braces around the id
        String targetId = context.get("targetid");

        if (targetId.startsWith("{") && targetId.endsWith("}"))
            targetId = targetId.substring(1, targetId.length()-1);

        // Parm 1 - Target
        settings.set("ParamName#1", "Moniker1");
        settings.set("ParamType#1", "Rawxml");

        // The moniker is a fragment of Id and Name elements with both values XML-escaped. It
        // starts with a line break.
        String monikerA =
                "\r\n" +
                "          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">"   + StringUtils.escapeXml(targetId) + "</Id>\r\n" +
                "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" + StringUtils.escapeXml(context.get("targetlogicalname")) + "</Name>\r\n";

        settings.set("ParamValue#1", monikerA);

        // Strip the braces around the id
        String relatedEntityId = context.get("relatedentityid");
        if (relatedEntityId.startsWith("{") && relatedEntityId.endsWith("}"))
            relatedEntityId = relatedEntityId.substring(1, relatedEntityId.length()-1);

        // Parm 2 - Related entity
        settings.set("ParamName#2", "Moniker2");
        settings.set("ParamType#2", "Rawxml");

        // The related entity goes in as the second moniker, in the same form as the target's. The
        // relationship name follows as the third parameter rather than the second.
        String monikerB =
                    "\r\n" +
                    "          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">"   + StringUtils.escapeXml(relatedEntityId) + "</Id>\r\n" +
                    "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" + StringUtils.escapeXml(context.get("relatedentitylogicalname", 0)) + "</Name>\r\n";


        settings.set("ParamValue#2", monikerB);

        // Parm 3 - RelationshipName
        settings.set("ParamName#3", "RelationshipName");
        settings.set("ParamType#3", "Relationship");
        settings.set("ParamValue#3", context.get("relationshipname"));

        // Fully-qualifed entity path
        settings.set("EntityPath", "/Envelope/Body/ExecuteResponse/Response");
    }

    // Execute!
    ((RequestExecutor)context).execute(validator.getEndpoint(), settings, this);

    // Rows gathered by collect during the request are copied to the output one at a time, with one
    // pushOutput per row, so two collected rows give two output rows.
    for (int i = 0; i < results.size(); i ++)
    {
        ResultRow row = (ResultRow)results.get(i);

        context.getOutput().getRow().addValues(row.getValues());
        context.pushOutput();
    }
}

/**
 * The # suffix on the two related-entity inputs matches the indexed reads in
 * buildAssociateRequest, where entry i of each list forms one pair.
 */
public String describe()
{
    StringBuffer b = new StringBuffer();
    b.append("<rsb:info                     desc='Executes an associate request.'>");
    b.append("<input name='relationshipname'       desc='Name of the relationship to be used for the association.'   required='true' />");
    b.append("<input name='targetid'               desc='Id of the target to add associations to.'                   required='true'/>");
    b.append("<input name='targetlogicalname'      desc='The logical name of the target to add associations to.'     required='true' />");
    b.append("<input name='relatedentityid#'              desc='Id of an entity to relate to the target.'            required='true' />");
    b.append("<input name='relatedentitylogicalname#'     desc='Logical name of the entity to relate to the target.' required='true' />");
    b.append("<input name='*'               desc='Inputs may vary for various operations.' />");
    b.append("<output name='id'             desc='Id of the returned entity.' />");
    b.append("<output name='*'              desc='Entities may be returned with many values.' />");
    b.append("</rsb:info>");

    return b.toString();
}

/**
 * The bag must be a ResultRowContext, or the cast throws ClassCastException. Its row is only
 * buffered here and is emitted after the request has run.
 */
public void collect(PropertyBag bag) throws OperationException
{
    ResultRow row = ((ResultRowContext)bag).getRow();
    results.add(row);
}

}
