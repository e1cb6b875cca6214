package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.CrmStandIn;

/** The CRM reads (sign-in, ListColumns, ExecuteSelect, ReadLockedCommand) through the start's runtime against the stand-in. */
class CrmProgramTest {
    /**
     * Shared by every test except those that start their own server.
     */
    static CrmStandIn standIn;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        url = "http://127.0.0.1:" + freePort();
        standIn = CrmStandIn.start(Map.of("port", url.substring(url.lastIndexOf(':') + 1)));
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the start with the connection to the given server and gives the printed rows. */
    static List<Map<String, String>> run(String server, String... args) throws OperationException {
        // args[0] is the command and must be present; the connection settings follow it, then the
        // remaining arguments.
        List<String> all = new ArrayList<>(List.of(args[0], "_connection.url=" + server, "_connection.user=admin", "_connection.password=admin"));
        all.addAll(List.of(args).subList(1, args.length));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CrmProgram.run(all.toArray(new String[0]), new PrintStream(out, true, StandardCharsets.UTF_8));
        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, String> row = new LinkedHashMap<>();
        // With limit -1 the trailing empty strings are kept, so the last block is added once the
        // empty line after it is seen; lines after the last empty line never form a row.
        for (String line : out.toString(StandardCharsets.UTF_8).split("\n", -1)) {
            if (line.isEmpty()) {
                if (!row.isEmpty()) rows.add(row);
                row = new LinkedHashMap<>();
            } else {
                // The name ends at the first '=', so a value may itself contain '='; the value is
                // unescaped, e.g. "\r\n" escapes in rows@next become real line breaks.
                row.put(line.substring(0, line.indexOf('=')), CrmProgram.unescape(line.substring(line.indexOf('=') + 1)));
            }
        }
        return rows;
    }

    static List<String> column(List<Map<String, String>> rows, String name) {
        return rows.stream().map(r -> r.get(name)).collect(Collectors.toList());
    }

    static Map<String, String> find(List<Map<String, String>> rows, String name, String value) {
        // A missing row raises NoSuchElementException.
        return rows.stream().filter(r -> value.equals(r.get(name))).findFirst().orElseThrow();
    }

    @Test
    void listColumnsKeyFirstWithTypesAndPicklist() throws Exception {
        List<Map<String, String>> cols = run(url, "ListColumns", "table=Account");
        assertEquals("Id", cols.get(0).get("ColumnName"));
        assertEquals("true", cols.get(0).get("IsKey"));
        // Id comes first and the other columns follow in alphabetical order, with the lookup split
        // into its _Id, _LogicalName and _Name parts.
        assertEquals(List.of("Id", "AccountNumber", "CreatedOn", "IndustryCode", "Name", "NumberOfEmployees", "PrimaryContactId_Id",
            "PrimaryContactId_LogicalName", "PrimaryContactId_Name", "Revenue", "StateCode", "StatusCode"), column(cols, "ColumnName"));
        Map<String, String> industry = find(cols, "ColumnName", "IndustryCode");
        assertEquals("Picklist", industry.get("DataSourceDataType"));
        assertEquals("string", industry.get("SystemDataType"));
        // Each option is a "label, tab, value" line; StatusCode lines carry a third field.
        assertEquals("Accounting\t1\nConsulting\t2\nRetail\t3", industry.get("Values"));
        assertEquals("Active\t1\t0\nInactive\t2\t1", find(cols, "ColumnName", "StatusCode").get("Values"));
        Map<String, String> created = find(cols, "ColumnName", "CreatedOn");
        assertEquals("datetime", created.get("SystemDataType"));
        assertEquals("true", created.get("IsReadOnly"));
        assertEquals("decimal", find(cols, "ColumnName", "Revenue").get("SystemDataType"));
        // The LogicalName part of a lookup lists its target entity as its Values.
        assertEquals("contact", find(cols, "ColumnName", "PrimaryContactId_LogicalName").get("Values"));

        OperationException e = assertThrows(OperationException.class, () -> run(url, "ListColumns", "table=nosuch"));
        assertTrue(e.getMessage().contains("Could not find entity with name 'nosuch'"), e.getMessage());
    }

