/*
 * Drives each CRM write operation through CrmProgramTest.run against one CrmStandIn shared by the
 * class, then checks the outcome by reading back through ExecuteSelect or by reading the
 * LastResultInfo table in the in-memory H2 database. start must run before any test because url
 * carries the free port that both the CrmStandIn and run use, and stop shuts the server down after
 * all tests. run appends the LocalDatabase setting, so every operation and the sql and lastResults
 * helpers work on the same named database. Tests that need other server behaviour (short tokens, a
 * refused batch) start their own CrmStandIn on another free port and stop it in finally.
 */
package BelvoVik;

import static BelvoVik.CrmProgramTest.column;
import static BelvoVik.CrmProgramTest.find;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.CrmStandIn;

/** The CRM writes (insert, update, delete, associate, disassociate, upload) through the start's runtime against a stand-in of their own. */
class CrmWriteTest {
    /**
     * Named in-memory H2 URL; DB_CLOSE_DELAY=-1 keeps the database and its tables alive after each
     * connection closes, so what an operation wrote is still there when sql or lastResults opens a
     * new connection.
     */
    static final String DB = "jdbc:h2:mem:crmwrite;DB_CLOSE_DELAY=-1";
    static CrmStandIn standIn;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        url = "http://127.0.0.1:" + CrmProgramTest.freePort();
        standIn = CrmStandIn.start(Map.of("port", url.substring(url.lastIndexOf(':') + 1)));
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /**
     * Copies args into an ArrayList because List.of is fixed-size, appends the LocalDatabase
     * setting last and hands everything to CrmProgramTest.run with the shared url; each result row
     * comes back as a column-to-value map.
     */
    static List<Map<String, String>> run(String... args) throws OperationException {
        List<String> all = new ArrayList<>(List.of(args));
        all.add("_connection.LocalDatabase=" + DB);
        return CrmProgramTest.run(url, all.toArray(new String[0]));
    }

    /**
     * fetch is only the inner FetchXML, the attribute and filter elements, as the callers pass it.
     */
    static List<Map<String, String>> select(String table, String fetch) throws OperationException {
        return run("ExecuteSelect", "table=" + table, "_query.FetchXML=" + fetch);
    }

    /**
     * Returns the message of the OperationException the operation must throw; assertThrows fails
     * the test if run returns normally.
     */
    static String error(String... args) {
        return assertThrows(OperationException.class, () -> run(args)).getMessage();
    }

