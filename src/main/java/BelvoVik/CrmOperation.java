/*
 * Serves as the shared base for operations against a remote record service. initialize reads the
 * query settings and the connection settings from the context, derives the deployment flags, the
 * type-mapping mode, the case-sensitive table list and any resumed paging state. login then fills
 * the query settings with security tokens, taken from a process-wide cache or from a fresh
 * sign-in. Later steps work mostly by writing keyed entries into the shared settings bag:
 * buildRecordParameters writes table, column and value entries per staged record, and
 * prepareBulkRequests reads them back, checks each column against the field metadata and rewrites
 * them as numbered request properties. initialize must run before login and before any method that
 * reads connectionSettings or settings.
 */
package BelvoVik;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/// <summary>
/// This base class provides functionality common to most operations.
/// </summary>
public class CrmOperation
{
    /**
     * Separates the names inside a composite primary key, so splitIdParameters turns "KeyA,KeyB"
     * into two names. Being public and static, a reassignment changes the splitting for every
     * operation. getPrimaryKeys splits its built-in key lists on a literal comma, not on this
     * field.
     */
    public static String listSeparator = ",";
    /**
     * Separates the values of a composite ID, paired by position with the names split on
     * listSeparator: an id of "x|y" against keys "KeyA,KeyB" gives KeyA=x and KeyB=y.
     */
    public static String idSeparator = "|";
    
    /// <summary>
    /// The key under which the primary keys of an entity are stored.
    /// </summary>
    private static String primaryKeysAttribute = "primaryKeys";
    
    /// <summary>
    /// The key under which the table name of an entity is stored.
    /// </summary>
    private static String tableNameAttribute = "tableName";
    
    /// <summary>
    /// Provides access to the cache.
    /// </summary>
    protected static CacheManager cacheManager = CacheManager.getInstance();
    
    /// <summary>
    /// Specifies the context of the operation.
    /// </summary>
    protected CrmContext context = null;

    /// <summary>
    /// Holds the query's parameters.
    /// </summary>
    protected PropertyBag settings = null;

    /// <summary>
    /// Specifies the deployment type (online or on-premises).
    /// </summary>
    protected String deploymentType = null;

    /// <summary>
    /// Specifies the path to the log file.
    /// </summary>
    protected String logFile = null;

    /// <summary>
    /// Specifies the settings associated with the connection to the data source.
    /// </summary>
    protected PropertyBag connectionSettings;

    /// <summary>
    /// Determines if the deployment type uses legacy field-data types.
    /// </summary>
    protected boolean legacyTypes = false;

    /// <summary>
    /// Determines if the deployment type is an online or a CRM 2013 deployment.
    /// </summary>
    protected boolean onlineDeployment = false;

    /// <summary>
    /// Defines the case sensitivity of the table's name.
    /// </summary>
    protected String[] caseSensitiveTableNames = null;

    /// <summary>
    /// The cached access to the system tables.
    /// </summary>
    private SystemTableAccessor metadataHelper = null;

    /// <summary>
    /// Holds map to result indexes.
    /// </summary>
    private java.util.HashMap<String, Integer> resultIndexMap = null;
	
	/// <summary>
	/// Holds cache of entity info
	/// </summary>
	private static Hashtable<String, PropertyBag> entityInfoCache = null;
	
	/// <summary>
    /// Tries to log on to Microsoft Dynamics CRM or reuse an old logon from the cache.
    /// </summary>
    /// <param name="sessionValidator">Validates the cached logon and provides the logon token.</param>
    void login(SessionValidator sessionValidator) throws OperationException
    {
        // Get the security data from the cache; if it is out of date, create it to take its place.
        String user = this.connectionSettings.get("user");
        String url = this.connectionSettings.get("url");
        String password = this.connectionSettings.get("password");
        // The cache key joins url, user and password with semicolons, so a change to any of the
        // three selects a different entry and leads to a new sign-in. storeSecurityData and
        // restoreSecurityData build the same key, and all three must keep the same format.
        PropertyBag securitySettings = cacheManager.get(url + ";" + user + ";" + password);

        // A fresh sign-in happens when nothing is cached under the key or when the validator
        // rejects the cached bag, given the connection's expiredoffsettime value. Otherwise the
        // cached tokens are reused unchanged.
        if ((securitySettings == null) || (!sessionValidator.isValid(securitySettings, connectionSettings.get("expiredoffsettime"))))
        {
            // Restore the security data from the login service.
            LoginResult lr = new LoginResult();

            // The method expects its caller to hold the cache's read lock. It gives that lock up,
            // takes the write lock for the sign-in and the cache update, and the finally block
            // takes the read lock back. The caller therefore leaves with the same lock it came in
            // with, even when sign-in throws.
            try
            {
                // The read lock is dropped before the write lock is requested. Between these two
                // calls this thread holds neither lock, so another thread may change the cache in
                // that gap.
                cacheManager.releaseReadLock();
                // Lock transitions are traced at level 2 only when a log file is configured. Each
                // message carries the query's connectionid so that interleaved connections can be
                // told apart in one log.
                if (!StringUtils.isNullOrEmpty(this.logFile))
                    Logger.getLogger(this.logFile).log(2, "[Connection: {0}] Released read lock for login", new String[] { this.settings.get("connectionid") });
                // The write lock covers both the sign-in call and storeSecurityData, so the new
                // tokens are written while other users of this cache's locks wait.
                cacheManager.acquireWriteLock();
                if (!StringUtils.isNullOrEmpty(this.logFile))
                    Logger.getLogger(this.logFile).log(2, "[Connection: {0}] Acquired write lock for login", new String[] { this.settings.get("connectionid") });

                ((CrmService)this.context).login(sessionValidator.signInRequest(), this.settings, lr);

                // Store the resulting security information into the cache.
                storeSecurityData(lr.data);
            }
            finally
            {
                // The read lock is reacquired before the write lock is released, so this thread
                // holds at least one of the two locks from here to the end of the block. The same
                // path runs when sign-in fails, so an exception still leaves the lock state the
                // caller expects.
                cacheManager.acquireReadLock();
                if (!StringUtils.isNullOrEmpty(this.logFile))
                    Logger.getLogger(this.logFile).log(2, "[Connection: {0}] Acquired read lock for login", new String[] { this.settings.get("connectionid") });
                // Releasing the write lock last completes the hand-back. restoreSecurityData,
                // called after this block, then reads the entry while holding only the read lock.
                cacheManager.releaseWriteLock();
                if (!StringUtils.isNullOrEmpty(this.logFile))
                    Logger.getLogger(this.logFile).log(2, "[Connection: {0}] Released write lock for login", new String[] { this.settings.get("connectionid") });
            }
        }

        // Apply the cached security data.
        restoreSecurityData(this.settings, this.connectionSettings);

        // Apply the pricing precision, fetching it from the server if it is set to "auto".
        applyPricingPrecision(sessionValidator, this.context, this.settings, this.connectionSettings);
    }

    /// <summary>
    /// Stores the resulting security data into the cache.
    /// </summary>
    /// <param name="info">Specifies the bag of information.</param>
    private void storeSecurityData(PropertyBag info) throws OperationException
    {
        // The five token fields from the sign-in result are copied into a new bag under
        // underscore-prefixed names. restoreSecurityData reads exactly these names, so the two
        // lists must change together.
        PropertyBag securityInfo = PropertyBagFactory.create();

        // Only these five fields are kept. Anything else in the sign-in result is not put into the
        // cache.
        securityInfo.set("_securitydata", info.get("securitydata"));
        securityInfo.set("_assertionid", info.get("assertionid"));
        securityInfo.set("_crmticket", info.get("crmticket"));
        securityInfo.set("_expiredtime", info.get("expiredtime"));
        securityInfo.set("_prooftoken", info.get("prooftoken"));

        String user = this.connectionSettings.get("user");
        String url = this.connectionSettings.get("url");
        String password = this.connectionSettings.get("password");
        // The key is built exactly as in login. If the two formats differed, login would look up
        // one entry while this wrote another, and every call would sign in again.
        cacheManager.put(url + ";" + user + ";" + password, securityInfo);
    }

    /// <summary>
    /// Restores information about security into the specified bag of properties.
    /// </summary>
    /// <param name="info">Specifies the bag of information; information about security is inserted.</param>
    /// <param name="connectionsettings">Specifies the connection settings used to locate the cached security information.</param>
    private void restoreSecurityData(PropertyBag info, PropertyBag connectionsettings) throws OperationException
    {
        String user = connectionsettings.get("user");
        String url = connectionsettings.get("url");
        String password = connectionsettings.get("password");
        
        // Reads the entry that login has just validated or stored under the same url;user;password
        // key. This method is only reached after login's check-and-refresh block.
        PropertyBag securityInfo = cacheManager.get(url + ";" + user + ";" + password);

        // All five values are read before any is written. They are then copied to the target bag
        // under the names without the leading underscore, so _crmticket becomes crmticket.
        String securityData = securityInfo.get("_securitydata");
        String assertionId = securityInfo.get("_assertionid");
        String crmTicket = securityInfo.get("_crmticket");
        String expiredTime = securityInfo.get("_expiredtime");
        String proofToken = securityInfo.get("_prooftoken");

        // The target is the query settings, so each later request built from settings carries the
        // current tokens.
        info.set("securitydata", securityData);
        info.set("assertionid", assertionId);
        info.set("crmticket", crmTicket);
        info.set("expiredtime", expiredTime);
        info.set("prooftoken", proofToken);
    }

    
    /// <summary>
    /// Initializes the operation.
    /// </summary>
    /// <param name="context">Specifies the context to access various services.</param>
    protected void initialize(CrmContext context) throws OperationException
    {
        // The context is kept for later service calls: login, the metadata fetches and the bulk
        // preparation all cast it to CrmService. settings is the context's own bag, so every set()
        // in this class changes what the rest of the query sees.
        this.context = context;
        this.settings = context.getSettings();

        // Normalize the settings to recognize syntactic sugar and reuse the more complete settings.
        StringUtils.applyConnectionDefaults(context.getConfig(), this.settings, false);

        // Access the language interface's service.
        ServiceLocator parser = (ServiceLocator)context.getService("language.service");
        // The connection settings come from the language service's parsed "_connection" entry, not
        // from settings. user, url, password, pagesize, batchsize and the pick-list option are
        // read from this bag throughout the class, while logfile and CaseSensitiveTableNames are
        // read from the query settings.
        this.connectionSettings = parser.get("_connection");

        // Determine the deployment type.
        this.deploymentType = DeploymentTypeResolver.resolve(this.connectionSettings);

        // Configure the provider to connect.
        ConnectionConfigurator.configure(this.context, this.connectionSettings, this.settings, this.deploymentType);

        // The log file path is taken from the query settings. Leaving it null or empty turns off
        // every lock trace in login.
        if (!StringUtils.isNullOrEmpty(this.settings.get("logfile")))
            this.logFile = this.settings.get("logfile");

        // Determine the type's resolver.
        this.legacyTypes = (!this.deploymentType.equals("CRMOnline")) && (!this.deploymentType.equals("CRMOnlineWLID")) && (!this.deploymentType.equals("CRMOnlineOffice365")) && (!this.deploymentType.equals("CRM2011IFD")) && (!this.deploymentType.equals("CRM2011")) && (!this.deploymentType.equals("CRM2013")) && (!this.deploymentType.equals("CRM2013IFD"));

        // legacyTypes, assigned just above, is true for any deployment type outside the seven
        // listed, an unrecognised one included. This step also turns it on for CRM2011 when
        // usev4services parses as true, with false as the fallback. onlineDeployment, assigned
        // next, is true only for five values. As a result CRM2011 and CRM2011IFD are never online,
        // and of the two only CRM2011 can become legacy, through this override.
        if ((this.deploymentType.equals("CRM2011")) && (StringUtils.parseBoolean(this.connectionSettings.get("usev4services"), false)))
            this.legacyTypes = true;

        // Determine the deployment type.
        this.onlineDeployment = (this.deploymentType.equals("CRMOnline")) || (this.deploymentType.equals("CRMOnlineWLID")) || (this.deploymentType.equals("CRMOnlineOffice365")) || (this.deploymentType.equals("CRM2013")) || (this.deploymentType.equals("CRM2013IFD"));

        // Determine the case sensitivity of the names of tables.
        loadCaseSensitiveTableNames();

        // Restore "next" paging information.
        if (!StringUtils.isNullOrEmpty(context.get("rows@next")))
        {
            // Paging resumes only when the context carries a "rows@next" value. Its lines, split
            // on CRLF, hold the count of rows already returned, the page count and an optional
            // paging cookie. The limit comes from the language service's "_query" entry.
            PropertyBag queryInfo = parser.get("_query");

            // -1 marks an option as absent. The page-size adjustment below runs only when both
            // values are positive, so a missing, zero or negative value leaves the page size
            // alone.
            int pageSize = -1;
            int limit = -1;

            // pagesize comes from the connection settings, while limit comes from the parsed
            // query. A per-query limit can therefore only shrink the connection-wide page size,
            // and only for the final page.
            if (!StringUtils.isNullOrEmpty(this.connectionSettings.get("pagesize")))
                pageSize = StringUtils.parseInt(this.connectionSettings.get("pagesize"));

            if (!StringUtils.isNullOrEmpty(queryInfo.get("limit")))
                limit = StringUtils.parseInt(queryInfo.get("limit"));

            // Get the number of results that were returned before.
            String[] results = StringUtils.split(context.get("rows@next"), "\r\n");
            // The first line must hold an integer and a second line must exist. The cookie line is
            // optional and becomes an empty string below.
            int resultsReturned = StringUtils.parseInt(results[0]);

            // Adjust the page size given the number of results requested.
            if ((limit > 0) && (pageSize > 0))
            {
                // Example: limit 250, pagesize 100 and 200 rows already returned give
                // resultsNeeded 50, which is positive and below 100, so the next page asks for 50
                // rows. With 100 returned, 150 are needed and the page size stays 100. With 250 or
                // more returned, the result is zero or negative and nothing changes.
                int resultsNeeded = limit - resultsReturned;

                if ((resultsNeeded > 0) && (resultsNeeded < pageSize))
                    this.settings.set("pagesize", "" + resultsNeeded);
            }

            // The resumed counters are stored as strings in the query settings. The page count is
            // copied through without parsing.
            this.settings.set("resultsreturned", "" + resultsReturned);
            this.settings.set("pagecount", "" + results[1]);
            // A two-line value has no cookie, so an empty cookiestring is written; that empty
            // value replaces whatever the key held before.
            this.settings.set("cookiestring", "" + (results.length > 2 ? results[2] : ""));
        }
    }

    /// <summary>
    /// Maps the specified type to the data type of the provider.
    /// </summary>
    /// <param name="type">Specifies the type to map.</param>
    /// <returns>Returns the name of the mapped-to type.</returns>
    protected String mapType(String type) throws OperationException
    {
        // The choice was fixed by initialize through legacyTypes, so the same raw type can map
        // differently per deployment. For example, "bigint" maps to "long" in the modern table but
        // throws in the legacy one, while "calendarrules" is accepted only by the legacy one.
        if (this.legacyTypes)
            return mapTypeLegacy(type);
        return mapTypeModern(type);
    }