    @Test
    void listColumnsGivesTheCombinedKeyOfListMember() throws Exception {
        Map<String, String> id = run(url, "ListColumns", "table=listmember").get(0);
        assertEquals("Id", id.get("ColumnName"));
        // The listmember key combines two internal columns, given comma-separated.
        assertEquals("listid_id,entityid_id", id.get("InternalColumnName"));
    }

    @Test
    void typeMappingLegacyAndModern() throws Exception {
        CrmOperation op = new CrmOperation();
        assertEquals("long", op.mapType("BigInt"));
        assertEquals("string", op.mapType("EntityName"));
        assertEquals("double", op.mapType("Double"));
        assertThrows(OperationException.class, () -> op.mapType("CalendarRules"));
        // The legacy table accepts CalendarRules as string and maps Boolean to bool, but rejects
        // BigInt, which the modern table maps to long.
        op.legacyTypes = true;
        assertEquals("string", op.mapType("CalendarRules"));
        assertEquals("bool", op.mapType("Boolean"));
        assertThrows(OperationException.class, () -> op.mapType("BigInt"));
        // CRM4.0 lists the columns through the 4.0 services with the legacy types.
        List<Map<String, String>> cols = run(url, "ListColumns", "table=account", "_connection.crmversion=CRM4.0");
        assertEquals("int", find(cols, "ColumnName", "NumberOfEmployees").get("SystemDataType"));
        // An unknown CRM version fails with a message naming it.
        OperationException e = assertThrows(OperationException.class, () -> run(url, "ListColumns", "table=account", "_connection.crmversion=CRM9"));
        assertTrue(e.getMessage().contains("CRM9"));
    }

    @Test
    void optionValuesBothWays() throws Exception {
        String values = "Accounting\t1\nConsulting\t2";
        // Labels match regardless of case, so "consulting" gives 2.
        assertEquals("2", CrmOperation.validateOptionValue("IndustryCode", "Picklist", "consulting", values, null));
        OperationException e = assertThrows(OperationException.class,
            () -> CrmOperation.validateOptionValue("IndustryCode", "Picklist", "Mining", values, null));
        // The error ends with the allowed labels joined by commas.
        assertTrue(e.getMessage().endsWith("Accounting,Consulting"), e.getMessage());
        assertEquals("2", CrmOperation.validateOptionValue("StatusCode", "Status", "Inactive", "Active\t1\t0\nInactive\t2\t1", "1"));
        // A lookup entity name is matched regardless of case and returned as listed, "contact".
        assertEquals("contact", CrmOperation.validateOptionValue("X_LogicalName", "Lookup", "Contact", "account\ncontact", null));
        assertEquals("Consulting", CrmOperation.reverseOptionValue("Picklist", "2", values));
        // A value with no option is passed back unchanged.
        assertEquals("7", CrmOperation.reverseOptionValue("Picklist", "7", values));
        // For a State, the value 1 is matched against the option's second field, giving Active.
        assertEquals("Active", CrmOperation.reverseOptionValue("State", "1", "Active\t1\t0"));
    }

