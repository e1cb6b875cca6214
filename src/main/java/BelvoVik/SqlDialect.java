package BelvoVik;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The SQL the cache code writes names tables and columns in brackets ([name]); a dialect turns
 * those into its own quoting and knows how its database creates, merges and connects.
 */
abstract class SqlDialect {
    public abstract String getEmptyString();

    public abstract String getVarcharType(int width);

    /** Format with one %s for the name, e.g. "\"%s\"". */
    public abstract String getQuoteFormat();

    public abstract String formatLiteral(String name, String quoteFormat) throws Exception;

    protected abstract SqlDialect createInstance();

    /** The characters doubled inside a quoted name: the closing quote. */
    protected String getIdentifierOptions() {
        String format = getQuoteFormat();
        return format.substring(format.length() - 1);
    }

    public IdentifierFormatter getIdentifierQuoter() {
        return new IdentifierFormatter(getQuoteFormat(), getIdentifierOptions());
    }

    /** Rewrites every [name] outside string literals in this dialect's quoting. */
    public String translate(String sql) throws Exception {
        Matcher m = SqlQuery.TOKEN.matcher(sql);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // A lone "[" is no name and stays as it is.
            boolean name = m.group().startsWith("[") && m.group().length() > 1;
            String text = name ? formatLiteral(SqlQuery.name(m.group()), getQuoteFormat()) : m.group();
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return m.appendTail(out).toString();
    }

    public Connection getConnection(String dataSource) throws SQLException {
        return DriverManager.getConnection(dataSource);
    }

    /** Lowest database version (major.minor) whose MERGE the merge query needs; null for none. */
    public String getUpsertMinVersion() {
        return "1.4";
    }

    public boolean usesColumnSizes() {
        return true;
    }

    public String getProviderName() {
        return "JDBC";
    }

    /**
     * Merges the work table (target plus BatchProcessor.TEMP_SUFFIX) into the target on the key
     * columns: matched rows are updated, the others inserted.
     */
    public String buildMergeQuery(String targetTable, List<String> columnNames, int[] keyColumnIndexes) {
        IdentifierFormatter q = getIdentifierQuoter();
        StringBuilder on = new StringBuilder(), set = new StringBuilder(), names = new StringBuilder(), values = new StringBuilder();
        for (int i = 0; i < columnNames.size(); i++) {
            String c = q.quote(columnNames.get(i));
            boolean key = false;
            for (int k : keyColumnIndexes) key |= k == i;
            if (key) on.append(on.length() > 0 ? " AND " : "").append("T.").append(c).append("=S.").append(c);
            else set.append(set.length() > 0 ? "," : "").append("T.").append(c).append("=S.").append(c);
            names.append(i > 0 ? "," : "").append(c);
            values.append(i > 0 ? "," : "").append("S.").append(c);
        }
        return "MERGE INTO " + q.quote(targetTable) + " T USING " + q.quote(targetTable + BatchProcessor.TEMP_SUFFIX) + " S ON (" + on + ")"
            + (set.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + set : "")
            + " WHEN NOT MATCHED THEN INSERT (" + names + ") VALUES (" + values + ")";
    }
}