    /// <summary>
    /// Attempts to match a table's name and verify its case sensitivity.
    /// </summary>
    /// <param name="entityName">Specifies the name of the table.</param>
    /// <returns>Returns a string corresponding to the table (with proper case) or, if nothing was found, the input in lower case.</returns>
    protected String resolveTableName(String entityName)
    {
        // Search for a case-insensitive match.
        if (this.caseSensitiveTableNames != null)
        {
            // A linear, case-insensitive scan returns the configured spelling of the first
            // matching name. With "MyTable" configured, both "mytable" and "MYTABLE" resolve to
            // "MyTable".
            for (int i = 0; i < this.caseSensitiveTableNames.length; i++)
            {
                if (ListParser.equalsIgnoreCase(this.caseSensitiveTableNames[i], entityName))
                    return this.caseSensitiveTableNames[i];
            }
        }

        // Names not in the list fall back to lower case, so "Account" becomes "account". An empty
        // or null list gives this result for every name.
        return entityName.toLowerCase();
    }

    /// <summary>
    /// Loads the list of tables known to have case-sensitive names.
    /// </summary>
    private void loadCaseSensitiveTableNames() throws OperationException
    {
        // The option is a comma-separated list in the query settings. Each entry is trimmed
        // afterwards, so a configured value of "A, B" lets "b" resolve to "B" in resolveTableName.
        this.caseSensitiveTableNames = ListParser.parse(this.settings.get("CaseSensitiveTableNames"), ",", false);

        // Be sure to remove white spaces.
        for (int i = 0; i < this.caseSensitiveTableNames.length; i++)
            this.caseSensitiveTableNames[i] = this.caseSensitiveTableNames[i].trim();
    }

    /// <summary>
    /// Maps the specified type using the legacy field-data types.
    /// </summary>
    /// <param name="type">Specifies the name of the field's type.</param>
    /// <returns>Returns the mapped-to type.</returns>
    private String mapTypeLegacy(String type) throws OperationException
    {
        // The input is lowercased once, which makes every check below case-insensitive; "DateTime"
        // and "DATETIME" both map to "datetime".
        String lowerType = type.toLowerCase();

        // boolean maps to bool, integer to int and float to double, while money and decimal both
        // map to decimal. Every reference-like or coded type falls through to string.
        if (lowerType.equals("boolean"))
            return "bool";

        // calendarrules and internal are accepted only by this legacy table. mapTypeModern has no
        // entry for them and throws.
        if (lowerType.equals("calendarrules"))
            return "string";

        if (lowerType.equals("customer"))
            return "string";

        if (lowerType.equals("datetime"))
            return "datetime";

        if (lowerType.equals("decimal"))
            return "decimal";

        if (lowerType.equals("float"))
            return "double";

        if (lowerType.equals("integer"))
            return "int";

        if (lowerType.equals("internal"))
            return "string";

        // Lookup, owner, customer and partylist references are all reported as string, the same as
        // in the modern table.
        if (lowerType.equals("lookup"))
            return "string";
        if (lowerType.equals("memo"))
            return "string";

        if (lowerType.equals("money"))
            return "decimal";

        if (lowerType.equals("owner"))
            return "string";

        if (lowerType.equals("partylist"))
            return "string";

        // picklist, state and status also map to string in both tables. This fits
        // validateOptionValue, which returns an option's stored value as text.
        if (lowerType.equals("picklist"))
            return "string";
        if (lowerType.equals("primarykey"))
            return "string";
        if (lowerType.equals("state"))
            return "string";

        if (lowerType.equals("status"))
            return "string";

        if (lowerType.equals("string"))
            return "string";
        if (lowerType.equals("uniqueidentifier"))
            return "string";
        // virtual is the last legacy type accepted. Any other name, an empty string included,
        // reaches the exception below, which quotes the input as the caller passed it, not
        // lowercased.
        if (lowerType.equals("virtual"))
            return "string";

        // The type is illegal; throw an exception.
        throw ExceptionFactory.create("ADOCoreException", "The type {0} could not be resolved.", new Object[] { type });
    }

    /// <summary>
    /// Maps the specified type using the modern field-data types.
    /// </summary>
    /// <param name="type">Specifies the type to map.</param>
    /// <returns>Returns the name of the mapped-to type.</returns>
    private String mapTypeModern(String type) throws OperationException
    {
        // Matching works the same way as in the legacy table. Each name appears once, so the order
        // of the checks does not change the result. bigint, entityname, managedproperty and double
        // are accepted only in this table.
        String lowerType = type.toLowerCase();

        if (lowerType.equals("uniqueidentifier"))
            return "string";

        if (lowerType.equals("picklist"))
            return "string";

        if (lowerType.equals("primarykey"))
            return "string";

        // bigint is the only type mapped to long in either table.
        if (lowerType.equals("bigint"))
            return "long";

        if (lowerType.equals("money"))
            return "decimal";

        if (lowerType.equals("memo"))
            return "string";

        if (lowerType.equals("virtual"))
            return "string";

        if (lowerType.equals("decimal"))
            return "decimal";

        if (lowerType.equals("float"))
            return "double";

        if (lowerType.equals("boolean"))
            return "bool";

        if (lowerType.equals("string"))
            return "string";

        if (lowerType.equals("lookup"))
            return "string";

        if (lowerType.equals("entityname"))
            return "string";

        if (lowerType.equals("state"))
            return "string";

        if (lowerType.equals("datetime"))
            return "datetime";
        if (lowerType.equals("integer"))
            return "int";

        if (lowerType.equals("owner"))
            return "string";

        if (lowerType.equals("status"))
            return "string";

        if (lowerType.equals("managedproperty"))
            return "string";

        if (lowerType.equals("customer"))
            return "string";

        if (lowerType.equals("partylist"))
            return "string";

        // double is accepted under its own name and maps to double, the same target as float.
        // Unknown names fall through to the exception, which quotes the input as given.
        if (lowerType.equals("double"))
            return "double";

        // The type is illegal; throw an exception.
        throw ExceptionFactory.create("ADOCoreException", "The type {0} could not be resolved.", new Object[] { type });
    }

    /// <summary>
    /// Validate the value of the specified option value.
    /// </summary>
    /// <param name="attributeName">The name of the option value.</param>
    /// <param name="attributeType">The type of the option value.</param>
    /// <param name="optionValue">The value of the option value.</param>
    /// <param name="validOptionValues">The list of valid values.</param>
    /// <param name="leadingOptionValue">The value that the third column of an option must match, if any.</param>
    /// <returns>Returns the numeric value of the option value</returns>
    public static String validateOptionValue(String attributeName, String attributeType, String optionValue, String validOptionValues, String leadingOptionValue) throws OperationException
    {
        // The result starts as the input. An empty list, an empty value or an attribute type
        // outside the six handled below therefore returns the value unchanged.
        String result = optionValue;
        if (!StringUtils.isNullOrEmpty(validOptionValues) && !StringUtils.isNullOrEmpty(optionValue))
        {
            // Options are newline-separated, one per line.
            String[] optionValues = validOptionValues.split("\n");
            if (optionValues != null && optionValues.length > 0)
            {
                // Lowercasing the type lets "Picklist" and "picklist" take the same branch. Only
                // the local parameter is reassigned.
                attributeType = attributeType.toLowerCase();
                boolean foundValue = false;
                // Lists for lookup, owner and customer hold plain values, one per line, with no
                // tab-separated columns. A match returns the list entry itself.
                if (attributeType.equals("lookup") || attributeType.equals("owner") || attributeType.equals("customer"))
                {
                    // Only the input is lowercased before an exact comparison, so a match needs
                    // the list line itself to be in lower case. With the list "aa\nbb" and the
                    // input "BB", the result is "bb".
                    for (int i = 0; i < optionValues.length; i++)
                    {
                        // Verify the option value
                        if (optionValue.toLowerCase().equals(optionValues[i]))
                        {
                            foundValue = true;
                            result = optionValues[i];
                            break;
                        }
                    }

                    // A value absent from a lookup-style list is rejected. The message shows the
                    // whole list with its newlines turned into commas.
                    if (!foundValue)
                    {
                        throw ExceptionFactory.create("ADOCoreException", "The value of {0} must be one of the values present in the following list: {1}", new Object[] { attributeName, validOptionValues.replace('\n', ',') });
                    }
                }
                else if (attributeType.equals("picklist") || attributeType.equals("status") || attributeType.equals("state"))
                {
                    // validOptions collects the first column of each accepted line for the error
                    // message. The loop stops on a match, and the message is used only when
                    // nothing matched, so at that point it holds every candidate label.
                    String validOptions = "";
                    for (int i = 0; i < optionValues.length; i++)
                    {
                        if (!StringUtils.isNullOrEmpty(optionValues[i]))
                        {
                            // Each picklist-style line is tab-separated: the label, then the
                            // stored value, then an optional third column that ties the option to
                            // a leading value. For the list "Active\t0\nInactive\t1", the input
                            // "inactive" returns "1".
                            String[] optionValueInfos = optionValues[i].split("\t");
                            // Two-column lines match on the label alone. When no leading value is
                            // given, every line matches on the label alone and any third column is
                            // ignored.
                            if (optionValueInfos.length == 2 || leadingOptionValue == null)
                            {
                                validOptions += optionValueInfos[0] + ",";

                                // Both sides are lowercased here, so case differences between the
                                // input and the list do not matter.
                                if (optionValue.toLowerCase().equals(optionValueInfos[0].toLowerCase()))
                                {
                                    foundValue = true;
                                    result = optionValueInfos[1];
                                    break;
                                }
                            }
                            else if (optionValueInfos.length == 3)
                            {
                                validOptions += optionValueInfos[0] + ",";

                                // With a leading value, a three-column line must match on both the
                                // label, ignoring case, and the third column. Only the third
                                // column is lowercased, so the leading value must already be in
                                // lower case. Lines with any other column count are skipped and do
                                // not appear in the error message.
                                if (optionValue.toLowerCase().equals(optionValueInfos[0].toLowerCase()) && leadingOptionValue.equals(optionValueInfos[2].toLowerCase()))
                                {
                                    foundValue = true;
                                    result = optionValueInfos[1];
                                    break;
                                }
                            }
                        }
                    }

                    // An unmatched picklist, status or state value is rejected. The message lists
                    // the labels gathered above, with the trailing comma removed.
                    if (!foundValue)
                    {
                        throw ExceptionFactory.create("ADOCoreException", "The value of {0} must be one of the values present in the following list: {1}", new Object[] { attributeName, validOptions.substring(0, validOptions.length() - 1) });
                    }
                }
            }
        }

        // On success the stored value replaces the label, so prepareBulkRequests sends that value
        // instead of the text the caller wrote.
        return result;
    }

    /// <summary>
    /// Reverse the numeric value of the specified option value.
    /// </summary>
    /// <param name="attributeType">The type of the option value.</param>
    /// <param name="optionValue">The value of the option value.</param>
    /// <param name="validOptionValues">The list of valid values.</param>
    /// <returns>Returns the string value of the option value</returns>
    public static String reverseOptionValue(String attributeType, String optionValue, String validOptionValues) throws OperationException
    {
        // Works in the opposite direction to validateOptionValue for picklist, status and state.
        // It finds a line whose second column equals the value, ignoring case, and returns that
        // line's label. For the list "Active\t0\nInactive\t1", the value "1" gives "Inactive".
        String result = optionValue;

        // The value is returned as given when there is no list, when the attribute type is not one
        // of the three, or when no line matches. Unlike validateOptionValue, this method does not
        // throw for an unknown value.
        if (StringUtils.isNullOrEmpty(validOptionValues))
        {
            return result;
        }

        String[] optionValues = validOptionValues.split("\n");
        if (optionValues != null && optionValues.length > 0)
        {
            attributeType = attributeType.toLowerCase();
            if (attributeType.equals("picklist") || attributeType.equals("status") || attributeType.equals("state"))
            {
                for (int i = 0; i < optionValues.length; i++)
                {
                    if (!StringUtils.isNullOrEmpty(optionValues[i]))
                    {
                        String[] optionValueInfos = optionValues[i].split("\t");
                        // Both two- and three-column lines are searched and any third column is
                        // ignored. When several options share a value, the first matching line
                        // wins.
                        if (optionValueInfos.length == 2 || optionValueInfos.length == 3)
                        {
                            if (optionValue.toLowerCase().equals(optionValueInfos[1].toLowerCase()))
                            {
                                return optionValueInfos[0];
                            }
                        }
                    }
                }
            }
        }

        return result;
    }
	