    @Test
    void selectWithFetchXmlQueryExpressionAndFilter() throws Exception {
        List<Map<String, String>> rows = run(url, "ExecuteSelect", "table=account",
            "_query.FetchXML=<attribute name='accountid'/><attribute name='name'/><attribute name='industrycode'/>");
        assertEquals(List.of("Contoso", "Fabrikam", "Northwind"), column(rows, "name"));
        // Picklist values come back as labels, and the key comes back under the name id.
        assertEquals("Consulting", rows.get(0).get("industrycode"));
        assertEquals("a0000000-0000-0000-0000-000000000001", rows.get(0).get("id"));

        rows = run(url, "ExecuteSelect", "table=account", "_connection.QueryMethod=queryexpression",
            "_query.MSCRMSelect=<Attributes><Attribute>name</Attribute><Attribute>statuscode</Attribute></Attributes>",
            "_query.MSCRMOrderBy=<Order><AttributeName>name</AttributeName><OrderType>Descending</OrderType></Order>");
        // The query-expression order sorts the names descending.
        assertEquals(List.of("Northwind", "Fabrikam", "Contoso"), column(rows, "name"));
        assertEquals("Inactive", rows.get(0).get("statuscode"));

        rows = run(url, "ExecuteSelect", "table=account",
            "_query.FetchXML=<attribute name='name'/><filter><condition attribute='numberofemployees' operator='lt' value='100'/></filter>");
        // The lt filter on numberofemployees keeps the two accounts under 100.
        assertEquals(List.of("Fabrikam", "Northwind"), column(rows, "name"));
    }

