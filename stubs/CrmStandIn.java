/*
 * CRM server stand-in. This is NOT a CRM server: it is a small test program that keeps a few
 * entities in memory and answers the SOAP requests the CRM program in src/main sends (sign-in,
 * entity and attribute metadata, fetch and retrieve-multiple with paging, create, update, delete,
 * set state, execute and execute-multiple), from its stored data.
 *
 * Start:  java stubs/CrmStandIn.java port=8555 [user=admin] [password=admin] [tokenSeconds=3600] [expireBatch=n]
 * It listens on 127.0.0.1 only. Tests start it in-process through start(Map).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrmStandIn {

    /** entity | SchemaName | primary key | primary name | attributes (SchemaName:Type[:extra[:ro]]). */
    static final String[] SCHEMA = {
        "account|Account|accountid|name|AccountId:PrimaryKey,Name:String:160,AccountNumber:String:20,"
            + "IndustryCode:Picklist:1=Accounting;2=Consulting;3=Retail,Revenue:Money,NumberOfEmployees:Integer,"
            + "PrimaryContactId:Lookup:contact,StateCode:State:0=Active;1=Inactive,"
            + "StatusCode:Status:1=Active@0;2=Inactive@1,CreatedOn:DateTime::ro",
        "contact|Contact|contactid|fullname|ContactId:PrimaryKey,FirstName:String:50,LastName:String:50,"
            + "FullName:String:160:ro,EMailAddress1:String:100,ParentCustomerId:Customer:account;contact,"
            + "BirthDate:DateTime,StateCode:State:0=Active;1=Inactive,StatusCode:Status:1=Active@0;2=Inactive@1,ModifiedOn:DateTime::ro",
        "annotation|Annotation|annotationid|subject|AnnotationId:PrimaryKey,Subject:String:500,NoteText:Memo:100000,"
            + "FileName:String:255,MimeType:String:256,DocumentBody:Memo:1073741823,IsDocument:Boolean,"
            + "ObjectId:Lookup:account;contact,ObjectTypeCode:String:64",
        "activitymimeattachment|ActivityMimeAttachment|activitymimeattachmentid|filename|ActivityMimeAttachmentId:PrimaryKey,"
            + "ObjectId:Lookup:activitypointer,ObjectTypeCode:String:64,FileName:String:255,MimeType:String:256,"
            + "Subject:String:2000,Body:Memo:1073741823",
        "listmember|ListMember|listmemberid|listmemberid|ListMemberId:PrimaryKey,ListId:Lookup:list,"
            + "EntityId:Lookup:account;contact",
        "campaignitem|CampaignItem|campaignitemid|campaignitemid|CampaignItemId:PrimaryKey,CampaignId:Lookup:campaign,"
            + "EntityId:UniqueIdentifier,EntityType:String:64",
        "organization|Organization|organizationid|name|OrganizationId:PrimaryKey,Name:String:160,PricingDecimalPrecision:Integer",
        "activitypointer|ActivityPointer|activityid|subject|ActivityId:PrimaryKey,Subject:String:200,ActivityTypeCode:String:64",
        "list|List|listid|listname|ListId:PrimaryKey,ListName:String:128",
        "new_project|new_Project|new_projectid|new_name|new_ProjectId:PrimaryKey,new_Name:String:100,new_AccountId:Lookup:account",
    };

    /** entity | name=value,... (lookups hold the referenced id). */
    static final String[] SEED = {
        "account|accountid=a0000000-0000-0000-0000-000000000001,name=Contoso,accountnumber=C-001,industrycode=2,revenue=150000.00,"
            + "numberofemployees=120,primarycontactid=c0000000-0000-0000-0000-000000000001,statecode=0,statuscode=1,createdon=2024-01-05T09:00:00Z",
        "account|accountid=a0000000-0000-0000-0000-000000000002,name=Fabrikam,accountnumber=F-002,industrycode=1,revenue=98000.50,"
            + "numberofemployees=45,statecode=0,statuscode=1,createdon=2024-02-11T10:30:00Z",
        "account|accountid=a0000000-0000-0000-0000-000000000003,name=Northwind,accountnumber=N-003,industrycode=3,revenue=7200.00,"
            + "numberofemployees=8,statecode=1,statuscode=2,createdon=2024-03-20T14:15:00Z",
        "contact|contactid=c0000000-0000-0000-0000-000000000001,firstname=Ada,lastname=Brook,fullname=Ada Brook,"
            + "emailaddress1=ada@contoso.test,parentcustomerid=a0000000-0000-0000-0000-000000000001,statecode=0,statuscode=1",
        "contact|contactid=c0000000-0000-0000-0000-000000000002,firstname=Ben,lastname=Carter,fullname=Ben Carter,"
            + "emailaddress1=ben@fabrikam.test,parentcustomerid=a0000000-0000-0000-0000-000000000002,statecode=0,statuscode=1",
        "contact|contactid=c0000000-0000-0000-0000-000000000003,firstname=Cleo,lastname=Dunn,fullname=Cleo Dunn,"
            + "emailaddress1=cleo@contoso.test,parentcustomerid=a0000000-0000-0000-0000-000000000001,statecode=0,statuscode=1",
        "annotation|annotationid=d0000000-0000-0000-0000-000000000001,subject=Kick-off,notetext=First meeting,isdocument=0,"
            + "objectid=a0000000-0000-0000-0000-000000000001,objecttypecode=account",
        "listmember|listmemberid=e0000000-0000-0000-0000-000000000001,listid=f0000000-0000-0000-0000-000000000001,"
            + "entityid=c0000000-0000-0000-0000-000000000002",
        "campaignitem|campaignitemid=b0000000-0000-0000-0000-000000000001,campaignid=90000000-0000-0000-0000-000000000001,"
            + "entityid=a0000000-0000-0000-0000-000000000002,entitytype=account",
        "organization|organizationid=70000000-0000-0000-0000-000000000001,name=Stand-in Organization,pricingdecimalprecision=4",
        "activitypointer|activityid=60000000-0000-0000-0000-000000000001,subject=Quarterly report,activitytypecode=email",
    };

    static final String EXPIRED = "The security context token is expired or is not valid";

    /** One attribute of an entity. */
    static class Attr {
        String logical, schema, type, extra;
        boolean readOnly;
        Map<String, String> options = new LinkedHashMap<>(); // value -> label (status: label@state)
    }

    /** One entity: its attributes and its rows (attribute logical name -> value). */
    static class Entity {
        String logical, schema, key, primaryName;
        Map<String, Attr> attrs = new LinkedHashMap<>();
        List<Map<String, String>> rows = new ArrayList<>();
    }

    final Map<String, Entity> entities = new LinkedHashMap<>();
    /** The tokens the sign-in handed out, with their expiry. */
    final Map<String, Instant> tokens = new HashMap<>();
    final Map<String, String> settings;
    /** The execute-multiple requests so far; the one numbered expireBatch is refused as if its token had expired. */
    int batches;
    HttpServer server;

    CrmStandIn(Map<String, String> settings) {
        this.settings = settings;
        for (String line : SCHEMA) {
            String[] p = line.split("\\|");
            Entity e = new Entity();
            e.logical = p[0]; e.schema = p[1]; e.key = p[2]; e.primaryName = p[3];
            for (String spec : p[4].split(",")) {
                String[] s = spec.split(":", -1);
                Attr a = new Attr();
                a.schema = s[0]; a.logical = s[0].toLowerCase(); a.type = s[1];
                a.extra = s.length > 2 ? s[2] : "";
                a.readOnly = s.length > 3 && s[3].equals("ro");
                if (a.type.equals("Picklist") || a.type.equals("State") || a.type.equals("Status"))
                    for (String o : a.extra.split(";")) a.options.put(o.split("=")[0], o.split("=")[1]);
                e.attrs.put(a.logical, a);
            }
            entities.put(e.logical, e);
        }
        for (String line : SEED) {
            String[] p = line.split("\\|");
            Map<String, String> row = new LinkedHashMap<>();
            for (String kv : p[1].split(",")) row.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            entities.get(p[0]).rows.add(row);
        }
    }

    String setting(String name, String def) {
        return settings.getOrDefault(name, def);
    }

    /** Starts a stand-in on 127.0.0.1 with the given settings (port, user, password, tokenSeconds). */
    public static CrmStandIn start(Map<String, String> settings) throws IOException {
        CrmStandIn s = new CrmStandIn(settings);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(s.setting("port", "8555"))), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new HashMap<>();
        for (String a : args) settings.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        start(settings);
        System.out.println("CRM stand-in listening on 127.0.0.1:" + settings.getOrDefault("port", "8555"));
    }

    // ---------------------------------------------------------------- HTTP and SOAP

    void handle(HttpExchange ex) throws IOException {
        String answer;
        int status = 200;
        try {
            Document doc = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Element body = first(doc.getDocumentElement(), "Body");
            Element request = children(body).get(0);
            String message = request.getLocalName();
            // The table list is answered without a token: ListColumns asks for it before it signs in.
            if (!message.equals("SignIn") && !message.equals("RetrieveAllEntities"))
                checkToken(doc.getDocumentElement());
            answer = answer(message, request);
        } catch (Exception e) {
            status = 500;
            answer = "<Fault><faultcode>Server</faultcode><faultstring>" + esc(String.valueOf(e.getMessage())) + "</faultstring></Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body>"
            + answer + "</Body></Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers one request by its message name; the write requests join this table. */
    String answer(String message, Element request) throws Exception {
        switch (message) {
            case "SignIn": return signIn(request);
            case "RetrieveAllEntities": return allEntities();
            case "RetrieveEntity": return entityMetadata(entity(text(request, "LogicalName")));
            case "Fetch": return "<FetchResponse>" + fetch(parse(text(request, "fetchXml")).getDocumentElement()) + "</FetchResponse>";
            case "RetrieveMultiple": return "<RetrieveMultipleResponse>" + retrieveMultiple(first(request, "query")) + "</RetrieveMultipleResponse>";
            case "Create": return "<CreateResponse><CreateResult>" + create(first(request, "entity")) + "</CreateResult></CreateResponse>";
            case "Update": update(first(request, "entity")); return "<UpdateResponse/>";
            case "Delete": delete(text(request, "entityName"), text(request, "id")); return "<DeleteResponse/>";
            case "Execute": return execute(request);
            default: throw new IllegalArgumentException("The request " + message + " is not supported.");
        }
    }

    void checkToken(Element envelope) {
        String value = null;
        for (String name : new String[] { "CrmTicket", "BinarySecurityToken" }) {
            NodeList l = envelope.getElementsByTagNameNS("*", name);
            if (l.getLength() > 0) value = l.item(0).getTextContent();
        }
        Instant expires = value == null ? null : tokens.get(value);
        if (expires == null || Instant.now().isAfter(expires))
            throw new IllegalStateException(EXPIRED + ".");
    }

    String signIn(Element request) {
        String user = text(request, "UserName");
        if (!setting("user", "admin").equals(user) || !setting("password", "admin").equals(text(request, "Password")))
            throw new IllegalArgumentException("The user name or password is incorrect.");
        Instant expires = Instant.now().plusSeconds(Long.parseLong(setting("tokenSeconds", "3600")));
        String id = UUID.randomUUID().toString();
        tokens.put(id, expires);
        return "<SignInResponse><Token>" + id + "</Token><ExpiresOn>" + expires + "</ExpiresOn></SignInResponse>";
    }

    Entity entity(String name) {
        Entity e = name == null ? null : entities.get(name.toLowerCase());
        if (e == null) throw new IllegalArgumentException("Could not find entity with name '" + name + "'.");
        return e;
    }

    // ---------------------------------------------------------------- metadata (CRM 4.0 shape)

    String allEntities() {
        StringBuilder b = new StringBuilder("<RetrieveAllEntitiesResponse><CrmMetadata>");
        for (Entity e : entities.values())
            b.append("<EntityMetadata><LogicalName>").append(e.logical).append("</LogicalName><SchemaName>").append(e.schema)
                .append("</SchemaName>").append(label("DisplayName", e.schema)).append("</EntityMetadata>");
        return b.append("</CrmMetadata></RetrieveAllEntitiesResponse>").toString();
    }

    static String label(String element, String text) {
        return "<" + element + "><UserLocLabel><Label>" + esc(text) + "</Label></UserLocLabel></" + element + ">";
    }

    String entityMetadata(Entity e) {
        StringBuilder b = new StringBuilder("<RetrieveEntityResponse><EntityMetadata><LogicalName>" + e.logical
            + "</LogicalName><SchemaName>" + e.schema + "</SchemaName><PrimaryKey>" + e.key + "</PrimaryKey><Attributes>");
        for (Attr a : e.attrs.values()) {
            boolean key = a.type.equals("PrimaryKey");
            b.append("<Attribute><AttributeType><Value>").append(a.type).append("</Value></AttributeType>")
                .append(label("Description", "The " + a.schema + " of the " + e.schema + "."))
                .append(label("DisplayName", a.schema))
                .append("<EntityLogicalName>").append(e.logical).append("</EntityLogicalName><LogicalName>").append(a.logical)
                .append("</LogicalName><SchemaName>").append(a.schema).append("</SchemaName><ValidForCreate>").append(!a.readOnly)
                .append("</ValidForCreate><ValidForRead>true</ValidForRead><ValidForUpdate>").append(!a.readOnly && !key)
                .append("</ValidForUpdate>");
            switch (a.type) {
                case "String": case "Memo":
                    b.append("<MaxLength>").append(a.extra).append("</MaxLength>");
                    break;
                case "Money": case "Decimal": case "Float":
                    b.append("<Precision>2</Precision><PrecisionSource>0</PrecisionSource><MinValue>-1000000000</MinValue><MaxValue>1000000000</MaxValue>");
                    break;
                case "Integer":
                    b.append("<MinValue>-2147483648</MinValue><MaxValue>2147483647</MaxValue>");
                    break;
                case "Lookup": case "Customer": case "Owner":
                    b.append("<Targets>");
                    for (String t : a.extra.split(";")) b.append("<Target>").append(t).append("</Target>");
                    b.append("</Targets>");
                    break;
                case "Picklist": case "State": case "Status":
                    String kind = a.type.equals("Picklist") ? "Option" : a.type + "Option";
                    b.append("<Options>");
                    for (Map.Entry<String, String> o : a.options.entrySet()) {
                        String[] ls = o.getValue().split("@");
                        b.append("<").append(kind).append("><Value>").append(o.getKey()).append("</Value>")
                            .append(label("Label", ls[0])).append(ls.length > 1 ? "<State>" + ls[1] + "</State>" : "")
                            .append("</").append(kind).append(">");
                    }
                    b.append("</Options>");
                    break;
                default:
            }
            b.append("</Attribute>");
        }
        return b.append("</Attributes></EntityMetadata></RetrieveEntityResponse>").toString();
    }

    // ---------------------------------------------------------------- queries

    /** A filter: and/or over conditions and nested filters. */
    static class Filter {
        boolean or;
        List<String[]> conditions = new ArrayList<>(); // attribute, operator, values...
        List<Filter> filters = new ArrayList<>();

        boolean test(Map<String, String> row) {
            for (String[] c : conditions)
                if (cond(row.get(c[0].toLowerCase()), c) == or) return or;
            for (Filter f : filters)
                if (f.test(row) == or) return or;
            return !or;
        }

        static boolean cond(String v, String[] c) {
            String arg = c.length > 2 ? c[2] : null;
            switch (c[1]) {
                case "null": return v == null;
                case "not-null": return v != null;
                case "eq": return arg.equalsIgnoreCase(v);
                case "ne": return !arg.equalsIgnoreCase(v);
                case "in": return v != null && Arrays.stream(c, 2, c.length).anyMatch(v::equalsIgnoreCase);
                case "like": return v != null && v.toLowerCase().matches(arg.toLowerCase().replace("%", ".*").replace("_", "."));
                case "gt": return v != null && compare(v, arg) > 0;
                case "ge": return v != null && compare(v, arg) >= 0;
                case "lt": return v != null && compare(v, arg) < 0;
                case "le": return v != null && compare(v, arg) <= 0;
                default: throw new IllegalArgumentException("The condition operator " + c[1] + " is not supported.");
            }
        }

        static int compare(String a, String b) {
            try {
                return new java.math.BigDecimal(a).compareTo(new java.math.BigDecimal(b));
            } catch (NumberFormatException e) {
                return a.compareToIgnoreCase(b);
            }
        }
    }

    static final Map<String, String> QE_OPERATORS = Map.of("Equal", "eq", "NotEqual", "ne", "Like", "like", "In", "in",
        "GreaterThan", "gt", "GreaterEqual", "ge", "LessThan", "lt", "LessEqual", "le", "Null", "null", "NotNull", "not-null");

    /** Runs FetchXML: entity, attributes, filters, orders, inner/outer link-entities, count, page. */
    String fetch(Element fetch) throws Exception {
        Element entityEl = first(fetch, "entity");
        Entity e = entity(entityEl.getAttribute("name"));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : e.rows) {
            if (!fetchFilters(entityEl).test(row)) continue;
            List<Map<String, String>> joined = new ArrayList<>();
            joined.add(project(e, row, attributes(entityEl), ""));
            for (Element link : children(entityEl, "link-entity"))
                joined = join(joined, row, link);
            rows.addAll(joined);
        }
        for (Element order : children(entityEl, "order"))
            sort(rows, order.getAttribute("attribute"), "true".equals(order.getAttribute("descending")));
        return page(e, rows, fetch.getAttribute("count"), fetch.getAttribute("page"), fetch.getAttribute("paging-cookie"));
    }

    Filter fetchFilters(Element parent) {
        Filter all = new Filter();
        for (Element f : children(parent, "filter")) all.filters.add(fetchFilter(f));
        return all;
    }

    Filter fetchFilter(Element el) {
        Filter f = new Filter();
        f.or = "or".equals(el.getAttribute("type"));
        for (Element c : children(el, "condition")) {
            List<String> parts = new ArrayList<>(List.of(c.getAttribute("attribute"), c.getAttribute("operator")));
            if (c.hasAttribute("value")) parts.add(c.getAttribute("value"));
            for (Element v : children(c, "value")) parts.add(v.getTextContent());
            f.conditions.add(parts.toArray(new String[0]));
        }
        for (Element sub : children(el, "filter")) f.filters.add(fetchFilter(sub));
        return f;
    }

    /** Joins the link-entity's matching rows (and its nested links) to each of the rows so far; outer keeps unmatched ones. */
    List<Map<String, String>> join(List<Map<String, String>> left, Map<String, String> parent, Element link) {
        Entity le = entity(link.getAttribute("name"));
        String alias = link.hasAttribute("alias") ? link.getAttribute("alias") : le.logical;
        String to = parent.get(link.getAttribute("to"));
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> l : left) {
            boolean matched = false;
            for (Map<String, String> r : le.rows) {
                if (to == null || !to.equalsIgnoreCase(r.get(link.getAttribute("from"))) || !fetchFilters(link).test(r)) continue;
                Map<String, String> m = new LinkedHashMap<>(l);
                m.putAll(project(le, r, attributes(link), alias + "."));
                List<Map<String, String>> nested = List.of(m);
                for (Element inner : children(link, "link-entity"))
                    nested = join(nested, r, inner);
                out.addAll(nested);
                matched = true;
            }
            if (!matched && "outer".equals(link.getAttribute("link-type"))) out.add(l);
        }
        return out;
    }

    /** The attributes a FetchXML entity or link-entity names. */
    static List<String> attributes(Element parent) {
        return children(parent, "attribute").stream().map(a -> a.getAttribute("name")).toList();
    }

    /** The named attributes of a row under their result names; all when none are named. */
    Map<String, String> project(Entity e, Map<String, String> row, List<String> names, String prefix) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String a : e.attrs.keySet()) {
            boolean wanted = names.isEmpty() || names.stream().anyMatch(a::equalsIgnoreCase);
            if (wanted && row.get(a) != null) out.put(prefix + a, row.get(a));
        }
        out.put("\u0000entity:" + prefix, e.logical);
        out.put("\u0000id:" + prefix, row.get(e.key));
        return out;
    }

    /** Runs a QueryExpression: ColumnSet, Criteria, Orders and PageInfo over one entity. */
    String retrieveMultiple(Element query) throws Exception {
        Entity e = entity(text(query, "EntityName"));
        Element criteria = first(query, "Criteria");
        List<String> names = new ArrayList<>();
        Element columns = first(query, "ColumnSet");
        if (columns != null)
            collect(columns, "Attribute", names);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : e.rows)
            if (criteria == null || qeFilter(criteria).test(row))
                rows.add(project(e, row, names, ""));
        Element orders = first(query, "Orders");
        if (orders != null)
            for (Element o : children(orders, "Order"))
                sort(rows, text(o, "AttributeName").toLowerCase(), "Descending".equals(text(o, "OrderType")));
        Element pageInfo = first(query, "PageInfo");
        return page(e, rows, pageInfo == null ? null : text(pageInfo, "Count"), pageInfo == null ? null : text(pageInfo, "PageNumber"),
            pageInfo == null ? null : text(pageInfo, "PagingCookie"));
    }

    /** Sorts the result rows by one attribute. */
    static void sort(List<Map<String, String>> rows, String attribute, boolean descending) {
        Comparator<Map<String, String>> c = Comparator.comparing(r -> r.getOrDefault(attribute, ""), Filter::compare);
        rows.sort(descending ? c.reversed() : c);
    }

    Filter qeFilter(Element el) {
        Filter f = new Filter();
        f.or = "Or".equals(text(el, "FilterOperator"));
        Element conditions = first(el, "Conditions");
        if (conditions != null)
            for (Element c : children(conditions, "Condition")) {
                String op = QE_OPERATORS.get(text(c, "Operator"));
                List<String> parts = new ArrayList<>(List.of(text(c, "AttributeName"), op == null ? text(c, "Operator") : op));
                Element values = first(c, "Values");
                if (values != null) for (Element v : children(values, "Value")) parts.add(v.getTextContent());
                f.conditions.add(parts.toArray(new String[0]));
            }
        Element filters = first(el, "Filters");
        if (filters != null) for (Element sub : children(filters, "Filter")) f.filters.add(qeFilter(sub));
        return f;
    }

    /**
     * Cuts one page out of the rows and writes it as a resultset with morerecords and a paging
     * cookie. A cookie from the page before makes the page start after its last row.
     */
    String page(Entity e, List<Map<String, String>> rows, String count, String page, String cookie) throws Exception {
        int size = count == null || count.isEmpty() ? 5000 : Integer.parseInt(count);
        int number = page == null || page.isEmpty() ? 1 : Integer.parseInt(page);
        int from = Math.min((number - 1) * size, rows.size());
        if (cookie != null && !cookie.isEmpty()) {
            String last = children(parse(cookie).getDocumentElement()).get(0).getAttribute("last");
            for (int i = 0; i < rows.size(); i++)
                if (last.equalsIgnoreCase(rows.get(i).get("\u0000id:"))) from = i + 1;
        }
        int to = Math.min(from + size, rows.size());
        List<Map<String, String>> part = rows.subList(from, to);
        String next = part.isEmpty() ? "" : "<cookie page=\"" + number + "\"><" + e.key + " last=\"" + part.get(part.size() - 1).get("\u0000id:")
            + "\" first=\"" + part.get(0).get("\u0000id:") + "\" /></cookie>";
        StringBuilder b = new StringBuilder("<resultset morerecords=\"" + (to < rows.size() ? 1 : 0) + "\" paging-cookie=\"" + esc(next) + "\">");
        for (Map<String, String> row : part) {
            b.append("<result>");
            for (Map.Entry<String, String> v : row.entrySet()) {
                if (v.getKey().startsWith("\u0000")) continue;
                String name = v.getKey(), prefix = name.contains(".") ? name.substring(0, name.indexOf('.') + 1) : "";
                Attr a = entities.get(row.get("\u0000entity:" + prefix)).attrs.get(name.substring(prefix.length()));
                b.append("<").append(name);
                if (a.extra.length() > 0 && (a.type.equals("Lookup") || a.type.equals("Customer") || a.type.equals("Owner")))
                    b.append(reference(a, v.getValue()));
                b.append(">").append(esc(v.getValue())).append("</").append(name).append(">");
            }
            b.append("</result>");
        }
        return b.append("</resultset>").toString();
    }

    /** The type and name attributes of a lookup value, found among the lookup's target entities. */
    String reference(Attr a, String id) {
        for (String target : a.extra.split(";")) {
            Entity t = entities.get(target);
            if (t != null)
                for (Map<String, String> r : t.rows)
                    if (id.equalsIgnoreCase(r.get(t.key)))
                        return " type=\"" + t.logical + "\" name=\"" + esc(r.getOrDefault(t.primaryName, "")) + "\"";
        }
        return " type=\"" + a.extra.split(";")[0] + "\"";
    }

    // ---------------------------------------------------------------- writes: create, update, delete, execute

    /** relationship | entity on the one side | entity on the many side | lookup of the many side. */
    static final String[] RELATIONSHIPS = {
        "contact_customer_accounts|account|contact|parentcustomerid",
        "account_primary_contact|contact|account|primarycontactid",
    };

    /** A refusal with the fault code the client reports. */
    static class Refusal extends IllegalArgumentException {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final String NOT_FOUND = "-2147220969", INVALID = "-2147220989";

    Map<String, String> row(String entity, String id) {
        Entity e = entity(entity);
        for (Map<String, String> r : e.rows)
            if (r.get(e.key).equalsIgnoreCase(strip(id))) return r;
        throw new Refusal(NOT_FOUND, e.logical + " With Id = " + id + " Does Not Exist");
    }

    static String strip(String id) {
        return id == null ? "" : id.replace("{", "").replace("}", "");
    }

    /** The parameters of a 2011 request: key -> value element. */
    static Map<String, Element> parameters(Element parent) {
        Map<String, Element> p = new LinkedHashMap<>();
        if (parent != null)
            for (Element kv : children(parent)) p.put(text(kv, "key"), first(kv, "value"));
        return p;
    }

    /** A value: the Id of a reference, the Value of an option or money, or the text; null for nil. */
    static String value(Element v) {
        if (v == null || "true".equals(v.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) return null;
        if (first(v, "Id") != null) return strip(text(v, "Id"));
        if (first(v, "Value") != null) return text(v, "Value");
        return v.getTextContent();
    }

    static String type(Element request) {
        String t = request.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
        return t.substring(t.indexOf(':') + 1);
    }

    /** Checks and stores the attributes of an entity element on a row. */
    void assign(Entity e, Map<String, String> row, Element entity, boolean creating) {
        for (Map.Entry<String, Element> kv : parameters(first(entity, "Attributes")).entrySet()) {
            Attr a = e.attrs.get(kv.getKey().toLowerCase());
            String v = value(kv.getValue());
            if (a == null)
                throw new Refusal(INVALID, "'" + e.logical + "' entity doesn't contain attribute with Name = '" + kv.getKey() + "'.");
            if (a.readOnly || a.type.equals("PrimaryKey"))
                throw new Refusal(INVALID, "The attribute " + a.logical + " of " + e.logical + " cannot be set.");
            if (!creating && (a.type.equals("State") || a.type.equals("Status")))
                throw new Refusal(INVALID, a.schema + " can only be changed through SetState.");
            if (v != null && !a.options.isEmpty() && !a.options.containsKey(v))
                throw new Refusal(INVALID, "The value " + v + " of '" + a.logical + "' on record of type '" + e.logical + "' is outside the valid range.");
            if (v != null && a.type.matches("Lookup|Customer|Owner") && first(kv.getValue(), "LogicalName") != null)
                row(text(kv.getValue(), "LogicalName"), v);
            if (v == null) row.remove(a.logical);
            else row.put(a.logical, v);
        }
        if (e.attrs.containsKey("modifiedon")) row.put("modifiedon", Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
    }

    String create(Element entity) {
        Entity e = entity(text(entity, "LogicalName"));
        String id = strip(text(entity, "Id"));
        if (id.isEmpty() || id.equals("00000000-0000-0000-0000-000000000000")) id = UUID.randomUUID().toString();
        for (Map<String, String> r : e.rows)
            if (r.get(e.key).equalsIgnoreCase(id)) throw new Refusal(INVALID, "Cannot insert duplicate key.");
        Map<String, String> row = new LinkedHashMap<>();
        row.put(e.key, id);
        if (e.attrs.containsKey("statecode")) row.put("statecode", "0");
        if (e.attrs.containsKey("statuscode")) row.put("statuscode", "1");
        assign(e, row, entity, true);
        e.rows.add(row);
        return id;
    }

    void update(Element entity) {
        Entity e = entity(text(entity, "LogicalName"));
        assign(e, row(e.logical, text(entity, "Id")), entity, false);
    }

    void delete(String entity, String id) {
        entity(entity).rows.remove(row(entity, id));
    }

    /** Updates the row with the entity's id (or, with none, its key attributes), or creates it; the key attributes are stored too. */
    String upsert(Element entity) {
        Entity e = entity(text(entity, "LogicalName"));
        Map<String, Element> keys = parameters(first(entity, "KeyAttributes"));
        String id = strip(text(entity, "Id"));
        boolean byId = !id.isEmpty() && !id.equals("00000000-0000-0000-0000-000000000000");
        Map<String, String> row = null;
        for (Map<String, String> r : e.rows)
            if (byId ? id.equalsIgnoreCase(r.get(e.key)) : !keys.isEmpty()
                && keys.entrySet().stream().allMatch(k -> String.valueOf(value(k.getValue())).equalsIgnoreCase(r.get(k.getKey().toLowerCase()))))
                row = r;
        if (row == null) row = row(e.logical, create(entity));
        else assign(e, row, entity, false);
        for (Map.Entry<String, Element> k : keys.entrySet()) row.put(k.getKey().toLowerCase(), value(k.getValue()));
        return row.get(e.key);
    }

    void setState(String entity, String id, String state, String status) {
        Map<String, String> row = row(entity, id);
        Entity e = entity(entity);
        Attr st = e.attrs.get("statecode"), su = e.attrs.get("statuscode");
        if (st == null || !st.options.containsKey(state) || !su.options.containsKey(status)
            || !su.options.get(status).endsWith("@" + state))
            throw new Refusal(INVALID, status + " is not a valid status code for state code " + e.schema + "State." + state + ".");
        row.put("statecode", state);
        row.put("statuscode", status);
    }

    /** Sets or clears the lookup that a one-to-many relationship keeps. */
    void relate(String relationship, String entity1, String id1, String entity2, String id2, boolean associate) {
        for (String line : RELATIONSHIPS) {
            String[] r = line.split("\\|");
            if (!r[0].equalsIgnoreCase(relationship)) continue;
            String one = r[1].equals(entity1) ? id1 : id2, many = r[1].equals(entity1) ? id2 : id1;
            if (!(r[1].equals(entity1) && r[2].equals(entity2)) && !(r[2].equals(entity1) && r[1].equals(entity2)))
                throw new Refusal(INVALID, "The relationship " + relationship + " does not relate " + entity1 + " and " + entity2 + ".");
            Map<String, String> child = row(r[2], many);
            row(r[1], one);
            if (associate) child.put(r[3], strip(one));
            else if (strip(one).equalsIgnoreCase(child.get(r[3]))) child.remove(r[3]);
            else throw new Refusal(NOT_FOUND, "The records are not associated through " + relationship + ".");
            return;
        }
        throw new Refusal(NOT_FOUND, "Could not find a relationship named " + relationship + ".");
    }

    /** Finds a record of any entity by its id; gives its entity. */
    String owner(String id) {
        for (Entity e : entities.values())
            for (Map<String, String> r : e.rows)
                if (strip(id).equalsIgnoreCase(r.get(e.key))) return e.logical;
        throw new Refusal(NOT_FOUND, "The record with Id = " + id + " Does Not Exist");
    }

    /** Adds (or with add false removes) the row of a list member or campaign item. */
    void member(String entity, String parent, String parentId, String id, boolean add) {
        Entity e = entity(entity);
        String type = owner(id);
        for (Map<String, String> r : e.rows)
            if (strip(parentId).equalsIgnoreCase(r.get(parent)) && strip(id).equalsIgnoreCase(r.get("entityid"))) {
                if (!add) e.rows.remove(r);
                return;
            }
        if (!add) throw new Refusal(NOT_FOUND, "The " + e.logical + " of " + parentId + " and " + id + " Does Not Exist");
        Map<String, String> row = new LinkedHashMap<>(Map.of(e.key, UUID.randomUUID().toString(), parent, strip(parentId), "entityid", strip(id)));
        if (e.attrs.containsKey("entitytype")) row.put("entitytype", type);
        e.rows.add(row);
    }

    /** Runs one 2011 request; gives its result parameters. */
    String run(String type, Map<String, Element> p) throws Exception {
        Element target = p.get("Target");
        switch (type) {
            case "CreateRequest": return kv("id", create(target));
            case "UpdateRequest": update(target); return "";
            case "DeleteRequest": delete(text(target, "LogicalName"), text(target, "Id")); return "";
            case "UpsertRequest": return kv("id", upsert(target));
            case "SetStateRequest":
                setState(text(p.get("EntityMoniker"), "LogicalName"), text(p.get("EntityMoniker"), "Id"), value(p.get("State")), value(p.get("Status")));
                return "";
            case "AssociateRequest": case "DisassociateRequest":
                for (Element ref : children(p.get("RelatedEntities")))
                    relate(text(p.get("Relationship"), "SchemaName"), text(target, "LogicalName"), text(target, "Id"),
                        text(ref, "LogicalName"), text(ref, "Id"), type.startsWith("Associate"));
                return "";
            case "AddItemCampaignRequest": case "RemoveItemCampaignRequest":
                member("campaignitem", "campaignid", value(p.get("CampaignId")), value(p.get("EntityId")), type.startsWith("Add"));
                return "";
            case "AddMemberListRequest": case "RemoveMemberListRequest":
                member("listmember", "listid", value(p.get("ListId")), value(p.get("EntityId")), type.startsWith("Add"));
                return "";
            case "ExecuteMultipleRequest":
                if (++batches == Integer.parseInt(setting("expireBatch", "0")))
                    throw new IllegalStateException(EXPIRED + ".");
                StringBuilder b = new StringBuilder("<KeyValuePairOfstringanyType><key>Responses</key><value>");
                List<Element> requests = children(p.get("Requests"));
                for (int i = 0; i < requests.size(); i++) {
                    b.append("<ExecuteMultipleResponseItem>");
                    try {
                        String results = run(type(requests.get(i)), parameters(first(requests.get(i), "Parameters")));
                        b.append("<Fault nil=\"true\"/><RequestIndex>").append(i).append("</RequestIndex><Response><Results>").append(results).append("</Results></Response>");
                    } catch (Refusal r) {
                        b.append("<Fault><ErrorCode>").append(r.code).append("</ErrorCode><Message>").append(esc(r.getMessage()))
                            .append("</Message></Fault><RequestIndex>").append(i).append("</RequestIndex><Response nil=\"true\"/>");
                    }
                    b.append("</ExecuteMultipleResponseItem>");
                }
                return b.append("</value></KeyValuePairOfstringanyType>").toString();
            default: throw new Refusal(INVALID, "The request " + type + " is not supported.");
        }
    }

    static String kv(String key, String value) {
        return "<KeyValuePairOfstringanyType><key>" + key + "</key><value>" + esc(value) + "</value></KeyValuePairOfstringanyType>";
    }

    /** Execute in the 2011 shape (a request with Parameters) or the CRM 4.0 shape (a Request with one element per parameter). */
    String execute(Element execute) throws Exception {
        Element r = first(execute, "request");
        if (r != null)
            return "<ExecuteResponse><ExecuteResult><ResponseName>" + type(r).replace("Request", "") + "</ResponseName><Results>"
                + run(type(r), parameters(first(r, "Parameters"))) + "</Results></ExecuteResult></ExecuteResponse>";
        r = first(execute, "Request");
        switch (type(r)) {
            case "AssociateEntitiesRequest": case "DisassociateEntitiesRequest":
                Element m1 = first(r, "Moniker1"), m2 = first(r, "Moniker2");
                relate(text(r, "RelationshipName"), text(m1, "Name"), text(m1, "Id"), text(m2, "Name"), text(m2, "Id"), type(r).startsWith("Associate"));
                break;
            case "RemoveItemCampaignRequest":
                member("campaignitem", "campaignid", text(r, "CampaignId"), text(r, "EntityId"), false);
                break;
            default: throw new Refusal(INVALID, "The request " + type(r) + " is not supported.");
        }
        return "<ExecuteResponse><Response xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\""
            + type(r).replace("Request", "Response") + "\"/></ExecuteResponse>";
    }

    // ---------------------------------------------------------------- XML helpers

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static List<Element> children(Element parent, String... name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name.length == 0 || name[0].equals(n.getLocalName()))) out.add((Element) n);
        return out;
    }

    /** The texts of the elements of the name at or below n. */
    static void collect(Node n, String name, List<String> out) {
        if (n instanceof Element && name.equals(n.getLocalName())) out.add(n.getTextContent());
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) collect(c, name, out);
    }

    static Element first(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static String text(Element parent, String name) {
        Element e = first(parent, name);
        return e == null ? null : e.getTextContent();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