	/// <summary>
    /// Get Entity Info.
    /// </summary>
    /// <param name="entityName">The entity name.</param>
    private static synchronized PropertyBag getEntityInfo(String entityName) throws OperationException
    {
        // The table is built on the first call and kept for the life of the class. The method is
        // static and synchronized, so concurrent first calls cannot build it twice or read it
        // half-filled.
        if(entityInfoCache == null)
        {
			// Keys are lower-case entity names. Each bag holds the table's display-cased name
			// under tableNameAttribute and its key column or columns under primaryKeysAttribute,
			// which getPrimaryKeys reads.
			entityInfoCache = new Hashtable<String, PropertyBag>();
			
			PropertyBag account = PropertyBagFactory.create();
			account.set(tableNameAttribute, "Account");
			account.set(primaryKeysAttribute, "AccountId");
			entityInfoCache.put("account", account);
			
			PropertyBag accountleads = PropertyBagFactory.create();
			accountleads.set(tableNameAttribute, "AccountLeads");
			accountleads.set(primaryKeysAttribute, "AccountLeadId");
			entityInfoCache.put("accountleads", accountleads);
			
			PropertyBag activitymimeattachment = PropertyBagFactory.create();
			activitymimeattachment.set(tableNameAttribute, "ActivityMimeAttachment");
			activitymimeattachment.set(primaryKeysAttribute, "ActivityMimeAttachmentId");
			entityInfoCache.put("activitymimeattachment", activitymimeattachment);
			
			PropertyBag activityparty = PropertyBagFactory.create();
			activityparty.set(tableNameAttribute, "ActivityParty");
			activityparty.set(primaryKeysAttribute, "ActivityPartyId");
			entityInfoCache.put("activityparty", activityparty);
			
			PropertyBag activitypointer = PropertyBagFactory.create();
			activitypointer.set(tableNameAttribute, "ActivityPointer");
			// Activity-type entities here, such as activitypointer, appointment, email, fax,
			// letter, phonecall and task, use ActivityId as their key instead of a name built from
			// the entity. getPrimaryKeys returns ActivityId for all of them.
			activitypointer.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("activitypointer", activitypointer);
			
			PropertyBag annotation = PropertyBagFactory.create();
			annotation.set(tableNameAttribute, "Annotation");
			annotation.set(primaryKeysAttribute, "AnnotationId");
			entityInfoCache.put("annotation", annotation);
			
			PropertyBag annualfiscalcalendar = PropertyBagFactory.create();
			annualfiscalcalendar.set(tableNameAttribute, "AnnualFiscalCalendar");
			// annualfiscalcalendar and the other fiscal calendar variants further down share
			// UserFiscalCalendarId, which is also the key of userfiscalcalendar.
			annualfiscalcalendar.set(primaryKeysAttribute, "UserFiscalCalendarId");
			entityInfoCache.put("annualfiscalcalendar", annualfiscalcalendar);
			
			PropertyBag applicationfile = PropertyBagFactory.create();
			applicationfile.set(tableNameAttribute, "ApplicationFile");
			// Some keys do not follow the name-plus-Id pattern. applicationfile uses FileId, and
			// recurrencerule, systemform and duplicaterecord have their own key names too, so
			// entries cannot be derived from the table name.
			applicationfile.set(primaryKeysAttribute, "FileId");
			entityInfoCache.put("applicationfile", applicationfile);
			
			PropertyBag appointment = PropertyBagFactory.create();
			appointment.set(tableNameAttribute, "Appointment");
			appointment.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("appointment", appointment);
			
			PropertyBag asyncoperation = PropertyBagFactory.create();
			asyncoperation.set(tableNameAttribute, "AsyncOperation");
			asyncoperation.set(primaryKeysAttribute, "AsyncOperationId");
			entityInfoCache.put("asyncoperation", asyncoperation);
			
			PropertyBag attachment = PropertyBagFactory.create();
			attachment.set(tableNameAttribute, "Attachment");
			attachment.set(primaryKeysAttribute, "AttachmentId");
			entityInfoCache.put("attachment", attachment);
			
			PropertyBag attributemap = PropertyBagFactory.create();
			attributemap.set(tableNameAttribute, "AttributeMap");
			attributemap.set(primaryKeysAttribute, "AttributeMapId");
			entityInfoCache.put("attributemap", attributemap);
			
			PropertyBag audit = PropertyBagFactory.create();
			audit.set(tableNameAttribute, "Audit");
			audit.set(primaryKeysAttribute, "AuditId");
			entityInfoCache.put("audit", audit);
			
			PropertyBag bulkdeletefailure = PropertyBagFactory.create();
			bulkdeletefailure.set(tableNameAttribute, "BulkDeleteFailure");
			bulkdeletefailure.set(primaryKeysAttribute, "BulkDeleteFailureId");
			entityInfoCache.put("bulkdeletefailure", bulkdeletefailure);
			
			PropertyBag bulkdeleteoperation = PropertyBagFactory.create();
			bulkdeleteoperation.set(tableNameAttribute, "BulkDeleteOperation");
			bulkdeleteoperation.set(primaryKeysAttribute, "BulkDeleteOperationId");
			entityInfoCache.put("bulkdeleteoperation", bulkdeleteoperation);
			
			PropertyBag bulkoperation = PropertyBagFactory.create();
			bulkoperation.set(tableNameAttribute, "BulkOperation");
			bulkoperation.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("bulkoperation", bulkoperation);
			
			PropertyBag bulkoperationlog = PropertyBagFactory.create();
			bulkoperationlog.set(tableNameAttribute, "BulkOperationLog");
			bulkoperationlog.set(primaryKeysAttribute, "BulkOperationLogId");
			entityInfoCache.put("bulkoperationlog", bulkoperationlog);
			
			PropertyBag businessunit = PropertyBagFactory.create();
			businessunit.set(tableNameAttribute, "BusinessUnit");
			businessunit.set(primaryKeysAttribute, "BusinessUnitId");
			entityInfoCache.put("businessunit", businessunit);
			
			PropertyBag businessunitmap = PropertyBagFactory.create();
			businessunitmap.set(tableNameAttribute, "BusinessUnitMap");
			businessunitmap.set(primaryKeysAttribute, "BusinessUnitMapId");
			entityInfoCache.put("businessunitmap", businessunitmap);
			
			PropertyBag businessunitnewsarticle = PropertyBagFactory.create();
			businessunitnewsarticle.set(tableNameAttribute, "BusinessUnitNewsArticle");
			businessunitnewsarticle.set(primaryKeysAttribute, "BusinessUnitNewsArticleId");
			entityInfoCache.put("businessunitnewsarticle", businessunitnewsarticle);
			
			PropertyBag calendar = PropertyBagFactory.create();
			calendar.set(tableNameAttribute, "Calendar");
			calendar.set(primaryKeysAttribute, "CalendarId");
			entityInfoCache.put("calendar", calendar);
			
			PropertyBag campaign = PropertyBagFactory.create();
			campaign.set(tableNameAttribute, "Campaign");
			campaign.set(primaryKeysAttribute, "CampaignId");
			entityInfoCache.put("campaign", campaign);
			
			PropertyBag campaignactivity = PropertyBagFactory.create();
			campaignactivity.set(tableNameAttribute, "CampaignActivity");
			campaignactivity.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("campaignactivity", campaignactivity);
			
			PropertyBag campaignactivityitem = PropertyBagFactory.create();
			campaignactivityitem.set(tableNameAttribute, "CampaignActivityItem");
			campaignactivityitem.set(primaryKeysAttribute, "CampaignActivityItemId");
			entityInfoCache.put("campaignactivityitem", campaignactivityitem);
			
			PropertyBag campaignitem = PropertyBagFactory.create();
			campaignitem.set(tableNameAttribute, "CampaignItem");
			// campaignitem, like listmember further down, uses a plain Id column as its key.
			campaignitem.set(primaryKeysAttribute, "Id");
			entityInfoCache.put("campaignitem", campaignitem);
			
			PropertyBag campaignresponse = PropertyBagFactory.create();
			campaignresponse.set(tableNameAttribute, "CampaignResponse");
			campaignresponse.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("campaignresponse", campaignresponse);
			
			PropertyBag clientupdate = PropertyBagFactory.create();
			clientupdate.set(tableNameAttribute, "ClientUpdate");
			clientupdate.set(primaryKeysAttribute, "ClientUpdateId");
			entityInfoCache.put("clientupdate", clientupdate);
			
			PropertyBag columnmapping = PropertyBagFactory.create();
			columnmapping.set(tableNameAttribute, "ColumnMapping");
			columnmapping.set(primaryKeysAttribute, "ColumnMappingId");
			entityInfoCache.put("columnmapping", columnmapping);
			
			PropertyBag commitment = PropertyBagFactory.create();
			commitment.set(tableNameAttribute, "Commitment");
			commitment.set(primaryKeysAttribute, "CommitmentId");
			entityInfoCache.put("commitment", commitment);
			
			PropertyBag competitor = PropertyBagFactory.create();
			competitor.set(tableNameAttribute, "Competitor");
			competitor.set(primaryKeysAttribute, "CompetitorId");
			entityInfoCache.put("competitor", competitor);
			
			PropertyBag competitoraddress = PropertyBagFactory.create();
			competitoraddress.set(tableNameAttribute, "CompetitorAddress");
			competitoraddress.set(primaryKeysAttribute, "CompetitorAddressId");
			entityInfoCache.put("competitoraddress", competitoraddress);
			
			PropertyBag competitorproduct = PropertyBagFactory.create();
			competitorproduct.set(tableNameAttribute, "CompetitorProduct");
			competitorproduct.set(primaryKeysAttribute, "CompetitorProductId");
			entityInfoCache.put("competitorproduct", competitorproduct);
			
			PropertyBag competitorsalesliterature = PropertyBagFactory.create();
			competitorsalesliterature.set(tableNameAttribute, "CompetitorSalesLiterature");
			competitorsalesliterature.set(primaryKeysAttribute, "CompetitorSalesLiteratureId");
			entityInfoCache.put("competitorsalesliterature", competitorsalesliterature);
			
			PropertyBag connection = PropertyBagFactory.create();
			connection.set(tableNameAttribute, "Connection");
			connection.set(primaryKeysAttribute, "ConnectionId");
			entityInfoCache.put("connection", connection);
			
			PropertyBag connectionrole = PropertyBagFactory.create();
			connectionrole.set(tableNameAttribute, "ConnectionRole");
			connectionrole.set(primaryKeysAttribute, "ConnectionRoleId");
			entityInfoCache.put("connectionrole", connectionrole);
			
			PropertyBag connectionroleassociation = PropertyBagFactory.create();
			connectionroleassociation.set(tableNameAttribute, "ConnectionRoleAssociation");
			connectionroleassociation.set(primaryKeysAttribute, "ConnectionRoleAssociationId");
			entityInfoCache.put("connectionroleassociation", connectionroleassociation);
			
			PropertyBag connectionroleobjecttypecode = PropertyBagFactory.create();
			connectionroleobjecttypecode.set(tableNameAttribute, "ConnectionRoleObjectTypeCode");
			connectionroleobjecttypecode.set(primaryKeysAttribute, "ConnectionRoleObjectTypeCodeId");
			entityInfoCache.put("connectionroleobjecttypecode", connectionroleobjecttypecode);
			
			PropertyBag constraintbasedgroup = PropertyBagFactory.create();
			constraintbasedgroup.set(tableNameAttribute, "ConstraintBasedGroup");
			constraintbasedgroup.set(primaryKeysAttribute, "ConstraintBasedGroupId");
			entityInfoCache.put("constraintbasedgroup", constraintbasedgroup);
			
			PropertyBag contact = PropertyBagFactory.create();
			contact.set(tableNameAttribute, "Contact");
			contact.set(primaryKeysAttribute, "ContactId");
			entityInfoCache.put("contact", contact);
			
			PropertyBag contactinvoices = PropertyBagFactory.create();
			contactinvoices.set(tableNameAttribute, "ContactInvoices");
			contactinvoices.set(primaryKeysAttribute, "ContactInvoiceId");
			entityInfoCache.put("contactinvoices", contactinvoices);
			
			PropertyBag contactleads = PropertyBagFactory.create();
			contactleads.set(tableNameAttribute, "ContactLeads");
			contactleads.set(primaryKeysAttribute, "ContactLeadId");
			entityInfoCache.put("contactleads", contactleads);
			
			PropertyBag contactorders = PropertyBagFactory.create();
			contactorders.set(tableNameAttribute, "ContactOrders");
			contactorders.set(primaryKeysAttribute, "ContactOrderId");
			entityInfoCache.put("contactorders", contactorders);
			
			PropertyBag contactquotes = PropertyBagFactory.create();
			contactquotes.set(tableNameAttribute, "ContactQuotes");
			contactquotes.set(primaryKeysAttribute, "ContactQuoteId");
			entityInfoCache.put("contactquotes", contactquotes);
			
			PropertyBag contract = PropertyBagFactory.create();
			contract.set(tableNameAttribute, "Contract");
			contract.set(primaryKeysAttribute, "ContractId");
			entityInfoCache.put("contract", contract);
			
			PropertyBag contractdetail = PropertyBagFactory.create();
			contractdetail.set(tableNameAttribute, "ContractDetail");
			contractdetail.set(primaryKeysAttribute, "ContractDetailId");
			entityInfoCache.put("contractdetail", contractdetail);
			
			PropertyBag contracttemplate = PropertyBagFactory.create();
			contracttemplate.set(tableNameAttribute, "ContractTemplate");
			contracttemplate.set(primaryKeysAttribute, "ContractTemplateId");
			entityInfoCache.put("contracttemplate", contracttemplate);
			
			PropertyBag customeraddress = PropertyBagFactory.create();
			customeraddress.set(tableNameAttribute, "CustomerAddress");
			customeraddress.set(primaryKeysAttribute, "CustomerAddressId");
			entityInfoCache.put("customeraddress", customeraddress);
			
			PropertyBag customeropportunityrole = PropertyBagFactory.create();
			customeropportunityrole.set(tableNameAttribute, "CustomerOpportunityRole");
			customeropportunityrole.set(primaryKeysAttribute, "CustomerOpportunityRoleId");
			entityInfoCache.put("customeropportunityrole", customeropportunityrole);
			
			PropertyBag customerrelationship = PropertyBagFactory.create();
			customerrelationship.set(tableNameAttribute, "CustomerRelationship");
			customerrelationship.set(primaryKeysAttribute, "CustomerRelationshipId");
			entityInfoCache.put("customerrelationship", customerrelationship);
			
			PropertyBag dependency = PropertyBagFactory.create();
			dependency.set(tableNameAttribute, "Dependency");
			dependency.set(primaryKeysAttribute, "DependencyId");
			entityInfoCache.put("dependency", dependency);
			
			PropertyBag dependencynode = PropertyBagFactory.create();
			dependencynode.set(tableNameAttribute, "DependencyNode");
			dependencynode.set(primaryKeysAttribute, "DependencyNodeId");
			entityInfoCache.put("dependencynode", dependencynode);
			
			PropertyBag discount = PropertyBagFactory.create();
			discount.set(tableNameAttribute, "Discount");
			discount.set(primaryKeysAttribute, "DiscountId");
			entityInfoCache.put("discount", discount);
			
			PropertyBag discounttype = PropertyBagFactory.create();
			discounttype.set(tableNameAttribute, "DiscountType");
			discounttype.set(primaryKeysAttribute, "DiscountTypeId");
			entityInfoCache.put("discounttype", discounttype);
			
			PropertyBag displaystring = PropertyBagFactory.create();
			displaystring.set(tableNameAttribute, "DisplayString");
			displaystring.set(primaryKeysAttribute, "DisplayStringId");
			entityInfoCache.put("displaystring", displaystring);
			
			PropertyBag displaystringmap = PropertyBagFactory.create();
			displaystringmap.set(tableNameAttribute, "DisplayStringMap");
			displaystringmap.set(primaryKeysAttribute, "DisplayStringMapId");
			entityInfoCache.put("displaystringmap", displaystringmap);
			
			PropertyBag documentindex = PropertyBagFactory.create();
			documentindex.set(tableNameAttribute, "DocumentIndex");
			documentindex.set(primaryKeysAttribute, "DocumentIndexId");
			entityInfoCache.put("documentindex", documentindex);
			
			PropertyBag duplicaterecord = PropertyBagFactory.create();
			duplicaterecord.set(tableNameAttribute, "DuplicateRecord");
			duplicaterecord.set(primaryKeysAttribute, "DuplicateId");
			entityInfoCache.put("duplicaterecord", duplicaterecord);
			
			PropertyBag duplicaterule = PropertyBagFactory.create();
			duplicaterule.set(tableNameAttribute, "DuplicateRule");
			duplicaterule.set(primaryKeysAttribute, "DuplicateRuleId");
			entityInfoCache.put("duplicaterule", duplicaterule);
			
			PropertyBag duplicaterulecondition = PropertyBagFactory.create();
			duplicaterulecondition.set(tableNameAttribute, "DuplicateRuleCondition");
			duplicaterulecondition.set(primaryKeysAttribute, "DuplicateRuleConditionId");
			entityInfoCache.put("duplicaterulecondition", duplicaterulecondition);
			
			PropertyBag email = PropertyBagFactory.create();
			email.set(tableNameAttribute, "Email");
			email.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("email", email);
			
			PropertyBag emailhash = PropertyBagFactory.create();
			emailhash.set(tableNameAttribute, "EmailHash");
			emailhash.set(primaryKeysAttribute, "EmailHashId");
			entityInfoCache.put("emailhash", emailhash);
			
			PropertyBag emailsearch = PropertyBagFactory.create();
			emailsearch.set(tableNameAttribute, "EmailSearch");
			emailsearch.set(primaryKeysAttribute, "EmailSearchId");
			entityInfoCache.put("emailsearch", emailsearch);
			
			PropertyBag emailserverprofile = PropertyBagFactory.create();
			emailserverprofile.set(tableNameAttribute, "EmailServerProfile");
			emailserverprofile.set(primaryKeysAttribute, "EmailServerProfileId");
			entityInfoCache.put("emailserverprofile", emailserverprofile);
			
			PropertyBag entitymap = PropertyBagFactory.create();
			entitymap.set(tableNameAttribute, "EntityMap");
			entitymap.set(primaryKeysAttribute, "EntityMapId");
			entityInfoCache.put("entitymap", entitymap);
			
			PropertyBag equipment = PropertyBagFactory.create();
			equipment.set(tableNameAttribute, "Equipment");
			equipment.set(primaryKeysAttribute, "EquipmentId");
			entityInfoCache.put("equipment", equipment);
			
			PropertyBag exchangesyncidmapping = PropertyBagFactory.create();
			exchangesyncidmapping.set(tableNameAttribute, "ExchangeSyncIdMapping");
			exchangesyncidmapping.set(primaryKeysAttribute, "ExchangeSyncIdmappingId");
			entityInfoCache.put("exchangesyncidmapping", exchangesyncidmapping);
			
			PropertyBag fax = PropertyBagFactory.create();
			fax.set(tableNameAttribute, "Fax");
			fax.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("fax", fax);
			
			PropertyBag fieldpermission = PropertyBagFactory.create();
			fieldpermission.set(tableNameAttribute, "FieldPermission");
			fieldpermission.set(primaryKeysAttribute, "FieldPermissionId");
			entityInfoCache.put("fieldpermission", fieldpermission);
			
			PropertyBag fieldsecurityprofile = PropertyBagFactory.create();
			fieldsecurityprofile.set(tableNameAttribute, "FieldSecurityProfile");
			fieldsecurityprofile.set(primaryKeysAttribute, "FieldSecurityProfileId");
			entityInfoCache.put("fieldsecurityprofile", fieldsecurityprofile);
			
			PropertyBag filtertemplate = PropertyBagFactory.create();
			filtertemplate.set(tableNameAttribute, "FilterTemplate");
			filtertemplate.set(primaryKeysAttribute, "FilterTemplateId");
			entityInfoCache.put("filtertemplate", filtertemplate);
			
			PropertyBag fixedmonthlyfiscalcalendar = PropertyBagFactory.create();
			fixedmonthlyfiscalcalendar.set(tableNameAttribute, "FixedMonthlyFiscalCalendar");
			fixedmonthlyfiscalcalendar.set(primaryKeysAttribute, "UserFiscalCalendarId");
			entityInfoCache.put("fixedmonthlyfiscalcalendar", fixedmonthlyfiscalcalendar);
			
			PropertyBag goal = PropertyBagFactory.create();
			goal.set(tableNameAttribute, "Goal");
			goal.set(primaryKeysAttribute, "GoalId");
			entityInfoCache.put("goal", goal);
			
			PropertyBag goalrollupquery = PropertyBagFactory.create();
			goalrollupquery.set(tableNameAttribute, "GoalRollupQuery");
			goalrollupquery.set(primaryKeysAttribute, "GoalRollupQueryId");
			entityInfoCache.put("goalrollupquery", goalrollupquery);
			
			// The local variable is named importInfo because import is a reserved word in Java.
			// The map key is still "import".
			PropertyBag importInfo = PropertyBagFactory.create();
			importInfo.set(tableNameAttribute, "Import");
			importInfo.set(primaryKeysAttribute, "ImportId");
			entityInfoCache.put("import", importInfo);
			
			PropertyBag importdata = PropertyBagFactory.create();
			importdata.set(tableNameAttribute, "ImportData");
			importdata.set(primaryKeysAttribute, "ImportDataId");
			entityInfoCache.put("importdata", importdata);
			
			PropertyBag importentitymapping = PropertyBagFactory.create();
			importentitymapping.set(tableNameAttribute, "ImportEntityMapping");
			importentitymapping.set(primaryKeysAttribute, "ImportEntityMappingId");
			entityInfoCache.put("importentitymapping", importentitymapping);
			
			PropertyBag importfile = PropertyBagFactory.create();
			importfile.set(tableNameAttribute, "ImportFile");
			importfile.set(primaryKeysAttribute, "ImportFileId");
			entityInfoCache.put("importfile", importfile);
			
			PropertyBag importjob = PropertyBagFactory.create();
			importjob.set(tableNameAttribute, "ImportJob");
			importjob.set(primaryKeysAttribute, "ImportJobId");
			entityInfoCache.put("importjob", importjob);
			
			PropertyBag importlog = PropertyBagFactory.create();
			importlog.set(tableNameAttribute, "ImportLog");
			importlog.set(primaryKeysAttribute, "ImportLogId");
			entityInfoCache.put("importlog", importlog);
			
			PropertyBag importmap = PropertyBagFactory.create();
			importmap.set(tableNameAttribute, "ImportMap");
			importmap.set(primaryKeysAttribute, "ImportMapId");
			entityInfoCache.put("importmap", importmap);
			
			PropertyBag incident = PropertyBagFactory.create();
			incident.set(tableNameAttribute, "Incident");
			incident.set(primaryKeysAttribute, "IncidentId");
			entityInfoCache.put("incident", incident);
			
			PropertyBag incidentresolution = PropertyBagFactory.create();
			incidentresolution.set(tableNameAttribute, "IncidentResolution");
			incidentresolution.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("incidentresolution", incidentresolution);
			
			PropertyBag internaladdress = PropertyBagFactory.create();
			internaladdress.set(tableNameAttribute, "InternalAddress");
			internaladdress.set(primaryKeysAttribute, "InternalAddressId");
			entityInfoCache.put("internaladdress", internaladdress);
			
			PropertyBag interprocesslock = PropertyBagFactory.create();
			interprocesslock.set(tableNameAttribute, "InterProcessLock");
			interprocesslock.set(primaryKeysAttribute, "InterProcessLockId");
			entityInfoCache.put("interprocesslock", interprocesslock);
			
			PropertyBag invaliddependency = PropertyBagFactory.create();
			invaliddependency.set(tableNameAttribute, "InvalidDependency");
			invaliddependency.set(primaryKeysAttribute, "InvalidDependencyId");
			entityInfoCache.put("invaliddependency", invaliddependency);
			
			PropertyBag invoice = PropertyBagFactory.create();
			invoice.set(tableNameAttribute, "Invoice");
			invoice.set(primaryKeysAttribute, "InvoiceId");
			entityInfoCache.put("invoice", invoice);
			
			PropertyBag invoicedetail = PropertyBagFactory.create();
			invoicedetail.set(tableNameAttribute, "InvoiceDetail");
			invoicedetail.set(primaryKeysAttribute, "InvoiceDetailId");
			entityInfoCache.put("invoicedetail", invoicedetail);
			
			PropertyBag isvconfig = PropertyBagFactory.create();
			isvconfig.set(tableNameAttribute, "IsvConfig");
			isvconfig.set(primaryKeysAttribute, "IsvConfigId");
			entityInfoCache.put("isvconfig", isvconfig);
			
			PropertyBag kbarticle = PropertyBagFactory.create();
			kbarticle.set(tableNameAttribute, "KbArticle");
			kbarticle.set(primaryKeysAttribute, "KbArticleId");
			entityInfoCache.put("kbarticle", kbarticle);
			
			PropertyBag kbarticlecomment = PropertyBagFactory.create();
			kbarticlecomment.set(tableNameAttribute, "KbArticleComment");
			kbarticlecomment.set(primaryKeysAttribute, "KbArticleCommentId");
			entityInfoCache.put("kbarticlecomment", kbarticlecomment);
			
			PropertyBag kbarticletemplate = PropertyBagFactory.create();
			kbarticletemplate.set(tableNameAttribute, "KbArticleTemplate");
			kbarticletemplate.set(primaryKeysAttribute, "KbArticleTemplateId");
			entityInfoCache.put("kbarticletemplate", kbarticletemplate);
			
			PropertyBag lead = PropertyBagFactory.create();
			lead.set(tableNameAttribute, "Lead");
			lead.set(primaryKeysAttribute, "LeadId");
			entityInfoCache.put("lead", lead);
			
			PropertyBag leadaddress = PropertyBagFactory.create();
			leadaddress.set(tableNameAttribute, "LeadAddress");
			leadaddress.set(primaryKeysAttribute, "LeadAddressId");
			entityInfoCache.put("leadaddress", leadaddress);
			
			PropertyBag leadcompetitors = PropertyBagFactory.create();
			leadcompetitors.set(tableNameAttribute, "LeadCompetitors");
			leadcompetitors.set(primaryKeysAttribute, "LeadCompetitorId");
			entityInfoCache.put("leadcompetitors", leadcompetitors);
			
			PropertyBag leadproduct = PropertyBagFactory.create();
			leadproduct.set(tableNameAttribute, "LeadProduct");
			leadproduct.set(primaryKeysAttribute, "LeadProductId");
			entityInfoCache.put("leadproduct", leadproduct);
			
			PropertyBag letter = PropertyBagFactory.create();
			letter.set(tableNameAttribute, "Letter");
			letter.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("letter", letter);
			
			PropertyBag license = PropertyBagFactory.create();
			license.set(tableNameAttribute, "License");
			license.set(primaryKeysAttribute, "LicenseId");
			entityInfoCache.put("license", license);
			
			PropertyBag list = PropertyBagFactory.create();
			list.set(tableNameAttribute, "List");
			list.set(primaryKeysAttribute, "ListId");
			entityInfoCache.put("list", list);
			
			PropertyBag listmember = PropertyBagFactory.create();
			listmember.set(tableNameAttribute, "ListMember");
			listmember.set(primaryKeysAttribute, "Id");
			entityInfoCache.put("listmember", listmember);
			
			PropertyBag mailbox = PropertyBagFactory.create();
			mailbox.set(tableNameAttribute, "Mailbox");
			mailbox.set(primaryKeysAttribute, "MailboxId");
			entityInfoCache.put("mailbox", mailbox);
			
			PropertyBag mailmergetemplate = PropertyBagFactory.create();
			mailmergetemplate.set(tableNameAttribute, "MailMergeTemplate");
			mailmergetemplate.set(primaryKeysAttribute, "MailMergeTemplateId");
			entityInfoCache.put("mailmergetemplate", mailmergetemplate);
			
			PropertyBag metric = PropertyBagFactory.create();
			metric.set(tableNameAttribute, "Metric");
			metric.set(primaryKeysAttribute, "MetricId");
			entityInfoCache.put("metric", metric);
			
			PropertyBag monthlyfiscalcalendar = PropertyBagFactory.create();
			monthlyfiscalcalendar.set(tableNameAttribute, "MonthlyFiscalCalendar");
			monthlyfiscalcalendar.set(primaryKeysAttribute, "UserFiscalCalendarId");
			entityInfoCache.put("monthlyfiscalcalendar", monthlyfiscalcalendar);
			
			PropertyBag msdyn_postalbum = PropertyBagFactory.create();
			// The msdyn_ entries keep their lower-case prefix in both the key and the table name.
			// The two wallsavedquery entries also keep all-lower-case table names.
			msdyn_postalbum.set(tableNameAttribute, "msdyn_PostAlbum");
			msdyn_postalbum.set(primaryKeysAttribute, "msdyn_PostAlbumId");
			entityInfoCache.put("msdyn_postalbum", msdyn_postalbum);
			
			PropertyBag msdyn_postconfig = PropertyBagFactory.create();
			msdyn_postconfig.set(tableNameAttribute, "msdyn_PostConfig");
			msdyn_postconfig.set(primaryKeysAttribute, "msdyn_PostConfigId");
			entityInfoCache.put("msdyn_postconfig", msdyn_postconfig);
			
			PropertyBag msdyn_postruleconfig = PropertyBagFactory.create();
			msdyn_postruleconfig.set(tableNameAttribute, "msdyn_PostRuleConfig");
			msdyn_postruleconfig.set(primaryKeysAttribute, "msdyn_PostRuleConfigId");
			entityInfoCache.put("msdyn_postruleconfig", msdyn_postruleconfig);
			
			PropertyBag msdyn_wallsavedquery = PropertyBagFactory.create();
			msdyn_wallsavedquery.set(tableNameAttribute, "msdyn_wallsavedquery");
			msdyn_wallsavedquery.set(primaryKeysAttribute, "msdyn_wallsavedqueryId");
			entityInfoCache.put("msdyn_wallsavedquery", msdyn_wallsavedquery);
			
			PropertyBag msdyn_wallsavedqueryusersettings = PropertyBagFactory.create();
			msdyn_wallsavedqueryusersettings.set(tableNameAttribute, "msdyn_wallsavedqueryusersettings");
			msdyn_wallsavedqueryusersettings.set(primaryKeysAttribute, "msdyn_wallsavedqueryusersettingsId");
			entityInfoCache.put("msdyn_wallsavedqueryusersettings", msdyn_wallsavedqueryusersettings);
			
			PropertyBag notification = PropertyBagFactory.create();
			notification.set(tableNameAttribute, "Notification");
			notification.set(primaryKeysAttribute, "NotificationId");
			entityInfoCache.put("notification", notification);
			
			PropertyBag opportunity = PropertyBagFactory.create();
			opportunity.set(tableNameAttribute, "Opportunity");
			opportunity.set(primaryKeysAttribute, "OpportunityId");
			entityInfoCache.put("opportunity", opportunity);
			
			PropertyBag opportunityclose = PropertyBagFactory.create();
			opportunityclose.set(tableNameAttribute, "OpportunityClose");
			opportunityclose.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("opportunityclose", opportunityclose);
			
			PropertyBag opportunitycompetitors = PropertyBagFactory.create();
			opportunitycompetitors.set(tableNameAttribute, "OpportunityCompetitors");
			opportunitycompetitors.set(primaryKeysAttribute, "OpportunityCompetitorId");
			entityInfoCache.put("opportunitycompetitors", opportunitycompetitors);
			
			PropertyBag opportunityproduct = PropertyBagFactory.create();
			opportunityproduct.set(tableNameAttribute, "OpportunityProduct");
			opportunityproduct.set(primaryKeysAttribute, "OpportunityProductId");
			entityInfoCache.put("opportunityproduct", opportunityproduct);
			
			PropertyBag orderclose = PropertyBagFactory.create();
			orderclose.set(tableNameAttribute, "OrderClose");
			orderclose.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("orderclose", orderclose);
			
			PropertyBag organization = PropertyBagFactory.create();
			organization.set(tableNameAttribute, "Organization");
			organization.set(primaryKeysAttribute, "OrganizationId");
			entityInfoCache.put("organization", organization);
			
			PropertyBag organizationstatistic = PropertyBagFactory.create();
			organizationstatistic.set(tableNameAttribute, "OrganizationStatistic");
			organizationstatistic.set(primaryKeysAttribute, "OrganizationStatisticId");
			entityInfoCache.put("organizationstatistic", organizationstatistic);
			
			PropertyBag owner = PropertyBagFactory.create();
			owner.set(tableNameAttribute, "Owner");
			owner.set(primaryKeysAttribute, "OwnerId");
			entityInfoCache.put("owner", owner);
			
			PropertyBag ownermapping = PropertyBagFactory.create();
			ownermapping.set(tableNameAttribute, "OwnerMapping");
			ownermapping.set(primaryKeysAttribute, "OwnerMappingId");
			entityInfoCache.put("ownermapping", ownermapping);
			
			PropertyBag phonecall = PropertyBagFactory.create();
			phonecall.set(tableNameAttribute, "PhoneCall");
			phonecall.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("phonecall", phonecall);
			
			PropertyBag picklistmapping = PropertyBagFactory.create();
			picklistmapping.set(tableNameAttribute, "PickListMapping");
			picklistmapping.set(primaryKeysAttribute, "PickListMappingId");
			entityInfoCache.put("picklistmapping", picklistmapping);
			
			PropertyBag pluginassembly = PropertyBagFactory.create();
			pluginassembly.set(tableNameAttribute, "PluginAssembly");
			pluginassembly.set(primaryKeysAttribute, "PluginAssemblyId");
			entityInfoCache.put("pluginassembly", pluginassembly);
			
			PropertyBag plugintype = PropertyBagFactory.create();
			plugintype.set(tableNameAttribute, "PluginType");
			plugintype.set(primaryKeysAttribute, "PluginTypeId");
			entityInfoCache.put("plugintype", plugintype);
			
			PropertyBag plugintypestatistic = PropertyBagFactory.create();
			plugintypestatistic.set(tableNameAttribute, "PluginTypeStatistic");
			plugintypestatistic.set(primaryKeysAttribute, "PluginTypeStatisticId");
			entityInfoCache.put("plugintypestatistic", plugintypestatistic);
			
			PropertyBag post = PropertyBagFactory.create();
			post.set(tableNameAttribute, "Post");
			post.set(primaryKeysAttribute, "PostId");
			entityInfoCache.put("post", post);
			
			PropertyBag postcomment = PropertyBagFactory.create();
			postcomment.set(tableNameAttribute, "PostComment");
			postcomment.set(primaryKeysAttribute, "PostCommentId");
			entityInfoCache.put("postcomment", postcomment);
			
			PropertyBag postfollow = PropertyBagFactory.create();
			postfollow.set(tableNameAttribute, "PostFollow");
			postfollow.set(primaryKeysAttribute, "PostFollowId");
			entityInfoCache.put("postfollow", postfollow);
			
			PropertyBag postlike = PropertyBagFactory.create();
			postlike.set(tableNameAttribute, "PostLike");
			postlike.set(primaryKeysAttribute, "PostLikeId");
			entityInfoCache.put("postlike", postlike);
			
			PropertyBag pricelevel = PropertyBagFactory.create();
			pricelevel.set(tableNameAttribute, "PriceLevel");
			pricelevel.set(primaryKeysAttribute, "PriceLevelId");
			entityInfoCache.put("pricelevel", pricelevel);
			
			PropertyBag principalobjectaccess = PropertyBagFactory.create();
			principalobjectaccess.set(tableNameAttribute, "PrincipalObjectAccess");
			principalobjectaccess.set(primaryKeysAttribute, "PrincipalObjectAccessId");
			entityInfoCache.put("principalobjectaccess", principalobjectaccess);
			
			PropertyBag principalobjectattributeaccess = PropertyBagFactory.create();
			principalobjectattributeaccess.set(tableNameAttribute, "PrincipalObjectAttributeAccess");
			principalobjectattributeaccess.set(primaryKeysAttribute, "PrincipalObjectAttributeAccessId");
			entityInfoCache.put("principalobjectattributeaccess", principalobjectattributeaccess);
			
			PropertyBag privilege = PropertyBagFactory.create();
			privilege.set(tableNameAttribute, "Privilege");
			privilege.set(primaryKeysAttribute, "PrivilegeId");
			entityInfoCache.put("privilege", privilege);
			
			PropertyBag privilegeobjecttypecodes = PropertyBagFactory.create();
			privilegeobjecttypecodes.set(tableNameAttribute, "PrivilegeObjectTypeCodes");
			privilegeobjecttypecodes.set(primaryKeysAttribute, "PrivilegeObjectTypeCodeId");
			entityInfoCache.put("privilegeobjecttypecodes", privilegeobjecttypecodes);
			
			PropertyBag processsession = PropertyBagFactory.create();
			processsession.set(tableNameAttribute, "ProcessSession");
			processsession.set(primaryKeysAttribute, "ProcessSessionId");
			entityInfoCache.put("processsession", processsession);
			
			PropertyBag processstage = PropertyBagFactory.create();
			processstage.set(tableNameAttribute, "ProcessStage");
			processstage.set(primaryKeysAttribute, "ProcessStageId");
			entityInfoCache.put("processstage", processstage);
			
			PropertyBag processtrigger = PropertyBagFactory.create();
			processtrigger.set(tableNameAttribute, "ProcessTrigger");
			processtrigger.set(primaryKeysAttribute, "ProcessTriggerId");
			entityInfoCache.put("processtrigger", processtrigger);
			
			PropertyBag product = PropertyBagFactory.create();
			product.set(tableNameAttribute, "Product");
			product.set(primaryKeysAttribute, "ProductId");
			entityInfoCache.put("product", product);
			
			PropertyBag productassociation = PropertyBagFactory.create();
			productassociation.set(tableNameAttribute, "ProductAssociation");
			productassociation.set(primaryKeysAttribute, "ProductAssociationId");
			entityInfoCache.put("productassociation", productassociation);
			
			PropertyBag productpricelevel = PropertyBagFactory.create();
			productpricelevel.set(tableNameAttribute, "ProductPriceLevel");
			productpricelevel.set(primaryKeysAttribute, "ProductPriceLevelId");
			entityInfoCache.put("productpricelevel", productpricelevel);
			
			PropertyBag productsalesliterature = PropertyBagFactory.create();
			productsalesliterature.set(tableNameAttribute, "ProductSalesLiterature");
			productsalesliterature.set(primaryKeysAttribute, "ProductSalesLiteratureId");
			entityInfoCache.put("productsalesliterature", productsalesliterature);
			
			PropertyBag productsubstitute = PropertyBagFactory.create();
			productsubstitute.set(tableNameAttribute, "ProductSubstitute");
			productsubstitute.set(primaryKeysAttribute, "ProductSubstituteId");
			entityInfoCache.put("productsubstitute", productsubstitute);
			
			PropertyBag publisher = PropertyBagFactory.create();
			publisher.set(tableNameAttribute, "Publisher");
			publisher.set(primaryKeysAttribute, "PublisherId");
			entityInfoCache.put("publisher", publisher);
			
			PropertyBag publisheraddress = PropertyBagFactory.create();
			publisheraddress.set(tableNameAttribute, "PublisherAddress");
			publisheraddress.set(primaryKeysAttribute, "PublisherAddressId");
			entityInfoCache.put("publisheraddress", publisheraddress);
			
			PropertyBag quarterlyfiscalcalendar = PropertyBagFactory.create();
			quarterlyfiscalcalendar.set(tableNameAttribute, "QuarterlyFiscalCalendar");
			quarterlyfiscalcalendar.set(primaryKeysAttribute, "UserFiscalCalendarId");
			entityInfoCache.put("quarterlyfiscalcalendar", quarterlyfiscalcalendar);
			
			PropertyBag queue = PropertyBagFactory.create();
			queue.set(tableNameAttribute, "Queue");
			queue.set(primaryKeysAttribute, "QueueId");
			entityInfoCache.put("queue", queue);
			
			PropertyBag queueitem = PropertyBagFactory.create();
			queueitem.set(tableNameAttribute, "QueueItem");
			queueitem.set(primaryKeysAttribute, "QueueItemId");
			entityInfoCache.put("queueitem", queueitem);
			
			PropertyBag quote = PropertyBagFactory.create();
			quote.set(tableNameAttribute, "Quote");
			quote.set(primaryKeysAttribute, "QuoteId");
			entityInfoCache.put("quote", quote);
			
			PropertyBag quoteclose = PropertyBagFactory.create();
			quoteclose.set(tableNameAttribute, "QuoteClose");
			quoteclose.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("quoteclose", quoteclose);
			
			PropertyBag quotedetail = PropertyBagFactory.create();
			quotedetail.set(tableNameAttribute, "QuoteDetail");
			quotedetail.set(primaryKeysAttribute, "QuoteDetailId");
			entityInfoCache.put("quotedetail", quotedetail);
			
			PropertyBag recurrencerule = PropertyBagFactory.create();
			recurrencerule.set(tableNameAttribute, "RecurrenceRule");
			recurrencerule.set(primaryKeysAttribute, "RuleId");
			entityInfoCache.put("recurrencerule", recurrencerule);
			
			PropertyBag recurringappointmentmaster = PropertyBagFactory.create();
			recurringappointmentmaster.set(tableNameAttribute, "RecurringAppointmentMaster");
			recurringappointmentmaster.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("recurringappointmentmaster", recurringappointmentmaster);
			
			PropertyBag relationshiprole = PropertyBagFactory.create();
			relationshiprole.set(tableNameAttribute, "RelationshipRole");
			relationshiprole.set(primaryKeysAttribute, "RelationshipRoleId");
			entityInfoCache.put("relationshiprole", relationshiprole);
			
			PropertyBag relationshiprolemap = PropertyBagFactory.create();
			relationshiprolemap.set(tableNameAttribute, "RelationshipRoleMap");
			relationshiprolemap.set(primaryKeysAttribute, "RelationshipRoleMapId");
			entityInfoCache.put("relationshiprolemap", relationshiprolemap);
			
			PropertyBag replicationbacklog = PropertyBagFactory.create();
			replicationbacklog.set(tableNameAttribute, "ReplicationBacklog");
			replicationbacklog.set(primaryKeysAttribute, "ReplicationBacklogId");
			entityInfoCache.put("replicationbacklog", replicationbacklog);
			
			PropertyBag report = PropertyBagFactory.create();
			report.set(tableNameAttribute, "Report");
			report.set(primaryKeysAttribute, "ReportId");
			entityInfoCache.put("report", report);
			
			PropertyBag reportcategory = PropertyBagFactory.create();
			reportcategory.set(tableNameAttribute, "ReportCategory");
			reportcategory.set(primaryKeysAttribute, "ReportCategoryId");
			entityInfoCache.put("reportcategory", reportcategory);
			
			PropertyBag reportentity = PropertyBagFactory.create();
			reportentity.set(tableNameAttribute, "ReportEntity");
			reportentity.set(primaryKeysAttribute, "ReportEntityId");
			entityInfoCache.put("reportentity", reportentity);
			
			PropertyBag reportlink = PropertyBagFactory.create();
			reportlink.set(tableNameAttribute, "ReportLink");
			reportlink.set(primaryKeysAttribute, "ReportLinkId");
			entityInfoCache.put("reportlink", reportlink);
			
			PropertyBag reportvisibility = PropertyBagFactory.create();
			reportvisibility.set(tableNameAttribute, "ReportVisibility");
			reportvisibility.set(primaryKeysAttribute, "ReportVisibilityId");
			entityInfoCache.put("reportvisibility", reportvisibility);
			
			PropertyBag resource = PropertyBagFactory.create();
			resource.set(tableNameAttribute, "Resource");
			resource.set(primaryKeysAttribute, "ResourceId");
			entityInfoCache.put("resource", resource);
			
			PropertyBag resourcegroup = PropertyBagFactory.create();
			resourcegroup.set(tableNameAttribute, "ResourceGroup");
			resourcegroup.set(primaryKeysAttribute, "ResourceGroupId");
			entityInfoCache.put("resourcegroup", resourcegroup);
			
			PropertyBag resourcegroupexpansion = PropertyBagFactory.create();
			resourcegroupexpansion.set(tableNameAttribute, "ResourceGroupExpansion");
			resourcegroupexpansion.set(primaryKeysAttribute, "ResourceGroupExpansionId");
			entityInfoCache.put("resourcegroupexpansion", resourcegroupexpansion);
			
			PropertyBag resourcespec = PropertyBagFactory.create();
			resourcespec.set(tableNameAttribute, "ResourceSpec");
			resourcespec.set(primaryKeysAttribute, "ResourceSpecId");
			entityInfoCache.put("resourcespec", resourcespec);
			
			PropertyBag ribboncommand = PropertyBagFactory.create();
			ribboncommand.set(tableNameAttribute, "RibbonCommand");
			ribboncommand.set(primaryKeysAttribute, "RibbonCommandId");
			entityInfoCache.put("ribboncommand", ribboncommand);
			
			PropertyBag ribboncontextgroup = PropertyBagFactory.create();
			ribboncontextgroup.set(tableNameAttribute, "RibbonContextGroup");
			ribboncontextgroup.set(primaryKeysAttribute, "RibbonContextGroupId");
			entityInfoCache.put("ribboncontextgroup", ribboncontextgroup);
			
			PropertyBag ribboncustomization = PropertyBagFactory.create();
			ribboncustomization.set(tableNameAttribute, "RibbonCustomization");
			ribboncustomization.set(primaryKeysAttribute, "RibbonCustomizationId");
			entityInfoCache.put("ribboncustomization", ribboncustomization);
			
			PropertyBag ribbondiff = PropertyBagFactory.create();
			ribbondiff.set(tableNameAttribute, "RibbonDiff");
			ribbondiff.set(primaryKeysAttribute, "RibbonDiffId");
			entityInfoCache.put("ribbondiff", ribbondiff);
			
			PropertyBag ribbonrule = PropertyBagFactory.create();
			ribbonrule.set(tableNameAttribute, "RibbonRule");
			ribbonrule.set(primaryKeysAttribute, "RibbonRuleId");
			entityInfoCache.put("ribbonrule", ribbonrule);
			
			PropertyBag ribbontabtocommandmap = PropertyBagFactory.create();
			ribbontabtocommandmap.set(tableNameAttribute, "RibbonTabToCommandMap");
			ribbontabtocommandmap.set(primaryKeysAttribute, "RibbonTabToCommandMapId");
			entityInfoCache.put("ribbontabtocommandmap", ribbontabtocommandmap);
			
			PropertyBag role = PropertyBagFactory.create();
			role.set(tableNameAttribute, "Role");
			role.set(primaryKeysAttribute, "RoleId");
			entityInfoCache.put("role", role);
			
			PropertyBag roleprivileges = PropertyBagFactory.create();
			roleprivileges.set(tableNameAttribute, "RolePrivileges");
			roleprivileges.set(primaryKeysAttribute, "RolePrivilegeId");
			entityInfoCache.put("roleprivileges", roleprivileges);
			
			PropertyBag roletemplate = PropertyBagFactory.create();
			roletemplate.set(tableNameAttribute, "RoleTemplate");
			roletemplate.set(primaryKeysAttribute, "RoleTemplateId");
			entityInfoCache.put("roletemplate", roletemplate);
			
			PropertyBag roletemplateprivileges = PropertyBagFactory.create();
			roletemplateprivileges.set(tableNameAttribute, "RoleTemplatePrivileges");
			roletemplateprivileges.set(primaryKeysAttribute, "RoleTemplatePrivilegeId");
			entityInfoCache.put("roletemplateprivileges", roletemplateprivileges);
			
			PropertyBag rollupfield = PropertyBagFactory.create();
			rollupfield.set(tableNameAttribute, "RollupField");
			rollupfield.set(primaryKeysAttribute, "RollupFieldId");
			entityInfoCache.put("rollupfield", rollupfield);
			
			PropertyBag salesliterature = PropertyBagFactory.create();
			salesliterature.set(tableNameAttribute, "SalesLiterature");
			salesliterature.set(primaryKeysAttribute, "SalesLiteratureId");
			entityInfoCache.put("salesliterature", salesliterature);
			
			PropertyBag salesliteratureitem = PropertyBagFactory.create();
			salesliteratureitem.set(tableNameAttribute, "SalesLiteratureItem");
			salesliteratureitem.set(primaryKeysAttribute, "SalesLiteratureItemId");
			entityInfoCache.put("salesliteratureitem", salesliteratureitem);
			
			PropertyBag salesorder = PropertyBagFactory.create();
			salesorder.set(tableNameAttribute, "SalesOrder");
			salesorder.set(primaryKeysAttribute, "SalesOrderId");
			entityInfoCache.put("salesorder", salesorder);
			
			PropertyBag salesorderdetail = PropertyBagFactory.create();
			salesorderdetail.set(tableNameAttribute, "SalesOrderDetail");
			salesorderdetail.set(primaryKeysAttribute, "SalesOrderDetailId");
			entityInfoCache.put("salesorderdetail", salesorderdetail);
			
			PropertyBag salesprocessinstance = PropertyBagFactory.create();
			salesprocessinstance.set(tableNameAttribute, "SalesProcessInstance");
			salesprocessinstance.set(primaryKeysAttribute, "SalesProcessInstanceId");
			entityInfoCache.put("salesprocessinstance", salesprocessinstance);
			
			PropertyBag savedquery = PropertyBagFactory.create();
			savedquery.set(tableNameAttribute, "SavedQuery");
			savedquery.set(primaryKeysAttribute, "SavedQueryId");
			entityInfoCache.put("savedquery", savedquery);
			
			PropertyBag savedqueryvisualization = PropertyBagFactory.create();
			savedqueryvisualization.set(tableNameAttribute, "SavedQueryVisualization");
			savedqueryvisualization.set(primaryKeysAttribute, "SavedQueryVisualizationId");
			entityInfoCache.put("savedqueryvisualization", savedqueryvisualization);
			
			PropertyBag sdkmessage = PropertyBagFactory.create();
			sdkmessage.set(tableNameAttribute, "SdkMessage");
			sdkmessage.set(primaryKeysAttribute, "SdkMessageId");
			entityInfoCache.put("sdkmessage", sdkmessage);
			
			PropertyBag sdkmessagefilter = PropertyBagFactory.create();
			sdkmessagefilter.set(tableNameAttribute, "SdkMessageFilter");
			sdkmessagefilter.set(primaryKeysAttribute, "SdkMessageFilterId");
			entityInfoCache.put("sdkmessagefilter", sdkmessagefilter);
			
			PropertyBag sdkmessagepair = PropertyBagFactory.create();
			sdkmessagepair.set(tableNameAttribute, "SdkMessagePair");
			sdkmessagepair.set(primaryKeysAttribute, "SdkMessagePairId");
			entityInfoCache.put("sdkmessagepair", sdkmessagepair);
			
			PropertyBag sdkmessageprocessingstep = PropertyBagFactory.create();
			sdkmessageprocessingstep.set(tableNameAttribute, "SdkMessageProcessingStep");
			sdkmessageprocessingstep.set(primaryKeysAttribute, "SdkMessageProcessingStepId");
			entityInfoCache.put("sdkmessageprocessingstep", sdkmessageprocessingstep);
			
			PropertyBag sdkmessageprocessingstepimage = PropertyBagFactory.create();
			sdkmessageprocessingstepimage.set(tableNameAttribute, "SdkMessageProcessingStepImage");
			sdkmessageprocessingstepimage.set(primaryKeysAttribute, "SdkMessageProcessingStepImageId");
			entityInfoCache.put("sdkmessageprocessingstepimage", sdkmessageprocessingstepimage);
			
			PropertyBag sdkmessageprocessingstepsecureconfig = PropertyBagFactory.create();
			sdkmessageprocessingstepsecureconfig.set(tableNameAttribute, "SdkMessageProcessingStepSecureConfig");
			sdkmessageprocessingstepsecureconfig.set(primaryKeysAttribute, "SdkMessageProcessingStepSecureConfigId");
			entityInfoCache.put("sdkmessageprocessingstepsecureconfig", sdkmessageprocessingstepsecureconfig);
			
			PropertyBag sdkmessagerequest = PropertyBagFactory.create();
			sdkmessagerequest.set(tableNameAttribute, "SdkMessageRequest");
			sdkmessagerequest.set(primaryKeysAttribute, "SdkMessageRequestId");
			entityInfoCache.put("sdkmessagerequest", sdkmessagerequest);
			
			PropertyBag sdkmessagerequestfield = PropertyBagFactory.create();
			sdkmessagerequestfield.set(tableNameAttribute, "SdkMessageRequestField");
			sdkmessagerequestfield.set(primaryKeysAttribute, "SdkMessageRequestFieldId");
			entityInfoCache.put("sdkmessagerequestfield", sdkmessagerequestfield);
			
			PropertyBag sdkmessageresponse = PropertyBagFactory.create();
			sdkmessageresponse.set(tableNameAttribute, "SdkMessageResponse");
			sdkmessageresponse.set(primaryKeysAttribute, "SdkMessageResponseId");
			entityInfoCache.put("sdkmessageresponse", sdkmessageresponse);
			
			PropertyBag sdkmessageresponsefield = PropertyBagFactory.create();
			sdkmessageresponsefield.set(tableNameAttribute, "SdkMessageResponseField");
			sdkmessageresponsefield.set(primaryKeysAttribute, "SdkMessageResponseFieldId");
			entityInfoCache.put("sdkmessageresponsefield", sdkmessageresponsefield);
			
			PropertyBag semiannualfiscalcalendar = PropertyBagFactory.create();
			semiannualfiscalcalendar.set(tableNameAttribute, "SemiAnnualFiscalCalendar");
			semiannualfiscalcalendar.set(primaryKeysAttribute, "UserFiscalCalendarId");
			entityInfoCache.put("semiannualfiscalcalendar", semiannualfiscalcalendar);
			
			PropertyBag service = PropertyBagFactory.create();
			service.set(tableNameAttribute, "Service");
			service.set(primaryKeysAttribute, "ServiceId");
			entityInfoCache.put("service", service);
			
			PropertyBag serviceappointment = PropertyBagFactory.create();
			serviceappointment.set(tableNameAttribute, "ServiceAppointment");
			serviceappointment.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("serviceappointment", serviceappointment);
			
			PropertyBag servicecontractcontacts = PropertyBagFactory.create();
			servicecontractcontacts.set(tableNameAttribute, "ServiceContractContacts");
			servicecontractcontacts.set(primaryKeysAttribute, "ServiceContractContactId");
			entityInfoCache.put("servicecontractcontacts", servicecontractcontacts);
			
			PropertyBag serviceendpoint = PropertyBagFactory.create();
			serviceendpoint.set(tableNameAttribute, "ServiceEndpoint");
			serviceendpoint.set(primaryKeysAttribute, "ServiceEndpointId");
			entityInfoCache.put("serviceendpoint", serviceendpoint);
			
			PropertyBag sharepointdocumentlocation = PropertyBagFactory.create();
			sharepointdocumentlocation.set(tableNameAttribute, "SharePointDocumentLocation");
			sharepointdocumentlocation.set(primaryKeysAttribute, "SharePointDocumentLocationId");
			entityInfoCache.put("sharepointdocumentlocation", sharepointdocumentlocation);
			
			PropertyBag sharepointsite = PropertyBagFactory.create();
			sharepointsite.set(tableNameAttribute, "SharePointSite");
			sharepointsite.set(primaryKeysAttribute, "SharePointSiteId");
			entityInfoCache.put("sharepointsite", sharepointsite);
			
			PropertyBag site = PropertyBagFactory.create();
			site.set(tableNameAttribute, "Site");
			site.set(primaryKeysAttribute, "SiteId");
			entityInfoCache.put("site", site);
			
			PropertyBag sitemap = PropertyBagFactory.create();
			sitemap.set(tableNameAttribute, "SiteMap");
			sitemap.set(primaryKeysAttribute, "SiteMapId");
			entityInfoCache.put("sitemap", sitemap);
			
			PropertyBag solution = PropertyBagFactory.create();
			solution.set(tableNameAttribute, "Solution");
			solution.set(primaryKeysAttribute, "SolutionId");
			entityInfoCache.put("solution", solution);
			
			PropertyBag solutioncomponent = PropertyBagFactory.create();
			solutioncomponent.set(tableNameAttribute, "SolutionComponent");
			solutioncomponent.set(primaryKeysAttribute, "SolutionComponentId");
			entityInfoCache.put("solutioncomponent", solutioncomponent);
			
			PropertyBag statusmap = PropertyBagFactory.create();
			statusmap.set(tableNameAttribute, "StatusMap");
			statusmap.set(primaryKeysAttribute, "StatusMapId");
			entityInfoCache.put("statusmap", statusmap);
			
			PropertyBag stringmap = PropertyBagFactory.create();
			stringmap.set(tableNameAttribute, "StringMap");
			stringmap.set(primaryKeysAttribute, "StringMapId");
			entityInfoCache.put("stringmap", stringmap);
			
			PropertyBag subject = PropertyBagFactory.create();
			subject.set(tableNameAttribute, "Subject");
			subject.set(primaryKeysAttribute, "SubjectId");
			entityInfoCache.put("subject", subject);
			
			PropertyBag systemform = PropertyBagFactory.create();
			systemform.set(tableNameAttribute, "SystemForm");
			systemform.set(primaryKeysAttribute, "FormId");
			entityInfoCache.put("systemform", systemform);
			
			PropertyBag systemuser = PropertyBagFactory.create();
			systemuser.set(tableNameAttribute, "SystemUser");
			systemuser.set(primaryKeysAttribute, "SystemUserId");
			entityInfoCache.put("systemuser", systemuser);
			
			PropertyBag systemuserbusinessunitentitymap = PropertyBagFactory.create();
			systemuserbusinessunitentitymap.set(tableNameAttribute, "SystemUserBusinessUnitEntityMap");
			systemuserbusinessunitentitymap.set(primaryKeysAttribute, "SystemUserBusinessUnitEntityMapId");
			entityInfoCache.put("systemuserbusinessunitentitymap", systemuserbusinessunitentitymap);
			
			PropertyBag systemuserlicenses = PropertyBagFactory.create();
			systemuserlicenses.set(tableNameAttribute, "SystemUserLicenses");
			systemuserlicenses.set(primaryKeysAttribute, "SystemUserLicenseId");
			entityInfoCache.put("systemuserlicenses", systemuserlicenses);
			
			PropertyBag systemuserprincipals = PropertyBagFactory.create();
			systemuserprincipals.set(tableNameAttribute, "SystemUserPrincipals");
			systemuserprincipals.set(primaryKeysAttribute, "SystemUserPrincipalId");
			entityInfoCache.put("systemuserprincipals", systemuserprincipals);
			
			PropertyBag systemuserprofiles = PropertyBagFactory.create();
			systemuserprofiles.set(tableNameAttribute, "SystemUserProfiles");
			systemuserprofiles.set(primaryKeysAttribute, "SystemUserProfileId");
			entityInfoCache.put("systemuserprofiles", systemuserprofiles);
			
			PropertyBag systemuserroles = PropertyBagFactory.create();
			systemuserroles.set(tableNameAttribute, "SystemUserRoles");
			systemuserroles.set(primaryKeysAttribute, "SystemUserRoleId");
			entityInfoCache.put("systemuserroles", systemuserroles);
			
			PropertyBag task = PropertyBagFactory.create();
			task.set(tableNameAttribute, "Task");
			task.set(primaryKeysAttribute, "ActivityId");
			entityInfoCache.put("task", task);
			
			PropertyBag team = PropertyBagFactory.create();
			team.set(tableNameAttribute, "Team");
			team.set(primaryKeysAttribute, "TeamId");
			entityInfoCache.put("team", team);
			
			PropertyBag teammembership = PropertyBagFactory.create();
			teammembership.set(tableNameAttribute, "TeamMembership");
			teammembership.set(primaryKeysAttribute, "TeamMembershipId");
			entityInfoCache.put("teammembership", teammembership);
			
			PropertyBag teamprofiles = PropertyBagFactory.create();
			teamprofiles.set(tableNameAttribute, "TeamProfiles");
			teamprofiles.set(primaryKeysAttribute, "TeamProfileId");
			entityInfoCache.put("teamprofiles", teamprofiles);
			
			PropertyBag teamroles = PropertyBagFactory.create();
			teamroles.set(tableNameAttribute, "TeamRoles");
			teamroles.set(primaryKeysAttribute, "TeamRoleId");
			entityInfoCache.put("teamroles", teamroles);
			
			PropertyBag template = PropertyBagFactory.create();
			template.set(tableNameAttribute, "Template");
			template.set(primaryKeysAttribute, "TemplateId");
			entityInfoCache.put("template", template);
			
			PropertyBag territory = PropertyBagFactory.create();
			territory.set(tableNameAttribute, "Territory");
			territory.set(primaryKeysAttribute, "TerritoryId");
			entityInfoCache.put("territory", territory);
			
			PropertyBag timezonedefinition = PropertyBagFactory.create();
			timezonedefinition.set(tableNameAttribute, "TimeZoneDefinition");
			timezonedefinition.set(primaryKeysAttribute, "TimeZoneDefinitionId");
			entityInfoCache.put("timezonedefinition", timezonedefinition);
			
			PropertyBag timezonelocalizedname = PropertyBagFactory.create();
			timezonelocalizedname.set(tableNameAttribute, "TimeZoneLocalizedName");
			timezonelocalizedname.set(primaryKeysAttribute, "TimeZoneLocalizedNameId");
			entityInfoCache.put("timezonelocalizedname", timezonelocalizedname);
			
			PropertyBag timezonerule = PropertyBagFactory.create();
			timezonerule.set(tableNameAttribute, "TimeZoneRule");
			timezonerule.set(primaryKeysAttribute, "TimeZoneRuleId");
			entityInfoCache.put("timezonerule", timezonerule);
			
			PropertyBag tracelog = PropertyBagFactory.create();
			tracelog.set(tableNameAttribute, "TraceLog");
			tracelog.set(primaryKeysAttribute, "TraceLogId");
			entityInfoCache.put("tracelog", tracelog);
			
			PropertyBag transactioncurrency = PropertyBagFactory.create();
			transactioncurrency.set(tableNameAttribute, "TransactionCurrency");
			transactioncurrency.set(primaryKeysAttribute, "TransactionCurrencyId");
			entityInfoCache.put("transactioncurrency", transactioncurrency);
			
			PropertyBag transformationmapping = PropertyBagFactory.create();
			transformationmapping.set(tableNameAttribute, "TransformationMapping");
			transformationmapping.set(primaryKeysAttribute, "TransformationMappingId");
			entityInfoCache.put("transformationmapping", transformationmapping);
			
			PropertyBag transformationparametermapping = PropertyBagFactory.create();
			transformationparametermapping.set(tableNameAttribute, "TransformationParameterMapping");
			transformationparametermapping.set(primaryKeysAttribute, "TransformationParameterMappingId");
			entityInfoCache.put("transformationparametermapping", transformationparametermapping);
			
			PropertyBag unresolvedaddress = PropertyBagFactory.create();
			unresolvedaddress.set(tableNameAttribute, "UnresolvedAddress");
			unresolvedaddress.set(primaryKeysAttribute, "UnresolvedAddressId");
			entityInfoCache.put("unresolvedaddress", unresolvedaddress);
			
			PropertyBag uom = PropertyBagFactory.create();
			// uom's table name keeps its mixed casing as UoM. Lookups still use the lower-case key
			// "uom".
			uom.set(tableNameAttribute, "UoM");
			uom.set(primaryKeysAttribute, "UoMId");
			entityInfoCache.put("uom", uom);
			
			PropertyBag uomschedule = PropertyBagFactory.create();
			uomschedule.set(tableNameAttribute, "UoMSchedule");
			uomschedule.set(primaryKeysAttribute, "UoMScheduleId");
			entityInfoCache.put("uomschedule", uomschedule);
			
			PropertyBag userentityinstancedata = PropertyBagFactory.create();
			userentityinstancedata.set(tableNameAttribute, "UserEntityInstanceData");
			userentityinstancedata.set(primaryKeysAttribute, "UserEntityInstanceDataId");
			entityInfoCache.put("userentityinstancedata", userentityinstancedata);
			
			PropertyBag userentityuisettings = PropertyBagFactory.create();
			userentityuisettings.set(tableNameAttribute, "UserEntityUISettings");
			userentityuisettings.set(primaryKeysAttribute, "UserEntityUISettingsId");
			entityInfoCache.put("userentityuisettings", userentityuisettings);
			
			PropertyBag userfiscalcalendar = PropertyBagFactory.create();
			userfiscalcalendar.set(tableNameAttribute, "UserFiscalCalendar");
			userfiscalcalendar.set(primaryKeysAttribute, "UserFiscalCalendarId");
			entityInfoCache.put("userfiscalcalendar", userfiscalcalendar);
			
			PropertyBag userform = PropertyBagFactory.create();
			userform.set(tableNameAttribute, "UserForm");
			userform.set(primaryKeysAttribute, "UserFormId");
			entityInfoCache.put("userform", userform);
			
			PropertyBag userquery = PropertyBagFactory.create();
			userquery.set(tableNameAttribute, "UserQuery");
			userquery.set(primaryKeysAttribute, "UserQueryId");
			entityInfoCache.put("userquery", userquery);
			
			PropertyBag userqueryvisualization = PropertyBagFactory.create();
			userqueryvisualization.set(tableNameAttribute, "UserQueryVisualization");
			userqueryvisualization.set(primaryKeysAttribute, "UserQueryVisualizationId");
			entityInfoCache.put("userqueryvisualization", userqueryvisualization);
			
			PropertyBag usersettings = PropertyBagFactory.create();
			usersettings.set(tableNameAttribute, "UserSettings");
			// usersettings is keyed on SystemUserId, the same column name as systemuser's key.
			usersettings.set(primaryKeysAttribute, "SystemUserId");
			entityInfoCache.put("usersettings", usersettings);
			
			PropertyBag webresource = PropertyBagFactory.create();
			webresource.set(tableNameAttribute, "WebResource");
			webresource.set(primaryKeysAttribute, "WebResourceId");
			entityInfoCache.put("webresource", webresource);
			
			PropertyBag webwizard = PropertyBagFactory.create();
			webwizard.set(tableNameAttribute, "WebWizard");
			webwizard.set(primaryKeysAttribute, "WebWizardId");
			entityInfoCache.put("webwizard", webwizard);
			
			PropertyBag wizardaccessprivilege = PropertyBagFactory.create();
			wizardaccessprivilege.set(tableNameAttribute, "WizardAccessPrivilege");
			wizardaccessprivilege.set(primaryKeysAttribute, "WizardAccessPrivilegeId");
			entityInfoCache.put("wizardaccessprivilege", wizardaccessprivilege);
			
			PropertyBag wizardpage = PropertyBagFactory.create();
			wizardpage.set(tableNameAttribute, "WizardPage");
			wizardpage.set(primaryKeysAttribute, "WizardPageId");
			entityInfoCache.put("wizardpage", wizardpage);
			
			PropertyBag workflow = PropertyBagFactory.create();
			workflow.set(tableNameAttribute, "Workflow");
			workflow.set(primaryKeysAttribute, "WorkflowId");
			entityInfoCache.put("workflow", workflow);
			
			PropertyBag workflowdependency = PropertyBagFactory.create();
			workflowdependency.set(tableNameAttribute, "WorkflowDependency");
			workflowdependency.set(primaryKeysAttribute, "WorkflowDependencyId");
			entityInfoCache.put("workflowdependency", workflowdependency);
			
			PropertyBag workflowlog = PropertyBagFactory.create();
			workflowlog.set(tableNameAttribute, "WorkflowLog");
			workflowlog.set(primaryKeysAttribute, "WorkflowLogId");
			entityInfoCache.put("workflowlog", workflowlog);
			
			PropertyBag optionsetinfo = PropertyBagFactory.create();
			optionsetinfo.set(tableNameAttribute, "OptionSetInfo");
			// optionsetinfo is the only entry with a composite key: four column names in one
			// comma-separated string, which getPrimaryKeys splits into four entries.
			optionsetinfo.set(primaryKeysAttribute, "TableName ,ColumnName ,OptionSetString ,OptionSetInt");
			entityInfoCache.put("optionsetinfo", optionsetinfo);
        }
        // The requested name is lowercased, so "Account" and "ACCOUNT" both find the account
        // entry. The bag returned is the shared cached instance, so changing it would change later
        // results. Unknown names return null, which sends getPrimaryKeys to the metadata query.
        if(entityInfoCache.containsKey(entityName.toLowerCase()))
        {
			return entityInfoCache.get(entityName.toLowerCase());
        }
        return null;
    }
	