    @Test
    void pagingContinuesWithRowsAtNext() throws Exception {
        String[] query = { "ExecuteSelect", "table=account", "_connection.pagesize=2", "_query.FetchXML=<attribute name='name'/>" };
        List<Map<String, String>> first = run(url, query);
        assertEquals(List.of("Contoso", "Fabrikam"), column(first, "name"));
        // The continuation token is printed on the last row of the page.
        String next = first.get(1).get("rows@next");
        assertTrue(next.startsWith("2\r\n2\r\n<cookie"), next);
        List<String> args = new ArrayList<>(List.of(query));
        // Backslashes are escaped first so that the ones added for \r and \n are not doubled
        // again; run's unescape undoes this.
        args.add("rows@next=" + next.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n"));
        List<Map<String, String>> second = run(url, args.toArray(new String[0]));
        assertEquals(List.of("Northwind"), column(second, "name"));
        // The last page carries no rows@next.
        assertNull(second.get(0).get("rows@next"));
    }

    @Test
    void pagingArithmeticOfLimitAndOffset() throws Exception {
        // limit 2 after one returned row shrinks the next page to the one row still needed
        String next = run(url, "ExecuteSelect", "table=account", "_connection.pagesize=1", "_query.FetchXML=<attribute name='name'/>")
            .get(0).get("rows@next");
        List<Map<String, String>> rows = run(url, "ExecuteSelect", "table=account", "_connection.pagesize=5", "_query.limit=2",
            "_query.FetchXML=<attribute name='name'/>", "rows@next=" + next.replace("\r\n", "\\r\\n"));
        assertEquals(List.of("Fabrikam"), column(rows, "name"));
        // offset is 1-based: offset 2 with limit 1 fetches two rows and keeps the second
        rows = run(url, "ExecuteSelect", "table=account", "_query.offset=2", "_query.limit=1", "_query.FetchXML=<attribute name='name'/>");
        assertEquals(List.of("Fabrikam"), column(rows, "name"));
    }

    @Test
    void selectJoinGivesTheColumnsOfBothTables() throws Exception {
        // Columns are named table_attribute; the ne filter drops the contact named Carter.
        List<Map<String, String>> rows = run(url, "ExecuteSelect", "table=contact", "_query.isJoin=true", "_query.JoinTable=account",
            "_query.JOIN_CRITERIA_LEFT=contact.parentcustomerid", "_query.JOIN_CRITERIA_RIGHT=account.accountid", "_query.JoinType=inner",
            "_query.JOIN_QUERY=<attribute name='name'/><attribute name='accountid'/>",
            "_query.FetchXML=<attribute name='fullname'/><attribute name='contactid'/><filter><condition attribute='lastname' operator='ne' value='Carter'/></filter>");
        assertEquals(List.of("Ada Brook", "Cleo Dunn"), column(rows, "contact_fullname"));
        assertEquals(List.of("Contoso", "Contoso"), column(rows, "account_name"));
        // Each table's key attribute is printed as table_id.
        assertEquals("a0000000-0000-0000-0000-000000000001", rows.get(0).get("account_id"));
        assertEquals("c0000000-0000-0000-0000-000000000003", rows.get(1).get("contact_id"));
        OperationException e = assertThrows(OperationException.class, () -> run(url, "ExecuteSelect", "table=contact", "_query.isJoin=true",
            "_query.JoinTable=account", "_query.JOIN_CRITERIA_LEFT=contact.parentcustomerid", "_query.JOIN_CRITERIA_RIGHT=account.accountid",
            "_query.JoinType=full", "_query.FetchXML=<attribute name='fullname'/>"));
        // A full join is refused with a message.
        assertTrue(e.getMessage().contains("FULL JOIN is not supported"), e.getMessage());
    }

    @Test
    void multipleJoinsNestAndCloseLinksAndKeepEachTablesFields() throws Exception {
        // account under contact, annotation under account, listmember back under contact
        List<Map<String, String>> rows = run(url, "ExecuteSelect", "table=contact", "_query.isJoin=true", "_query.IS_MULTIPLE_JOIN=true",
            "_query.MULTIPLE_JOIN_TABLES=account,annotation,listmember", "_query.MULTIPLE_JOIN_TYPE=inner,left,left",
            "_query.JOIN_MULTIPLE_LEFT=contact.parentcustomerid,account.accountid,contact.contactid",
            "_query.JOIN_MULTIPLE_RIGHT=account.accountid,annotation.objectid,listmember.entityid",
            "_query.MULTIPLE_JOIN_QUERY=<attribute name='name'/>%SEP%<attribute name='subject'/>%SEP%<attribute name='listid'/>",
            "_query.FetchXML=<attribute name='fullname'/>");
        // A row holds only the fields printed for it: the first row has no listmember field, while
        // Ben Carter's row carries listmember_listid_id.
        assertEquals(List.of("contact_fullname", "account_name", "annotation_subject"), new ArrayList<>(rows.get(0).keySet()));
        assertEquals("f0000000-0000-0000-0000-000000000001", find(rows, "contact_fullname", "Ben Carter").get("listmember_listid_id"));
    }

    @Test
    void joinToATableOutsideTheKnownListNamesItsKeyId() throws Exception {
        // ExecutePost creates the record and prints its new Id.
        String id = run(url, "ExecutePost", "table=new_project", "new_name=Apollo", "new_AccountId_Id=a0000000-0000-0000-0000-000000000002").get(0).get("Id");
        Map<String, String> row = run(url, "ExecuteSelect", "table=account", "_query.isJoin=true", "_query.JoinTable=new_project", "_query.JoinType=inner",
            "_query.JOIN_CRITERIA_LEFT=account.accountid", "_query.JOIN_CRITERIA_RIGHT=new_project.new_accountid",
            "_query.JOIN_QUERY=<attribute name='new_projectid'/>", "_query.FetchXML=<attribute name='name'/>").get(0);
        // The key of a table outside the known list is still printed as table_id and holds the
        // created Id.
        assertEquals(id, row.get("new_project_id"));
    }

    @Test
    void readLockedCommandGivesTheAttributeRows() throws Exception {
        List<Map<String, String>> rows = run(url, "ReadLockedCommand", "entityset=contact");
        assertEquals("Customer", find(rows, "schemaname", "ParentCustomerId_LogicalName").get("type"));
        assertEquals("account\ncontact", find(rows, "schemaname", "ParentCustomerId_LogicalName").get("values"));
        // FullName is reported as read-only.
        assertEquals("true", find(rows, "schemaname", "FullName").get("readonly"));
    }

    @Test
    void wrongPasswordEndsInTheServersError() {
        OperationException e = assertThrows(OperationException.class,
            () -> run(url, "ListColumns", "table=account", "_connection.password=wrong"));
        assertTrue(e.getMessage().contains("The user name or password is incorrect"), e.getMessage());
    }

    @Test
    void expiredTokenIsRenewedOnceAndTheOperationSucceeds() throws Exception {
        String port = "" + freePort(), server = "http://127.0.0.1:" + port;
        // This server issues tokens that expire after one second.
        CrmStandIn shortTokens = CrmStandIn.start(Map.of("port", port, "tokenSeconds", "1"));
        try {
            // The client trusts a token an hour past the expiry it was told, so only the server refuses it.
            String offset = "_connection.expiredoffsettime=3600";
            assertFalse(run(server, "ListColumns", "table=account", offset).isEmpty());
            // Sign-in data is cached under server;user;password.
            String key = server + ";admin;admin";
            String first = CacheManager.getInstance().get(key).get("_securitydata");
            // Waiting 1.3 seconds outlives the one-second token, so the next call is refused by
            // the server and must sign in again; a changed _securitydata shows the renewal.
            Thread.sleep(1300);
            assertEquals("Picklist", find(run(server, "ReadLockedCommand", "entityset=account", offset), "schemaname", "IndustryCode").get("type"));
            String second = CacheManager.getInstance().get(key).get("_securitydata");
            assertNotEquals(first, second);
            Thread.sleep(1300);
            // A third expiry is renewed the same way, and the select still returns all three
            // accounts.
            assertEquals(3, run(server, "ExecuteSelect", "table=account", offset, "_query.FetchXML=<attribute name='name'/>").size());
            assertNotEquals(second, CacheManager.getInstance().get(key).get("_securitydata"));
        } finally {
            shortTokens.stop();
        }
    }

    @Test
    void metadataParserReadsASmallDocument() throws Exception {
        String xml = Files.readString(Path.of("src/test/resources/crm-metadata.xml"));
        Map<String, AttributeInfo> byName = new LinkedHashMap<>();
        for (AttributeInfo a : new EntityMetadataParser().parse(xml)) byName.put(a.logicalName, a);
        // The parser keeps the attributes in document order.
        assertEquals(List.of("accountid", "name", "revenue", "statuscode", "primarycontactid"), new ArrayList<>(byName.keySet()));
        assertEquals("true", byName.get("accountid").primaryKey);
        assertEquals(36, byName.get("accountid").maxLength);
        assertEquals("true", byName.get("name").readOnly);
        assertEquals(160, byName.get("name").maxLength);
        assertEquals("Account Name", byName.get("name").displayName);
        assertEquals(2, byName.get("revenue").precision);
        assertEquals(7, byName.get("revenue").rangeValue);
        // Options from the parser end with a newline, unlike the Values printed by ListColumns.
        assertEquals("Active\t1\t0\nInactive\t2\t1\n", byName.get("statuscode").options);
        assertTrue(byName.get("statuscode").description.startsWith("Reason. The StatusCode column should have one of the following values (Active, Inactive)"));
        assertEquals("contact\nlead\n", byName.get("primarycontactid").options);
        assertTrue(byName.get("primarycontactid").requiredMessage.contains("PrimaryContactId_LogicalName"));
        // Cut-off XML is reported as OperationException.
        assertThrows(OperationException.class, () -> new EntityMetadataParser().parse("<Attributes><Attribute>"));
        AttributeInfo typeCode = new EntityMetadataParser().parse("<EntityMetadata><Attributes><Attribute><AttributeType><Value>EntityName</Value></AttributeType>"
            + "<DisplayName><UserLocLabel><Label>Returned Type</Label></UserLocLabel></DisplayName><EntityLogicalName>savedquery</EntityLogicalName>"
            + "<LogicalName>returnedtypecode</LogicalName><SchemaName>ReturnedTypeCode</SchemaName><ValidForRead>true</ValidForRead></Attribute></Attributes></EntityMetadata>").get(0);
        // An EntityName attribute comes out as String with a maximum length of 64.
        assertEquals(List.of("String", 64), List.of(typeCode.attributeType, typeCode.maxLength));
    }
}
