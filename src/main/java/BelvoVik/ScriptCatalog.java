/*
 * Holds a fixed, in-memory set of XML scripts keyed by database and script name, and hands out
 * per-database views of it. The static initializer fills databaseScripts once at class load with a
 * single database entry. That entry's table maps upper-case file-style names such as
 * "SYS_TABLES.RSD" to script text. forDatabase and getDefault build a catalog whose scripts field
 * points at that shared table, and getScript, hasScript and getScriptNames then read from it with
 * case-insensitive names. Nothing after the static block adds or removes entries, so every catalog
 * for the same database sees the same contents.
 */
package BelvoVik;

import java.util.Enumeration;
import java.util.Hashtable;

public class ScriptCatalog {
    /**
     * Keyed by upper-cased database name; each value maps an upper-cased script name, including
     * its ".RSD" or ".RSB" suffix, to the full script text. Only the static initializer writes to
     * it.
     */
    private static Hashtable<String, Hashtable<String, String>> databaseScripts = new Hashtable();
    /**
     * Starts empty, so a catalog for an unregistered database answers every lookup with null and
     * lists no names; forDatabase replaces it with the shared registered table when one exists.
     */
    private Hashtable<String, String> scripts = new Hashtable();

    /**
     * Private so that catalogs come only from forDatabase or getDefault, which decide which script
     * table the instance reads.
     */
    private ScriptCatalog() {
    }

    /**
     * Returns the script text for a name, or null when the name is null, empty or not registered.
     * Matching ignores case because keys are stored upper-case and the argument is upper-cased
     * before lookup. The suffix is part of the key, so "sys_tables.rsd" finds "SYS_TABLES.RSD"
     * while "sys_tables" finds nothing.
     */
    public String getScript(String name) {
        String result = null;
        // Checking here keeps toUpperCase from being called on null and lets an empty name fall
        // through to the null result.
        if (name != null && name.length() > 0) {
            String scriptName = name.toUpperCase();
            if (this.scripts.containsKey(scriptName)) {
                result = this.scripts.get(scriptName);
            }
        }
        return result;
    }

    /**
     * True exactly when getScript finds text, so it follows the same null, empty and case rules.
     */
    public boolean hasScript(String name) {
        return getScript(name) != null;
    }

    /**
     * Lists the stored keys, which are the upper-case names with their suffix, in whatever order
     * the Hashtable enumeration yields; callers that need a stable order must sort. A catalog for
     * an unknown database gives a zero-length array.
     */
    public String[] getScriptNames() {
        Enumeration<String> keys = this.scripts.keys();
        // The array is sized from the table before enumerating, which relies on the table not
        // changing in between; that holds because only the static initializer writes it.
        String[] results = new String[this.scripts.size()];
        int i = 0;
        while (keys.hasMoreElements()) {
            results[(i++)] = keys.nextElement();
        }
        return results;
    }

    /**
     * Shortcut for the one database the static initializer registers, passing the same mixed-case
     * name it used so the upper-cased keys line up.
     */
    public static ScriptCatalog getDefault()
            throws OperationException {
        return forDatabase("DynamicsCRM");
    }

    /**
     * Returns a new catalog instead of failing: an unregistered name yields one with an empty
     * table. The name is upper-cased first, so "dynamicscrm" and "DynamicsCRM" both reach the key
     * "DYNAMICSCRM". A null name fails at toUpperCase with a NullPointerException.
     */
    public static ScriptCatalog forDatabase(String databaseName)
            throws OperationException {
        String db = databaseName.toUpperCase();
        ScriptCatalog catalog = new ScriptCatalog();
        if (databaseScripts.containsKey(db)) {
            // The catalog takes the shared table itself rather than a copy, so all catalogs for
            // one database read the same Hashtable.
            catalog.scripts = databaseScripts.get(db);
        }
        return catalog;
    }