    /// <summary>
    /// Gets the primary keys of the specified table.
    /// </summary>
    /// <param name="context">The current CRM context.</param>
    /// <param name="entityName">Specifies the name of the table to access.</param>
    /// <returns>Returns a list of the table's primary keys.</returns>
    protected String[] getPrimaryKeys(CrmContext context, String entityName) throws OperationException
    {
        // Try cache PK first.
		PropertyBag entityInfo = getEntityInfo(entityName);
		// A built-in entry skips the metadata query. For "contact" this returns {"ContactId"} with
		// no service call, and the stored string is split on a literal comma.
		if (entityInfo != null) {
            return StringUtils.split(entityInfo.get(CrmOperation.primaryKeysAttribute), ",");
        }
		
        // Re-fetch metadata to retrieve the primary keys of the table.
        ResultCollector collector = new ResultCollector();
        // The metadata query takes its table from the shared query settings. This overwrites any
        // earlier query:table value for the rest of the operation.
        settings.set("query:table", entityName);
        ((CrmService)context).execute(new EntityIdRetriever(), settings, collector);

        // Rows arrive through ResultCollector, one bag per field of the table. Each bag is read
        // for iskey and internalcolumnname.
        Vector data = collector.getResults();
        Vector primaryKeys = new Vector<>();

        for (PropertyBag bag : (Vector<PropertyBag>)data)
        {
            // Only fields whose iskey text equals true, ignoring case, are kept, in the order the
            // service returned them. A table with no such field yields an empty array.
            if (bag.get("iskey").toLowerCase().equals("true"))
                primaryKeys.add(bag.get("internalcolumnname"));
        }

        return (String[])primaryKeys.toArray(new String[primaryKeys.size()]);
    }

