package BelvoVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed statement of the forms the replication uses. Names are written in brackets.
 * <pre>
 * REPLICATE [table] [SKIPDELETED] [EXCLUDE [col], ...] [SELECT ... FROM [source]]
 * CACHE [TEMP] [table] [ALTER SCHEMA] [SCHEMA ONLY] [GETDELETED] [SELECT cols] FROM [source] [WHERE cond AND ...]
 * SELECT col | FUNC(col) [AS alias], ... FROM [table] [WHERE [col] op 'value' AND ...]
 * </pre>
 * getStatement() gives the statement itself; sourceQuery is the SELECT part of a CACHE or REPLICATE.
 */
class SqlQuery {
    static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\\[(?:[^\\]]|\\]\\])*\\]|[<>!]=|<>|\\w+|\\S");

    static class ColumnKinds {
        final String excluded = "EXCLUDE";
    }

    public final ColumnKinds columnKinds = new ColumnKinds();
    private final String text;
    public String verb;
    public String tableName;
    public TableReference table;
    public SqlQuery sourceQuery;
    public boolean temp, alterSchema, schemaOnly, getDeleted, skipDeleted;
    /** Items of the SELECT list: {column or "*", function or null, alias}. */
    public final List<String[]> items = new ArrayList<String[]>();
    /** WHERE conditions joined by AND: {column, operator, value}. */
    public final List<String[]> conditions = new ArrayList<String[]>();
    private final Map<String, Vector<String>> columnLists = new HashMap<String, Vector<String>>();

    private SqlQuery(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public SqlQuery getStatement() {
        return this;
    }

    public Vector getColumnList(String kind) {
        return columnLists.getOrDefault(kind, new Vector<String>());
    }

    private static List<String> tokens(String sql) {
        List<String> t = new ArrayList<String>();
        Matcher m = TOKEN.matcher(sql);
        while (m.find()) t.add(m.group());
        return t;
    }

    /** The statement with each run of blanks outside literals and names made one space, when trim is set. */
    public static String prepare(String sql, boolean trim) {
        if (!trim) return sql;
        StringBuilder out = new StringBuilder();
        Matcher m = TOKEN.matcher(sql);
        int end = 0;
        while (m.find()) {
            if (m.start() > end && out.length() > 0) out.append(' ');
            out.append(m.group());
            end = m.end();
        }
        return out.toString();
    }

    public static SqlQuery parse(String sql) throws OperationException {
        SqlQuery q = new SqlQuery(sql);
        List<String> t = tokens(sql);
        t.add("");
        int i = q.parseAt(t, 0);
        if (i != t.size() - 1) throw new OperationException("SqlException", "Unexpected '" + t.get(i) + "' in: " + sql);
        return q;
    }

    static String name(String token) {
        return token.startsWith("[") ? token.substring(1, token.length() - 1).replace("]]", "]") : token;
    }

    private static String word(List<String> t, int i) {
        return t.get(i).toUpperCase();
    }

    private int parseAt(List<String> t, int i) throws OperationException {
        verb = word(t, i++);
        if (verb.equals("SELECT")) return parseSelect(t, i);
        if (!verb.equals("CACHE") && !verb.equals("REPLICATE")) throw new OperationException("SqlException", "Unsupported statement: " + text);
        if (word(t, i).equals("TEMP")) { temp = true; i++; }
        tableName = name(t.get(i++));
        while (true) {
            switch (word(t, i)) {
                case "ALTER": alterSchema = true; i += 2; break;
                case "SCHEMA": schemaOnly = true; i += 2; break;
                case "GETDELETED": getDeleted = true; i++; break;
                case "SKIPDELETED": skipDeleted = true; i++; break;
                case "EXCLUDE":
                    Vector<String> excluded = new Vector<String>();
                    do excluded.add(name(t.get(++i))); while (t.get(++i).equals(","));
                    columnLists.put(columnKinds.excluded, excluded);
                    break;
                case "SELECT": case "FROM":
                    sourceQuery = new SqlQuery(text);
                    sourceQuery.verb = "SELECT";
                    return sourceQuery.parseSelect(t, word(t, i).equals("SELECT") ? i + 1 : i);
                default: return i;
            }
        }
    }

    private int parseSelect(List<String> t, int i) {
        while (!word(t, i).equals("FROM") && !t.get(i).isEmpty()) {
            if (t.get(i).equals(",")) i++;
            String[] item = {name(t.get(i++)), null, null};
            if (t.get(i).equals("(")) {
                item[1] = item[0].toUpperCase();
                item[0] = name(t.get(i + 1));
                i += 3;
            }
            if (word(t, i).equals("AS")) i++;
            item[2] = word(t, i).equals("FROM") || t.get(i).equals(",") ? item[0] : name(t.get(i++));
            items.add(item);
        }
        if (items.isEmpty()) items.add(new String[] {"*", null, "*"});
        table = new TableReference(name(t.get(++i)));
        if (word(t, ++i).equals("WHERE")) {
            do {
                String value = t.get(i + 3);
                conditions.add(new String[] {name(t.get(i + 1)), t.get(i + 2), value.startsWith("'") ? value.substring(1, value.length() - 1).replace("''", "'") : value});
                i += 4;
            } while (word(t, i).equals("AND"));
        }
        return i;
    }

    /** Appends the selected columns, every column of the table for "*". */
    public void appendColumns(StringBuilder list, ColumnListMode mode, List<PropertyBag> columns, int backDate, boolean includeDeleted) {
        for (String[] item : items) {
            if (!item[0].equals("*")) ColumnContext.appendColumn(list, item[0], backDate, includeDeleted);
            else for (PropertyBag column : columns) ColumnContext.appendColumn(list, column.getValue("columnname"), backDate, includeDeleted);
        }
    }

    /** Appends the select list as written. */
    public void appendAllColumns(StringBuilder list, ColumnListMode mode) {
        for (String[] item : items) {
            if (list.length() > 0) list.append(",");
            list.append(item[0].equals("*") ? "*" : CacheDatabase.quoteColumn(item[0]));
        }
    }
}