    static {
        // Raw Hashtable whose entries are all String to String. It is registered before being
        // filled, which works because the map holds this same object and the whole block finishes
        // during class initialization, before any static method can read it.
        Hashtable table = new Hashtable();
        // Upper-casing here mirrors forDatabase, so lookups with any casing of the name succeed.
        databaseScripts.put("DynamicsCRM".toUpperCase(), table);

        // script is reused as a scratch variable for each entry before it is put into table under
        // its upper-case key.
        String script = null;
        StringBuilder sb;
        sb = new StringBuilder();
        // Only this first script is assembled with the StringBuilder, one fragment per append. The
        // pieces are joined with no separators, so each fragment carries its own leading spaces or
        // tab.
        sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
        sb.append("\t  <rsb:info title=\"OptionSetInfo\" description=\"Gets basic information about the OptionSet values available for a given table and displays the mapping of OptionSet string values to OptionSet int values.\">");
        // The attr elements list the result columns; the ones marked key identify a row, and
        // TableName is also the required input checked further down.
        sb.append("\t    <attr name=\"TableName\"                xs:type=\"string\"       readonly=\"true\"      key=\"true\"                description=\"The table to retrieve information about. This must be specified as an input.\"/>");

        sb.append("    <attr name=\"ColumnName\"               xs:type=\"string\"       readonly=\"true\"      key=\"true\"                description=\"The column name.\"/>");

        sb.append("    <attr name=\"OptionSetString\"          xs:type=\"string\"       readonly=\"true\"      key=\"true\"                description=\"A string value for the OptionSet column.\"/>");

        sb.append("    <attr name=\"OptionSetInt\"             xs:type=\"integer\"      readonly=\"true\"      key=\"true\"                description=\"A int value for the OptionSet column.\"/>");

        sb.append("    <attr name=\"APIColumnName\"            xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"The internal name of the column.\"/>");

        sb.append("    <attr name=\"DataType\"                 xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"The system data type for the column.\"/>");

        sb.append("    <attr name=\"DataSourceDataType\"       xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"The Dynamics CRM data type for the column before conversion to the system data type.\"/>");

        sb.append("    <attr name=\"Description\"              xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"A description for the column if available.\"/>");

        sb.append("    <attr name=\"IsReadOnly\"               xs:type=\"boolean\"      readonly=\"true\"      required=\"false\"          description=\"Boolean determining if the column is read-only or not.\"/>");

        sb.append("        <output name=\"*\" desc=\"\"/>");
        sb.append("   </rsb:info>");

        // The attribute name is split across two appends; concatenated they form the ordinary attr
        // attribute of the check element, so both halves must stay together when editing.
        sb.append("    <rsb:check at");
        sb.append("tr=\"_input.TableName\">");
        // When TableName is supplied it is copied to _input.Table before the mapping call;
        // otherwise the else branch raises error 500 and no data is returned.
        sb.append("    <rsb:set attr=\"_input.Table\" value=\"[_input.TableName]\"/>");
        sb.append("    <rsb:else>");
        sb.append("      <rsb:throw code=\"500\" desc=\"OptionSetInfo is a special view. The TableName column must be specified in order to retrieve data from OptionSetInfo.\"/>");
        sb.append("    </rsb:else>");
        sb.append("  </rsb:check>");

        // Passes the whole _input item, now carrying Table, to the mapping operation and pushes
        // each result as output.
        sb.append("      <rsb:call op=\"dynamicscrmadoGetPicklistMapping\" in=\"_input\">");
        sb.append("    <rsb:push />");
        sb.append("  </rsb:call>");
        sb.append("  </rsb:script>");
        script = sb.toString();
        // Stored under the upper-case name that getScript expects, since lookups upper-case their
        // argument.
        table.put("OPTIONSETINFO.RSD", script);


        // Clears the builder; the remaining scripts are single string literals and do not use it.
        sb.setLength(0);
        // Sets a fixed prefix and version in the inputs and globals, then calls the table-listing
        // operation with them, so the connection check is carried out by listing tables.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\">  </rsb:info>    <rsb:set attr=\"_input.prefix\" value=\"crm\"/>  <rsb:set attr=\"global.crmversion\" value=\"CRM2011\"/>  <rsb:call op=\"dynamicscrmadoListTables\" in=\"global, _input\"/>   </rsb:script>";
        table.put("SYS_CONNECT.RSD", script);


        // The table name comes from the Table input into global.table. The nested scripts pick one
        // of four execute operations by request method: GET calls the select operation, and MERGE,
        // POST and DELETE call their matching operations, each pushing its results.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified MSCRM. Normally you do not use this table directly. It is used when you access data from custom lists.\">    <attr name=\"Id\" desc=\"Name of the item being passed in.\" key=\"true\" />    <input name=\"*\" desc=\"Input varies depending on the table.\" />    <input name=\"Table\" desc=\"The name of the table.\" required=\"true\" />     <input name=\"query\" desc=\"The SQL query.\" />     <input name=\"FetchXML\" desc=\"The full value for the fetch XML. If this is specified in a SELECT query, the remainder of the WHERE clause will be ignored.\" />    <input name=\"CallerId\" desc=\"Set this field to impersonate another user when making calls to Dynamics CRM. The specified user must have sufficient security privileges to make the request.\" />  </rsb:info>  <rsb:set attr=\"global.table\" value=\"[_input.Table]\"/>    <rsb:script method=\"GET\">     <rsb:call op=\"dynamicscrmadoExecuteSelect\" in=\"global,_input\">      <rsb:push />    </rsb:call>  </rsb:script>  <rsb:script method=\"MERGE\">    <rsb:call op=\"dynamicscrmadoExecuteMerge\" in=\"global,_input\">      <rsb:push />    </rsb:call>  </rsb:script>  <rsb:script method=\"POST\">    <rsb:call op=\"dynamicscrmadoExecutePost\" in=\"global,_input\">      <rsb:push />    </rsb:call>  </rsb:script>  <rsb:script method=\"DELETE\">    <rsb:call op=\"dynamicscrmadoExecuteDelete\" in=\"global,_input\">      <rsb:push />    </rsb:call>  </rsb:script></rsb:script>";
        table.put("SYS_DATA.RSD", script);


        // Calls the close operation with no input and pushes what it returns.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"Sys_Disconnect\" description=\"This is a system table that allows you to disconnect a connection.\">  </rsb:info>    <rsb:call op=\"dynamicscrmadoCloseConnection\">    <rsb:push />  </rsb:call></rsb:script>";
        table.put("SYS_DISCONNECT.RSD", script);


        // Takes the table to describe from the TableName input, fixes the version, and pushes each
        // column item the list operation produces.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\t  <rsb:info title=\"sys_tablecolumns\" description=\"This scripts lists the table columns.\">\t    <attr name=\"ColumnName\" desc=\"The name of the column.\" />    <attr name=\"ColumnSize\" desc=\"The size of the column.\" />    <attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" />    <attr name=\"SystemDataType\" desc=\"The data type of the column.\"/>    <attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />    <attr name=\"IsOwnedByDB\" desc=\"Whether or not the column is marked as primary for Entity Framework.\" xs:type=\"boolean\" />    <attr name=\"IsDbGenerated\" desc=\"Whether or not the column is marked as a database generated field for Entity Framework.\" xs:type=\"boolean\" />    <attr name=\"Description\" desc=\"The description of the column.\" />        <input name=\"TableName\" desc=\"The name of the table to describe.\" />  </rsb:info>  <rsb:set attr=\"global.table\" value=\"[_input.TableName]\"/>  <rsb:set attr=\"global.crmversion\" value=\"CRM2011\"/>    <rsb:call op=\"dynamicscrmadoListColumns\" in=\"global\" out=column >    <rsb:push item=column />  </rsb:call>  </rsb:script>";
        table.put("SYS_TABLECOLUMNS.RSD", script);


        // Lists tables using both the caller's input and the fixed version in globals, pushing one
        // item per table.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"sys_tables\" description=\"Lists the available tables.\">  <attr name=\"Id\" />  <attr name=\"SchemaName\" />  <attr name=\"CatalogName\" />  <attr name=\"Type\" />  <attr name=\"TableName\" desc=\"The name of the table.\" />  </rsb:info>  <rsb:set attr=\"global.crmversion\" value=\"CRM2011\"/>        <rsb:call op=\"dynamicscrmadoListTables\"  in=\"_input,global\" output=\"table\">    <rsb:push item=\"table\" />  </rsb:call></rsb:script>";
        table.put("SYS_TABLES.RSD", script);


        // Declares only the TableName column and contains no call, so running it produces no rows.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">    <rsb:info title=\"sys_views\" description=\"Lists the available views (called TableName).\">      <attr name=\"TableName\" desc=\"The name of the table.\" />  </rsb:info></rsb:script>";
        table.put("SYS_VIEWS.RSD", script);


        // From here on the keys end in ".RSB"; these scripts declare input and output parameters
        // rather than attr columns. This one copies its four inputs into globals. When the
        // connection carries a version, it stores that value lower-cased before pushing the assign
        // operation.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\t  <rsb:info title=\"Assign\" description=\"Assigns an item to the specified user.\">\t    <input name=\"Table\" description=\"The table that has the item being assigned.\" required='true'/>    <input name=\"Id\" description=\"The GUID of the item that is being assigned.\" required='true'/>    <input name=\"AssigneeType\" description=\"The type of the assignee.  Accepted types are User or Team.\"  values='User, Team' required='true'/>    <input name=\"AssigneeID\" description=\"The GUID of the assignee.\" required='true'/>        <output name=\"Success\" desc=\"This field is true if the object was assigned to the new assignee, false otherwise.\"/>   </rsb:info>  <rsb:set attr=\"global.table\" value=\"[_input.Table]\"/>  <rsb:set attr=\"global.id\" value=\"[_input.Id]\"/>  <rsb:set attr=\"global.assigneetype\" value=\"[_input.AssigneeType]\"/>  <rsb:set attr=\"global.assigneeid\" value=\"[_input.AssigneeID]\"/>  <rsb:check attr=\"_connection.crmversion\">    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>  </rsb:check>  <rsb:push op=\"dynamicscrmadoAssign\" in=\"global\"/></rsb:script>";
        table.put("ASSIGN.RSB", script);


        // Hands the raw _input straight to the associate operation; the inputs whose names end in
        // "#" are declared that way and passed through unchanged.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">    <rsb:info title=\"AssociateRequest\" description=\"Executes an associate request.\">    <input name=\"RelationshipName\"              desc=\"Name of the relationship to be used for the association.\"   required=\"true\" />    <input name=\"TargetId\"                      desc=\"Id of the target to add associations to.\"                   required=\"true\"/>    <input name=\"TargetLogicalName\"             desc=\"The logical name of the target to add associations to.\"     required=\"true\" />    <input name=\"RelatedEntityId#\"              desc=\"Id of an entity to relate to the target.\"                   required=\"true\" />    <input name=\"RelatedEntityLogicalName#\"     desc=\"Logical name of the entity to relate to the target.\"        required=\"true\" />      </rsb:info>    <rsb:push op=\"dynamicscrmadoAssociateRequest\" in=\"_input\"/></rsb:script>";
        table.put("ASSOCIATEREQUEST.RSB", script);


        // Mirrors the associate entry but pushes the disassociate operation, with its result named
        // outquery.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">    <rsb:info title=\"DisassociateRequest\" description=\"Executes a disassociate request.\">    <input name=\"RelationshipName\"              desc=\"Name of the relationship to be used for the disassociation.\"   required=\"true\" />    <input name=\"TargetId\"                      desc=\"Id of the target to remove associations from.\"                 required=\"true\"/>    <input name=\"TargetLogicalName\"             desc=\"The logical name of the target to remove associations from.\"   required=\"true\" />    <input name=\"RelatedEntityId#\"              desc=\"Id of an entity to disassociate from the target.\"              required=\"true\" />    <input name=\"RelatedEntityLogicalName#\"     desc=\"Logical name of the entity to disassociate from the target.\"   required=\"true\" />      </rsb:info>  <rsb:push op=\"dynamicscrmadoDisassociateRequest\" in=\"_input\" output=\"outquery\"/></rsb:script>";
        table.put("DISASSOCIATEREQUEST.RSB", script);


        // Copies AnnotationID into _input.id and fixes the table, so the shared download operation
        // serves both this entry and the attachment one. Its output is renamed through the sps map
        // before being pushed.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"DownloadAnnotation\" description=\"Download a document from annotation table in the SharePoint library.\">    <input name=\"LocalFile\"    required=\"true\"  description=\"The local path of the file to be downloaded.\" />    <input name=\"AnnotationID\" required=\"true\"  description=\"Unique identifier of the annotation.\" />    <input name=\"Overwrite\"    required=\"false\" description=\"Whether the action will overwrite the exist file.\" default=\"FALSE\" />  </rsb:info>  <rsb:set attr=\"_input.id\" value=\"[_input.AnnotationID]\"/>  <rsb:set attr=\"_input.table\" value=\"Annotation\"/>  <rsb:call op=\"dynamicscrmadoDownloadDocument\" in=\"_input\" output=\"out\">    <rsb:map from=\"out\" to=\"toout\" map=\"* = sps:*\" />        <rsb:push item=toout />  </rsb:call></rsb:script>";
        table.put("DOWNLOADANNOTATION.RSB", script);


        // Same flow as the annotation download, differing only in taking the id from AttachmentID
        // and fixing the table to Attachment.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"DownloadDocument\" description=\"Download a document from the Attachment table in the SharePoint library.\">    <input name=\"LocalFile\"    required=\"true\"  description=\"The local path of the file to be downloaded.\" />    <input name=\"AttachmentID\" required=\"true\"  description=\"The unique identifier of the attachment.\" />    <input name=\"Overwrite\"    required=\"false\" description=\"Whether the action will overwrite the existing file.\" default=\"FALSE\" />  </rsb:info>  <rsb:set attr=\"_input.id\" value=\"[_input.AttachmentID]\"/>  <rsb:set attr=\"_input.table\" value=\"Attachment\"/>  <rsb:call op=\"dynamicscrmadoDownloadDocument\" in=\"_input\" output=\"out\">    <rsb:map from=\"out\" to=\"toout\" map=\"* = sps:*\" />        <rsb:push item=toout />  </rsb:call></rsb:script>";
        table.put("DOWNLOADDOCUMENT.RSB", script);


        // Passes all inputs unchanged to the stored-procedure operation. The version choices and
        // parameter types appear only as declared values here and are not checked by the script
        // itself.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">    <rsb:info title=\"ExecuteRequest\" description=\"Executes a custom SOAP request based on user inputs.\">    <input name=\"CrmSdk\"              desc=\"The Dynamics CRM version.\" default=\"CRM 4.0\" values=\"CRM 4.0, CRM 2011\" required=\"true\"/>    <input name=\"SoapBody\"            desc=\"The body of the SOAP request. Do not include the soap:body tags.\" required=\"true\"/>    <input name=\"RequestName\"         desc=\"The name of the request. For instance, AssociateRequest. Required if SoapBody is not specified.\" required=\"true\" />     <input name=\"EntityPath\"          desc=\"A path to individual entities in the response. For example, using the CanManyToManyRequest in CRM 2011 API, the xpath would be: /Envelope/Body/ExecuteResponse/ExecuteResult/Results/KeyValuePairOfstringanyType.\" required=\"true\"/>    <input name=\"ParamName#\"          desc=\"The name of the specified input parameter.\" required=\"true\"/>     <input name=\"ParamType#\"          desc=\"A type of the specified input parameter.\"   values=\"BigInt,Boolean,CalendarRules,DateTime,Decimal,Double,EntityName,Integer,Lookup,Owner,Customer,ManagedProperty,Memo,Money,PartyList,Picklist,State,Status,String,Uniqueidentifier,Virtual,Rawxml,Relationship\" required=\"true\"/>     <input name=\"ParamValue#\"         desc=\"The value of the parameter.\" required=\"true\"/>     <input name=\"ParamLogicalName#\"   desc=\"The logical name for the entity. This is required for entity reference types such as Lookup. For instance, Account, Contact, and Lead.\" required=\"true\"/>       </rsb:info>  <rsb:push op=\"dynamicscrmadoExecuteStoredProcedure\" in=\"_input\"/></rsb:script>";
        table.put("EXECUTEREQUEST.RSB", script);


        // Pushes the credential operation with no in attribute, so this script passes none of its
        // declared inputs explicitly.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\t  <rsb:info title=\"GenerateDeviceCredential\" description=\"Generates the device name and password, which are used for Dynamics CRM Online authentication.\">    <input name='DeviceCredentialLocation'       desc='The file path to store the device name and device password. This attribute is used in only Windows Live Id authentication in Dynamic CRM Online.' required=\"true\"/>    <input name='DeviceCredentialPassword'       desc='The password to encrypt the device password. If the password is empty, the device password will not be encrypted. This attribute is used in only Windows Live Id authentication in Dynamic CRM Online.' required=\"true\"/>        <output name=\"DeviceName\"      desc=\"The user-defined Windows Live Services device Id. \"/>    <output name=\"DevicePassword\"  desc=\"The user-defined Windows Live Services device password.\"/>    <output name=\"Success\"         desc=\"Indicates whether the stored procedure was successful.\"/>   </rsb:info>    <rsb:push op=\"dynamicscrmadoGenerateDeviceCredential\"/></rsb:script>";
        table.put("GENERATEDEVICECREDENTIAL.RSB", script);


        // Lower-cases a connection version into globals when present, then calls the operation
        // with the connection item and copies only its stsurl value into the pushed result.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\t  <rsb:info title=\"GetSTSUrl\" description=\"Gets the address for the security token service.\">\t    <output name=\"STSUrl\" desc=\"The address for the security token service.\"/>   </rsb:info>  <rsb:check attr=\"_connection.crmversion\">    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>  </rsb:check>  <rsb:call op=\"dynamicscrmadoGetSTSUrl\" in=\"_connection\" output=\"outquery\">    <rsb:set attr='toout.stsurl' value='[outquery.stsurl]' />    <rsb:push item=toout />  </rsb:call>  </rsb:script>";
        table.put("GETSTSURL.RSB", script);


        // Same version handling as the assign entry, then pushes the set-state operation with both
        // globals and the caller's input.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\t  <rsb:info title=\"SetState\" description=\"Sets the state and the status of the specified item.\">\t    <input name=\"Table\"         desc=\"The name of the table.\" required=\"true\" />     <input name=\"Id\"            desc=\"The Id of the item to change the state for.\" required=\"true\" />    <input name=\"StateCode\"     desc=\"The new state code for the item. Value must be a valid state code for the object in Dynamics CRM.\" required=\"true\"/>    <input name=\"StatusCode\"    desc=\"The new status code for the item. Value must be a valid status code for the object in Dynamics CRM.\" required=\"true\"/>        <output name=\"Success\" desc=\"This field is true if the object's state code and status code were updated, false otherwise.\"/>  </rsb:info>  <rsb:check attr=\"_connection.crmversion\">    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>  </rsb:check>  <rsb:push op=\"dynamicscrmadoSetState\" in=\"global,_input\"/></rsb:script>";
        table.put("SETSTATE.RSB", script);


        // Fixes the table to Annotation and uses the shared upload operation, mapping its output
        // the same way as the downloads.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"UploadAnnotation\" description=\"Upload a document to annotation in the attachment library.\">    <input name=\"LocalFile\"      required=\"true\" description=\"The local path of the file to be added.\" />    <input name=\"ObjectId\"       required=\"true\" description=\"Unique identifier of the object with which the note is associated.\" />    <input name=\"ObjectTable\"    required=\"true\" description=\"Type of entity with which the note is associated.\" />    <input name=\"Subject\"        required=\"true\" description=\"Subject associated with the note.\" />    <input name=\"Filename\"       required=\"true\" description=\"File name of the note.\" />    <input name=\"NoteText\"       required=\"true\" description=\"Text of the note.\" />  </rsb:info>    <rsb:set attr=\"_input.table\" value=\"Annotation\"/>  <rsb:call op=\"dynamicscrmadoUploadDocument\" in=\"_input\" output=\"out\">    <rsb:map from=\"out\" to=\"toout\" map=\"* = sps:*\" />        <rsb:push item=toout />  </rsb:call></rsb:script>";
        table.put("UPLOADANNOTATION.RSB", script);


        // Same as the annotation upload, but with the table fixed to Attachment and without the
        // ObjectTable and NoteText inputs.
        script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">  <rsb:info title=\"UploadDocument\" description=\"Upload a document to the Attachment library.\">    <input name=\"LocalFile\"      required=\"true\" description=\"The local path of the file to be added.\" />    <input name=\"ObjectId\"       required=\"true\" description=\"Unique identifier of the object with which the attachment is associated.\" />    <input name=\"Subject\"        required=\"true\" description=\"Subject associated with the attachment.\" />    <input name=\"Filename\"       required=\"true\" description=\"File name of the attachment\" />  </rsb:info>  <rsb:set attr=\"_input.table\" value=\"Attachment\"/>  <rsb:call op=\"dynamicscrmadoUploadDocument\" in=\"_input\" output=\"out\">    <rsb:map from=\"out\" to=\"toout\" map=\"* = sps:*\" />        <rsb:push item=toout />  </rsb:call></rsb:script>";
        table.put("UPLOADDOCUMENT.RSB", script);
    }
}