    /// <summary>
    /// Gets the columns of the system table used to store the information about the output of the last command.
    /// </summary>
    /// <param name="context">The current CRM context.</param>
    /// <returns>The columns of the LastResultInfo hidden table.</returns>
    protected ColumnDefinition[] getLastResultColumns(CrmContext context) throws OperationException
    {
        context.getSettings();
        // The accessor is created on first use by whichever helper runs first. It is then shared
        // by getLastResultColumns, setLastResultInfo, retrieveRecords and deleteRecords for the
        // rest of this instance.
        if (this.metadataHelper == null)
            this.metadataHelper = new SystemTableAccessor(context);

        // Define columns.
        ColumnDefinition[] columns = new ColumnDefinition[1];

        // Only the Id column is defined here, sized by ColumnSizes.identifierLength. The column
        // set that setLastResultInfo receives is whatever ensureTable returns.
        columns[0] = new ColumnDefinition("Id", "VARCHAR", ColumnSizes.identifierLength);

        // Delete the table, so that we know for sure that we'll have just one row.
        try
        {
            // Dropping the table first means ensureTable starts from an empty table, so only the
            // latest command's row can remain. Any exception from the drop is swallowed so that
            // the ensure step still runs.
            metadataHelper.deleteTable("LastResultInfo");
        }
        catch (Exception ex)
        {
        }

        // Ensure the table.
        return metadataHelper.ensureTable(columns);
    }