    /**
     * Runs the statements in order on one fresh connection to DB; the Statement objects are not
     * closed one by one but go with the connection.
     */
    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(DB)) {
            for (String s : statements) c.createStatement().execute(s);
        }
    }

    /** LastResultInfo as "id success code" lines. */
    static List<String> lastResults() throws Exception {
        List<String> out = new ArrayList<>();
        // No ORDER BY, so rows come back in the table's own order; the tests compare them as
        // ordered lists and so expect the order in which the records were sent.
        try (Connection c = DriverManager.getConnection(DB);
             ResultSet r = c.createStatement().executeQuery("SELECT \"Id\", \"Success\", \"ErrorStatusCode\" FROM \"LastResultInfo\"")) {
            while (r.next()) out.add(r.getString(1) + " " + r.getString(2) + " " + r.getString(3));
        }
        return out;
    }

    @Test
    void insertUpsertAndRefusals() throws Exception {
        // The generated Id of this account is kept for the upserts and lookups below.
        String id = run("ExecutePost", "table=account", "name=Acme", "industrycode=Retail", "AccountNumber=A-1").get(0).get("Id");
        Map<String, String> row = find(select("account", "<attribute name='accountid'/><attribute name='name'/><attribute name='industrycode'/>"), "name", "Acme");
        assertEquals(id, row.get("accountid"));
        assertEquals("Retail", row.get("industrycode"));

        // Upsert keyed on Id matches the existing account, so LastResultInfo holds exactly one
        // row: that Id, success true, code 0.
        run("ExecutePost", "table=account", "Id=" + id, "name=Acme Two", "_query.MSCRMISUpsert=true", "_query.MSCRMUpsertColumns=Id");
        assertEquals(List.of(id + " true 0"), lastResults());
        // Second upsert keys on AccountNumber A-1 and finds the same record without an Id; the
        // read below shows name kept as Acme Two while numberofemployees becomes 7.
        run("ExecutePost", "table=account", "AccountNumber=A-1", "NumberOfEmployees=7", "_query.MSCRMISUpsert=true", "_query.MSCRMUpsertColumns=AccountNumber");
        row = find(select("account", "<attribute name='accountid'/><attribute name='name'/><attribute name='numberofemployees'/>"), "accountid", id);
        assertEquals("Acme Two", row.get("name"));
        assertEquals("7", row.get("numberofemployees"));

        // Inserts are refused for a read-only column, for a state column mixed with other fields,
        // and for an industrycode outside the option list, whose message names the allowed values.
        assertTrue(error("ExecutePost", "table=account", "name=X", "CreatedOn=2024-01-01").contains("Could not update the read-only column CreatedOn."));
        assertTrue(error("ExecutePost", "table=account", "name=X", "StateCode=Active").contains("The StateCode was specified"));
        assertTrue(error("ExecutePost", "table=account", "name=X", "industrycode=Mining").contains("Accounting,Consulting,Retail"));
    }

    @Test
    void mergeChangesValuesAndStateGoesThroughSetState() throws Exception {
        // The filter limits the select to this one account, so get(0) below is that record.
        String id = "a0000000-0000-0000-0000-000000000003", fetch = "<attribute name='name'/><attribute name='revenue'/><attribute name='statuscode'/>"
            + "<filter><condition attribute='accountid' operator='eq' value='" + id + "'/></filter>";
        assertEquals(id, run("ExecuteMerge", "table=account", "Id=" + id, "name=Northwind Two", "revenue=12.5").get(0).get("Id"));
        // A merge carrying only StateCode and StatusCode goes out as SetState, seen in
        // ResponseName; the later read shows statuscode as Active.
        assertEquals("SetState", run("ExecuteMerge", "table=account", "Id=" + id, "StateCode=0", "StatusCode=1").get(0).get("ResponseName"));
        Map<String, String> row = select("account", fetch).get(0);
        assertEquals(List.of("Northwind Two", "12.5", "Active"), List.of(row.get("name"), row.get("revenue"), row.get("statuscode")));
        // Refusals: state columns mixed with another field, no Id at all, and an Id that matches
        // no account.
        assertTrue(error("ExecuteMerge", "table=account", "Id=" + id, "StateCode=0", "name=x").contains("You cannot include any other fields"));
        assertTrue(error("ExecuteMerge", "table=account", "name=x").contains("The Id column must be specified"));
        assertTrue(error("ExecuteMerge", "table=account", "Id=a0000000-0000-0000-0000-000000000009", "name=x").contains("Does Not Exist"));
    }

    @Test
    void mergeAndPostRenewAnExpiredTokenOnce() throws Exception {
        String port = "" + CrmProgramTest.freePort(), server = "http://127.0.0.1:" + port;
        // tokenSeconds 1 makes each token lapse within a second; this server has its own free port
        // and is stopped in finally.
        CrmStandIn shortTokens = CrmStandIn.start(Map.of("port", port, "tokenSeconds", "1"));
        try {
            // merge[4], the expiredoffsettime setting, is reused by the insert below.
            String[] merge = { "ExecuteMerge", "table=contact", "Id=c0000000-0000-0000-0000-000000000001", "lastname=Brooks", "_connection.expiredoffsettime=3600" };
            CrmProgramTest.run(server, merge);
            // Sleeping 1.3 seconds outlasts the 1-second token, so the next merge has to renew it
            // and still return the contact's Id.
            Thread.sleep(1300);
            assertEquals("c0000000-0000-0000-0000-000000000001", CrmProgramTest.run(server, merge).get(0).get("Id"));
            Thread.sleep(1300);
            // Same after a second lapse for an insert, whose new Id must be present.
            assertNotNull(CrmProgramTest.run(server, "ExecutePost", "table=contact", "lastname=Later", merge[4]).get(0).get("Id"));
        } finally {
            shortTokens.stop();
        }
    }

    @Test
    void deleteRecordsListMembersAndCampaignItems() throws Exception {
        // Inserts and deletes a contact; the repeat delete of the same Id must fail as missing.
        String id = run("ExecutePost", "table=contact", "lastname=Gone").get(0).get("Id");
        run("ExecuteDelete", "table=contact", "Id=" + id);
        assertFalse(column(select("contact", "<attribute name='lastname'/>"), "lastname").contains("Gone"));
        assertTrue(error("ExecuteDelete", "table=contact", "Id=" + id).contains("Does Not Exist"));

        // listmember takes a composite Id, two GUIDs joined by a pipe; a single GUID is refused
        // with the Id and PrimaryKey message.
        run("ExecuteDelete", "table=listmember", "Id=f0000000-0000-0000-0000-000000000001|c0000000-0000-0000-0000-000000000002");
        assertTrue(select("listmember", "<attribute name='listid'/>").isEmpty());
        assertTrue(error("ExecuteDelete", "table=listmember", "Id=f0000000-0000-0000-0000-000000000001").contains("Id and PrimaryKey must match"));

        // Adds contact ...0003 to the campaign so the CRM 4.0 delete below has an item to remove.
        run("ExecutePost", "table=campaignitem", "CampaignId_Id=90000000-0000-0000-0000-000000000001", "EntityId=c0000000-0000-0000-0000-000000000003");
        // The delete yields a second result row, hence get(1), whose ResponseName is
        // RemoveItemCampaign.
        assertEquals("RemoveItemCampaign", run("ExecuteDelete", "table=campaignitem",
            "Id=90000000-0000-0000-0000-000000000001|a0000000-0000-0000-0000-000000000002").get(1).get("ResponseName"));
        // CRM 4.0 removes it through RemoveCampaignItem
        String item = "Id=90000000-0000-0000-0000-000000000001|c0000000-0000-0000-0000-000000000003";
        // On the CRM 4.0 path the second row reports success true, the table is empty afterwards,
        // and a repeat delete reports Does Not Exist.
        assertEquals("true", run("ExecuteDelete", "table=campaignitem", item, "_connection.crmversion=CRM4.0").get(1).get("success"));
        assertTrue(select("campaignitem", "<attribute name='entityid'/>").isEmpty());
        assertTrue(error("ExecuteDelete", "table=campaignitem", item, "_connection.crmversion=CRM4.0").contains("Does Not Exist"));
    }

    @Test
    void associateAndDisassociateIn2011And40Shapes() throws Exception {
        // Selects two contacts, so column gives one parentcustomerid_id per contact.
        String fetch = "<attribute name='parentcustomerid'/><filter><condition attribute='contactid' operator='in'><value>c0000000-0000-0000-0000-000000000002</value><value>c0000000-0000-0000-0000-000000000004</value></condition></filter>";
        // 2011 shape: numbered #1 and #2 pairs of related id and logical name; the braced targetid
        // and the capitalized Contact are passed as they stand and accepted.
        String[] link = { "relationshipname=contact_customer_accounts", "targetid={a0000000-0000-0000-0000-000000000003}", "targetlogicalname=account",
            "relatedentityid#1=c0000000-0000-0000-0000-000000000004", "relatedentitylogicalname#1=Contact",
            "relatedentityid#2=c0000000-0000-0000-0000-000000000002", "relatedentitylogicalname#2=contact" };
        // Posts contact ...0004 so that it exists before it is linked.
        run("ExecutePost", "table=contact", "Id=c0000000-0000-0000-0000-000000000004", "lastname=Brook");
        // The operation name sits at index 0 and the link arguments follow, so the disassociate
        // call reuses the list by replacing that element.
        List<String> args = new ArrayList<>(List.of("AssociateRequest"));
        args.addAll(List.of(link));
        assertEquals("Associate", run(args.toArray(new String[0])).get(0).get("ResponseName"));
        // Both contacts now point at the target account.
        assertEquals(List.of("a0000000-0000-0000-0000-000000000003", "a0000000-0000-0000-0000-000000000003"), column(select("contact", fetch), "parentcustomerid_id"));
        args.set(0, "DisassociateRequest");
        run(args.toArray(new String[0]));
        // After disassociation only null parent values may remain.
        assertEquals(List.of(), column(select("contact", fetch), "parentcustomerid_id").stream().filter(v -> v != null).toList());

        // CRM 4.0 shape, chosen by crmversion: one unnumbered related id and logical name; the
        // responses are checked by type instead of ResponseName.
        String[] v4 = { "relationshipname=contact_customer_accounts", "targetid=a0000000-0000-0000-0000-000000000001", "targetlogicalname=account",
            "relatedentityid=c0000000-0000-0000-0000-000000000002", "relatedentitylogicalname=contact", "_connection.crmversion=CRM4.0" };
        args = new ArrayList<>(List.of("AssociateRequest"));
        args.addAll(List.of(v4));
        assertEquals("AssociateEntitiesResponse", run(args.toArray(new String[0])).get(0).get("type"));
        assertEquals("a0000000-0000-0000-0000-000000000001", select("contact", fetch).get(0).get("parentcustomerid_id"));
        args.set(0, "DisassociateRequest");
        assertEquals("DisassociateEntitiesResponse", run(args.toArray(new String[0])).get(0).get("type"));

        // Counts of numbered ids and names must match and be above zero, so two ids with one name
        // fail, as does a call with none; an unknown relationship is reported by its name.
        assertTrue(error("AssociateRequest", "relationshipname=x", "targetid=a", "targetlogicalname=account", "relatedentityid#1=b", "relatedentityid#2=c",
            "relatedentitylogicalname#1=contact").contains("must match and must be greater than 0"));
        assertTrue(error("DisassociateRequest", "relationshipname=x", "targetid=a", "targetlogicalname=account").contains("must match"));
        assertTrue(error("AssociateRequest", "relationshipname=nosuch", "targetid=a0000000-0000-0000-0000-000000000001", "targetlogicalname=account",
            "relatedentityid=c0000000-0000-0000-0000-000000000002", "relatedentitylogicalname=contact").contains("Could not find a relationship named nosuch"));
    }

    @Test
    void uploadStoresTheFileAsNoteAndAttachment() throws Exception {
        // The bytes include 0 and 0xff so the stored body shows that non-text bytes are kept.
        Path file = Files.createTempFile("upload", ".txt");
        Files.write(file, new byte[] { 'h', 'i', 0, (byte) 0xff });
        run("UploadDocument", "table=Annotation", "ObjectId=a0000000-0000-0000-0000-000000000002", "ObjectTable=account", "localFile=" + file, "Subject=Scan");
        Map<String, String> note = find(select("annotation", "<attribute name='subject'/><attribute name='documentbody'/><attribute name='objectid'/>"), "subject", "Scan");
        // The expected value is the Base64 form of the four bytes written above.
        assertEquals("aGkA/w==", note.get("documentbody"));
        assertEquals("a0000000-0000-0000-0000-000000000002", note.get("objectid_id"));
        // An Attachment needs no ObjectTable; the stored objectid logical name comes out as
        // activitypointer.
        run("UploadDocument", "table=Attachment", "ObjectId=60000000-0000-0000-0000-000000000001", "localFile=" + file, "FileName=scan.bin");
        Map<String, String> attachment = select("activitymimeattachment", "<attribute name='filename'/><attribute name='body'/><attribute name='objectid'/>").get(0);
        assertEquals(List.of("scan.bin", "aGkA/w==", "activitypointer"), List.of(attachment.get("filename"), attachment.get("body"), attachment.get("objectid_logicalname")));

        // The expected message is matched character for character, including the double space
        // before does.
        assertTrue(error("UploadDocument", "table=Annotation", "localFile=/no/such/file.txt").contains("The file \"/no/such/file.txt\"  does not exist."));
        assertTrue(error("UploadDocument", "table=Annotation", "localFile=" + file, "_connection.crmversion=CRM4.0").contains("not supported in CRM 4.0"));
    }

    @Test
    void bulkInsertUpdateAndDeleteOverMoreThanOneBatch() throws Exception {
        // Three source rows, the third carrying the Id of a contact that already exists.
        sql("CREATE TABLE NEWCONTACTS (LASTNAME VARCHAR(50), EMAILADDRESS1 VARCHAR(100), ID VARCHAR(36))",
            "INSERT INTO NEWCONTACTS VALUES ('Bulk1', 'b1@x.test', NULL), ('Bulk2', NULL, NULL), ('Bulk3', 'b3@x.test', 'c0000000-0000-0000-0000-000000000001')");
        // batchsize 2 splits the three rows into batches of 2 and 1, so the results must span both
        // batches.
        run("ExecutePost", "table=contact", "_query.INSERTSELECT=INSERT INTO contact SELECT * FROM NEWCONTACTS", "_connection.batchsize=2");
        List<String> results = lastResults();
        assertEquals(3, results.size());
        assertTrue(results.get(0).endsWith(" true 0") && results.get(1).endsWith(" true 0"), results.toString());
        // The row with an existing Id fails with this code, and only Bulk1 and Bulk2 are created.
        assertEquals("c0000000-0000-0000-0000-000000000001 false -2147220989", results.get(2));
        assertEquals(List.of("Bulk1", "Bulk2"), column(select("contact", "<attribute name='lastname'/><filter><condition attribute='lastname' operator='like' value='Bulk%'/></filter>"), "lastname"));
        // The generated Ids, the first word of each result line, drive the update and delete
        // steps.
        String bulk1 = results.get(0).split(" ")[0], bulk2 = results.get(1).split(" ")[0];

        // Updates by Id: the two new contacts plus an Id no contact has, which fails with its own
        // code while the results keep source order.
        sql("CREATE TABLE UPD (ID VARCHAR(36), FIRSTNAME VARCHAR(50))",
            "INSERT INTO UPD VALUES ('" + bulk1 + "', 'One'), ('" + bulk2 + "', 'Two'), ('c0000000-0000-0000-0000-000000000009', 'Nobody')");
        run("ExecuteMerge", "table=contact", "_query.UPDATESELECT=UPDATE contact SELECT * FROM UPD", "_connection.batchsize=2");
        assertEquals(List.of(bulk1 + " true 0", bulk2 + " true 0", "c0000000-0000-0000-0000-000000000009 false -2147220969"), lastResults());
        assertEquals(List.of("One", "Two"), column(select("contact", "<attribute name='firstname'/><filter><condition attribute='lastname' operator='like' value='Bulk%'/></filter>"), "firstname"));

        sql("CREATE TABLE DEL (ID VARCHAR(36))", "INSERT INTO DEL VALUES ('" + bulk1 + "'), ('" + bulk2 + "')");
        // batchsize 1 sends each Id alone, so two batches.
        run("ExecuteDelete", "table=contact", "_query.DELETESELECT=SELECT * FROM DEL", "_connection.batchsize=1");
        assertEquals(List.of(bulk1 + " true 0", bulk2 + " true 0"), lastResults());
        assertTrue(select("contact", "<attribute name='lastname'/><filter><condition attribute='lastname' operator='like' value='Bulk%'/></filter>").isEmpty());
        // listmember refuses bulk delete, and bulk update is refused when crmversion is CRM2011.
        assertTrue(error("ExecuteDelete", "table=listmember", "_query.DELETESELECT=SELECT * FROM DEL").contains("does not support BULK operations"));
        assertTrue(error("ExecuteMerge", "table=contact", "_query.UPDATESELECT=SELECT * FROM DEL", "_connection.crmversion=CRM2011").contains("not supported in CRM 4.0 and 2011"));
    }

    @Test
    void bulkRefusesAStateChangeMixedWithOtherColumns() throws Exception {
        // The single row sets a state column together with LASTNAME, which bulk insert refuses
        // just as a single insert is refused.
        sql("CREATE TABLE MIXED (STATUSCODE VARCHAR(10), LASTNAME VARCHAR(50))", "INSERT INTO MIXED VALUES ('Inactive', 'Mixed')");
        assertTrue(error("ExecutePost", "table=contact", "_query.INSERTSELECT=INSERT INTO contact SELECT * FROM MIXED").contains("The StatusCode was specified"));
    }

    @Test
    void bulkDeleteOfTheListTableWithAnEmptyId() throws Exception {
        String list = run("ExecutePost", "table=list", "listname=News").get(0).get("Id");
        // A real list Id plus a NULL row: the list is deleted and the NULL row gives a result with
        // an empty Id, false and code 0.
        sql("CREATE TABLE DELLIST (ID VARCHAR(36))", "INSERT INTO DELLIST VALUES ('" + list + "'), (NULL)");
        run("ExecuteDelete", "table=list", "_query.DELETESELECT=SELECT * FROM DELLIST");
        assertEquals(List.of(list + " true 0", " false 0"), lastResults());
    }

    @Test
    void bulkRetryAfterAnExpiredTokenReportsEachRecordOnce() throws Exception {
        // Each entry holds the operation, the VALUES for RETRY, a lastname to count afterwards,
        // and from index 3 on the extra arguments; the insert has null Ids while upsert and update
        // target two existing contacts.
        String[][] ops = { { "ExecutePost", "(NULL, 'Retry1'), (NULL, 'Retry2')", "Retry1", "_query.INSERTSELECT=INSERT INTO contact SELECT * FROM RETRY" },
            { "ExecutePost", "('c0000000-0000-0000-0000-000000000001', 'Brook'), ('c0000000-0000-0000-0000-000000000003', 'Dunn')", "Brook",
                "_query.MSCRMISUpsert=true", "_query.UPSERTSELECT=UPSERT INTO contact SELECT * FROM RETRY" },
            { "ExecuteMerge", "('c0000000-0000-0000-0000-000000000001', 'Brook'), ('c0000000-0000-0000-0000-000000000003', 'Dunn')", "Brook",
                "_query.UPDATESELECT=UPDATE contact SELECT * FROM RETRY" } };
        for (String[] op : ops) {
            String port = "" + CrmProgramTest.freePort(), server = "http://127.0.0.1:" + port;
            // the second batch is refused as if the token had expired, so the operation signs in again and goes on from that batch
            CrmStandIn expiring = CrmStandIn.start(Map.of("port", port, "expireBatch", "2"));
            try {
                sql("CREATE TABLE RETRY (ID VARCHAR(36), LASTNAME VARCHAR(50))", "INSERT INTO RETRY VALUES " + op[1]);
                // batchsize 1 gives one record per batch, so the refused second batch holds
                // exactly the second record.
                List<String> args = new ArrayList<>(List.of(op[0], "table=contact", "_connection.batchsize=1", "_connection.LocalDatabase=" + DB));
                args.addAll(List.of(op).subList(3, op.length));
                CrmProgramTest.run(server, args.toArray(new String[0]));
                List<String> results = lastResults();
                // Exactly two results, both successful, and the lastname appears on exactly one
                // contact, so the retried record was neither reported twice nor written twice.
                assertEquals(2, results.size(), results.toString());
                assertTrue(results.stream().allMatch(r -> r.endsWith(" true 0")), results.toString());
                assertEquals(1, CrmProgramTest.run(server, "ExecuteSelect", "table=contact", "_connection.LocalDatabase=" + DB,
                    "_query.FetchXML=<attribute name='lastname'/><filter><condition attribute='lastname' operator='eq' value='" + op[2] + "'/></filter>").size());
            } finally {
                expiring.stop();
            }
        }
    }
}