    /// <summary>
    /// Sets the specified information in the system table used to store the information about the output of the last command.
    /// </summary>
    /// <param name="context">The current CRM context.</param>
    /// <param name="id">Specifies the ID of the affected record.</param>
    /// <param name="success">Determines if the operation succeeded.</param>
    /// <param name="errorStatusCode">Specifies the error status code; "0" is stored if it is empty.</param>
    /// <param name="errorMessage">Specifies the error message.</param>
    /// <param name="columns">The columns in the table.</param>
    protected void setLastResultInfo(CrmContext context, String id, boolean success, String errorStatusCode, String errorMessage, ColumnDefinition[] columns) throws OperationException
    {
        context.getSettings();
        if (this.metadataHelper == null)
            this.metadataHelper = new SystemTableAccessor(context);

        // Perform a one-time population of the map.
        if (this.resultIndexMap == null)
        {
            // Column positions are looked up once per instance, from the columns passed on the
            // first call, and reused afterwards. Later calls must therefore pass columns in the
            // same order.
            this.resultIndexMap = new HashMap<String, Integer>();
            int success_index = -1;
            int error_code_index = -1;
            int error_information_index = -1;
            int error_description_index = -1;
            // -1 marks a named column that does not appear in the definition.
            int id_index = -1;

            // Determine the indexes used to store the values.
            for (int i = 0; i < columns.length; i++)
            {
                // Column names are matched exactly, including case.
                if (columns[i].getName().equals("Success"))
                    success_index = i;
                else if (columns[i].getName().equals("ErrorStatusCode"))
                    error_code_index = i;
                else if (columns[i].getName().equals("ErrorMessage"))
                    error_information_index = i;
                else if (columns[i].getName().equals("ErrorDescription"))
                    error_description_index = i;
                else if (columns[i].getName().equals("Id"))
                    id_index = i;
            }

            // Populate the map.
            this.resultIndexMap.put("Success", success_index);
            this.resultIndexMap.put("ErrorStatusCode", error_code_index);
            this.resultIndexMap.put("ErrorMessage", error_information_index);
            this.resultIndexMap.put("ErrorDescription", error_description_index);
            // The Id position is stored under lower-case "id", and the assignments below read it
            // back by that same key.
            this.resultIndexMap.put("id", id_index);
        }

        // Populate the values to write.
        String[] values = new String[5];

        // Populate the values.
        values[this.resultIndexMap.get("Success")] = "" + (success ? "true" : "false");
        // An empty or null error code is recorded as "0". A successful call with a null
        // errorStatusCode writes Success=true and ErrorStatusCode=0.
        values[this.resultIndexMap.get("ErrorStatusCode")] = StringUtils.isNullOrEmpty(errorStatusCode) ? "0" : errorStatusCode;
        values[this.resultIndexMap.get("ErrorMessage")] = errorMessage;
        // ErrorDescription is always written empty; only ErrorMessage carries the caller's text.
        values[this.resultIndexMap.get("ErrorDescription")] = "";
        values[this.resultIndexMap.get("id")] = id;

        // Values are placed by position in a five-slot array, so each of the five named columns
        // sits in the slot matching its index in columns.
        metadataHelper.writeRow("LastResultInfo", columns, values);
    }

    /// <summary>
    /// Gets the batch size.
    /// </summary>
    /// <returns>The batch size.</returns>
    protected int getBatchSize() throws OperationException
    {
        // 100 is both the default and an exclusive upper bound. A batchsize from 1 to 99 is used
        // as given, while 0, negatives and 100 or more fall back to 100. For example, batchsize 50
        // gives 50 and batchsize 250 gives 100.
        int bulkSize = 100;

        String bulksize = this.connectionSettings.get("batchsize");
        if (!StringUtils.isNullOrEmpty(bulksize))
        {
            int bulksizeInt = StringUtils.parseInt(bulksize);
            if (bulksizeInt > 0 && bulksizeInt < 100)
                bulkSize = bulksizeInt;
        }

        return bulkSize;
    }

    /// <summary>
    /// Retrieves records that need persistence from the corresponding staging table.
    /// </summary>
    /// <param name="context">The current CRM context.</param>
    /// <param name="tableName">Specifies the name of the table from which to retrieve records.</param>
    /// <returns>Returns an array of data.</returns>
    protected PropertyBag[] retrieveRecords(CrmContext context, String tableName) throws OperationException
    {
        context.getSettings();
        if (this.metadataHelper == null)
            this.metadataHelper = new SystemTableAccessor(context);

        // Every row of the staging table comes back as a PropertyBag, which is the shape
        // buildRecordParameters takes. An empty string is passed as the second argument and true
        // as the third.
        return this.metadataHelper.selectRecords(tableName, "", true);
    }

    /// <summary>
    /// Deletes all records from the specified table. In practice this will be a staging table used for batching.
    /// </summary>
    /// <param name="context">The current CRM context.</param>
    /// <param name="tableName">Specifies the name of the table to delete.</param>
    protected void deleteRecords(CrmContext context, String tableName) throws OperationException
    {
        context.getSettings();
        if (this.metadataHelper == null)
            this.metadataHelper = new SystemTableAccessor(context);

        // The whole table is dropped through the accessor, as getLastResultColumns does for
        // LastResultInfo, so the staged rows go with it.
        this.metadataHelper.deleteTable(tableName);
    }

    /// <summary>
    /// Builds parameters based on the specified columns and values.
    /// </summary>
    /// <param name="records">Specifies an array of records.</param>
    /// <param name="allowUpdates">Determines if updates are allowed.</param>
    /// <param name="startIndex">Specifies the index at which to start looking.</param>
    /// <param name="endIndex">Specifies the index at which to stop looking.</param>
    /// <param name="tableName">Specifies the name of the table to access.</param>
    /// <param name="guids">Receives the IDs of the records to update.</param>
    protected void buildRecordParameters(PropertyBag[] records, boolean allowUpdates, int startIndex, int endIndex, String tableName, Vector guids) throws OperationException
    {
        // An empty array writes nothing, not even entitycount, so any count left from an earlier
        // call stays in settings.
        if (records.length == 0)
            return;

        // Counts only the records actually processed. This can be fewer than endIndex - startIndex
        // + 1 when endIndex runs past the end of the array.
        int updateCount = 0;

        // Extract the values of the records to update.
        for (int i = startIndex; (i <= endIndex) && (i < records.length); i++)
        {
            // Each record's entries in settings are keyed by its absolute array index. With
            // startIndex 100, the first entries are table:record100 and so on, and
            // entitystartIndex records that offset.
            StringBuffer columnNames = new StringBuffer();
            StringBuffer columnValues = new StringBuffer();
            PropertyBag bag = records[i];
            String[] keys = bag.getKeys();

            // Extract the values.
            boolean foundId = false;

            // Keys are visited in the bag's own order, and that order fixes how column names pair
            // up with values.
            for (int j = 0; j < keys.length; j++)
            {
                String key = keys[j];
                String value = bag.get(key);

                // Determine if we are looking for an ID or column values.
                if (allowUpdates && key.equalsIgnoreCase("id"))
                {
                    // Store the ID.
                    guids.add(value);
                    // In update mode, a key named id, ignoring case, is kept out of the column
                    // list. It is recorded both in guids and as Id:record<i>. Every other key
                    // becomes a column, and so does id when updates are off.
                    foundId = true;
                    this.settings.set("Id:record" + i, value);
                }
                else
                {
                    // Store the column and the value into separate strings.
                    columnNames.append(key);
                    columnValues.append(value);

                    // Each name and value is followed by the six-character "%SEP% " marker, and
                    // the substring calls below cut the final marker off. Columns name and city
                    // with values A and B become "name%SEP% city" and "A%SEP% B".
                    columnNames.append("%SEP% ");
                    columnValues.append("%SEP% ");
                }
            }

            // Throw an exception if an ID was required, but not present.
            if (allowUpdates && !foundId)
                throw ExceptionFactory.create("ADOCoreException", "The Id must be specified in an update.", new Object[0]);

            // Extract the values to bulk insert.
            this.settings.set("table:record" + i, tableName);
            // Both strings drop their last six characters, which is exactly one trailing marker.
            // The Separator entry tells prepareBulkRequests to split them on %SEP%.
            this.settings.set("ColumnName:record" + i, columnNames.substring(0, columnNames.length() - 6));
            this.settings.set("ColumnValue:record" + i, columnValues.substring(0, columnValues.length() - 6));
            this.settings.set("Separator:record" + i, "%SEP%");

            updateCount++;
        }

        // entitycount and entitystartIndex describe the processed slice as a whole. With
        // startIndex 0, endIndex 9 and 4 records, they become 4 and 0.
        this.settings.set("entitycount", updateCount + "");
        this.settings.set("entitystartIndex", startIndex + "");
    }

    /// <summary>
    /// Splits the composite ID and primary key of the bag into indexed property names and values.
    /// </summary>
    /// <param name="bag">Specifies the bag holding the "primarykey" and "id" values.</param>
    protected void splitIdParameters(PropertyBag bag) throws OperationException
    {
        // Nothing happens unless both id and primarykey are present; with either one missing, the
        // bag is left untouched.
        String primarykey = bag.get("primarykey");
        String id = bag.get("id");
        if (!StringUtils.isNullOrEmpty(id) && !StringUtils.isNullOrEmpty(primarykey))
        {
            // Key names are split on listSeparator and values on idSeparator, and the two lists
            // must have the same length. primarykey "AId,BId" with id "1|2" sets propertyname
            // 0=AId, propertyvalue 0=1, propertyname 1=BId and propertyvalue 1=2.
            String[] keys = StringUtils.split(primarykey, CrmOperation.listSeparator);
            String[] ids = StringUtils.split(id, CrmOperation.idSeparator);

            if (keys.length != ids.length)
            {
                throw ExceptionFactory.create("ExecuteOperationException", "The number of inputs for Id and PrimaryKey must match.", new Object[0]);
            }

            for (int i = 0; i < keys.length; i++)
            {
                // The indexed properties use zero-based positions, unlike the one-based numbering
                // that prepareBulkRequests uses for its own property names.
                bag.setIndexed("propertyname", keys[i], i);
                bag.setIndexed("propertyvalue", ids[i], i);
            }
        }
    }
    
    /// <summary>
    /// Prepares requests with bulk parameters.
    /// </summary>
    protected void prepareBulkRequests() throws OperationException
    {
        // When UseNameForPickListValue is absent it defaults to true. Option labels in the input
        // are then translated to stored values unless the connection turns this off.
        boolean enableTextPickListValue = StringUtils.parseBoolean(this.connectionSettings.get("UseNameForPickListValue"), true);
        // Locate the tables used as a basis for the multiple requests.
        String[] tableNames = this.settings.findKeys("table:*");

        // The number of table:* keys fixes how many records are read. Records are taken as
        // record0, record1 and so on, so the staged entries must be numbered from zero without
        // gaps.
        if (tableNames.length == 0)
            throw ExceptionFactory.create("ExecuteOperationException", "No table found in this operation.", new Object[0]);

        for (int i = 0; i < tableNames.length; i++)
        {
            // Record i becomes request i+1, so record0 maps to request1, and its properties are
            // numbered from #1.
            String recordName = "record" + i;
            String table = this.settings.get("table:" + recordName);
            String recordId = this.settings.get("id:" + recordName);
            String separator = this.settings.get("separator:" + recordName);

            // Records without a Separator entry are split on commas. Those written by
            // buildRecordParameters carry %SEP%.
            if (StringUtils.isNullOrEmpty(separator))
                separator = ",";

            // Parse the column names and column values.
            String[] columns = StringUtils.split(this.settings.get("columnName:" + recordName), separator);
            String[] values = StringUtils.split(this.settings.get("columnValue:" + recordName), separator);

            // If the column and value lists differ in length, the operation stops before this
            // record's request properties are written. Requests from earlier records remain in
            // settings.
            if (columns.length != values.length)
                throw ExceptionFactory.create("ExecuteOperationException", "The values do not match to the columns.", new Object[0]);

            String[] propertyTypes = new String[columns.length];
            // Retrieve the fields associated with the specified table.
            this.settings.set("query:table", table);
            // The field metadata is fetched once per record, even when several records share a
            // table, after query:table has been set to that record's table. Each result row
            // describes one field and is read for columnname, InternalColumnName, originalname,
            // datasourcedatatype, iskey, IsReadOnly and Values.
            PropertyBag[] result = ((CrmService)this.context).fetchRecords(new EntityIdRetriever(), this.settings);

            // An empty metadata result stops the whole operation with the table named in the
            // message.
            if (result.length == 0)
                throw ExceptionFactory.create("ExecuteOperationException", "The columns in the table {0} could not be found.", new Object[] { table });

            // Assign the table for which to perform an update or insert.
            this.settings.set("multiplerequestname#" + (i + 1), "request" + (i + 1));
            // Every request names its target entity set. An entityid is added only when the record
            // carried an Id entry.
            this.settings.set("entityset:" + "request" + (i + 1), table);

            if (!StringUtils.isNullOrEmpty(recordId))
                this.settings.set("entityid:" + "request" + (i + 1), recordId);

            // Map the specified columns to those expected by the service, and validate (before updating)
            // that the columns match the data type and other expectations of the corresponding service fields.
            int pIndex = 0;
            // changeState and hasOthers are reset for each record. A record may set only
            // statuscode or statecode, or only other fields; mixing both throws as soon as the
            // second kind is seen.
            boolean changeState = false;
            boolean hasOthers = false;

            for (int j = 0; j < columns.length; j++)
            {
                // Empty values are skipped entirely. They produce no property and are never
                // checked against the metadata, so an unknown column with an empty value passes.
                if (!StringUtils.isNullOrEmpty(values[j]))
                {
                    // See if we find a match.
                    boolean foundMatch = false;
                    // isGuid comes from the matched field's iskey flag. It decides below whether
                    // the value becomes the request's newid or an ordinary property.
                    boolean isGuid = false;

                    for (int k = 0; k < result.length; k++)
                    {
                        String alias = result[k].get("columnname");

                        // Columns match on the metadata's columnname, ignoring case. The first
                        // matching field wins, and its originalname then replaces the caller's
                        // spelling.
                        if (alias.equalsIgnoreCase(columns[j]))
                        {
                            // Throw an exception if the field cannot be updated.
                            if (result[k].get("IsReadOnly").toLowerCase().equals("true"))
                                throw ExceptionFactory.create("ExecuteOperationException", "The insert/update could not be executed: The column {0} is read-only.", new Object[] { alias });

                            // statuscode and statecode are recognised by InternalColumnName,
                            // ignoring case. Any other matched field counts as an ordinary column.
                            if (result[k].get("InternalColumnName").toLowerCase().equals("statuscode") || result[k].get("InternalColumnName").toLowerCase().equals("statecode"))
                            {
                                changeState = true;
                            }
                            else
                            {
                                hasOthers = true;
                            }

                            if (changeState && hasOthers)
                            {
                                // The message depends on the column being checked. statuscode gets
                                // the StatusCode wording; any other column gets the StateCode
                                // wording, including statecode and an ordinary field that arrives
                                // after a state column.
                                if (result[k].get("InternalColumnName").toLowerCase().equals("statuscode"))
                                    throw new OperationException("ExecuteOperationException", "The bulk operation could not be executed: The StatusCode was specified. Update the StatusCode after you insert/update the data.");
                                else
                                    throw new OperationException("ExecuteOperationException", "The bulk operation could not be executed: The StatusCode was specified. Update the StateCode after you insert/update the data.");
                            }

                            // Determine if an ID field was specified.
                            foundMatch = true;
                            // A missing iskey counts as false, the fallback passed here.
                            isGuid = StringUtils.parseBoolean(result[k].get("iskey"), false);
                            // The service's original field name replaces the caller's column name,
                            // and its data source type becomes the propertytype entry written
                            // below.
                            columns[j] = result[k].get("originalname");
                            propertyTypes[j] = result[k].get("datasourcedatatype");
                            // Option labels are translated only when the field carries a Values
                            // list and translation is enabled. No leading value is passed, so
                            // every option line matches on its label alone. For a status field
                            // whose list holds "Active\t0", the input "Active" is sent as "0".
                            if (!StringUtils.isNullOrEmpty(result[k].get("Values")) && enableTextPickListValue)
                                values[j] = validateOptionValue(result[k].get("OriginalName"), result[k].get("DataSourceDataType"), values[j],
                                    result[k].get("Values"), null);
                            break;
                        }
                    }

                    // Throw an exception if no match was found.
                    if (!foundMatch)
                        throw ExceptionFactory.create("ExecuteOperationException", "The column {0} does not belong to the table {1}.", new Object[] { columns[j], table });

                    // Assign the parameter.
                    if (isGuid)
                        this.settings.set("newid:" + "request" + (i + 1), values[j]);
                    else
                    {
                        // Non-key values become numbered property triples, and pIndex counts only
                        // these. Take the columns Id, name, city and phone, with city empty and Id
                        // the key: name becomes #1, phone becomes #2, city is skipped and the Id
                        // value goes to newid.
                        this.settings.set("propertyname:request" + (i + 1) + "#" + (pIndex + 1), columns[j]);
                        this.settings.set("propertyvalue:request" + (i + 1) + "#" + (pIndex + 1), values[j]);
                        this.settings.set("propertytype:request" + (i + 1) + "#" + (pIndex + 1), propertyTypes[j]);
                        pIndex++;
                    }

                    // Assign state.
                    if (changeState)
                    {
                        // Once a state column has been seen, the request type is setstate. Because
                        // mixing is rejected, such a record carries only state columns.
                        this.settings.set("multiplerequesttype#" + (i + 1), "setstate");
                    }
                }
            }
        }
    }

    /// <summary>
    /// Applies the correct pricing precision to a query.
    /// </summary>
    /// <param name="validator">Provides the request that defines the credentials.</param>
    /// <param name="context">The current CRM context.</param>
    /// <param name="settings">Contains the current query.</param>
    /// <param name="properties">Contains the connection settings that hold the configured precision.</param>
    private void applyPricingPrecision(SessionValidator validator, CrmContext context, PropertyBag settings, PropertyBag properties) throws OperationException
    {
        // _defaultprecision holds a value written back into these properties by an earlier auto
        // lookup. When present it takes priority over the configured defaultprecision, so later
        // calls reuse a fetched number instead of querying again.
        String precision = properties.get("_defaultprecision");
        if (StringUtils.isNullOrEmpty(precision))
        {
            // Get the precision from the property bag.
            precision = properties.get("defaultprecision");
            // Without either setting, the precision is "2".
            if (StringUtils.isNullOrEmpty(precision))
                precision = "2";
        }

        // Fetch the precision from the server if desired.
        if (precision.toLowerCase().equals("auto"))
        {
            // Fetch the organization's precision settings.
            PropertyBag[] rows = ((CrmService)context).fetchRecords(validator.precisionRequest(), settings);

            // The first returned row supplies pricingdecimalprecision, with "2" when that field is
            // empty. For a server value of 4, both the query settings and _defaultprecision become
            // "4".
            if (rows != null)
                precision = StringUtils.valueOrDefault(rows[0].get("pricingdecimalprecision"), "2");

            // Store the precision for the rest of the query and for subsequent queries.
            settings.set("pricingdecimalprecision", precision);
            // Writing into the connection properties carries the fetched value to later calls that
            // receive this same bag.
            properties.set("_defaultprecision", precision);
        }
        else
        {
            // Store the precision for the rest of the query.
            settings.set("pricingdecimalprecision", precision);
        }
    }


    /// <summary>
    /// This class implements a collector.
    /// </summary>
    private class ResultCollector implements RequestSink
    {
        /// <summary>
        /// Holds the results that were found.
        /// </summary>
        private Vector<PropertyBag> results = new Vector<>();

        /**
         * Returns the live vector, not a copy, so callers see rows added later and can change the
         * collected list.
         */
        public Vector<PropertyBag> getResults()
        {
            return this.results;
        }

        /**
         * Each row is appended as it is collected, so rows stay in the order collect is called.
         */
        public void collect(PropertyBag result) throws OperationException
        {
            this.results.add(result);
        }
    }
}
