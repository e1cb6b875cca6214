package BelvoVik;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start of the CRM program:
 * <pre>java -cp ... BelvoVik.CrmProgram OPERATION [name=value ...]</pre>
 * "_connection.name=value" and "_query.name=value" fill those bags, any other name=value is an
 * input. Each output row is printed as name=value lines (\, CR, LF and TAB written as \\, \r, \n
 * and \t, and read back so from the inputs) with a blank line after the row. An operation's
 * error prints its code and message and ends with status 1.
 */
public class CrmProgram {
	/** Runs one operation in a context. */
	public interface Entry {
		void run(CrmRuntime context) throws OperationException;
	}

	/** The operations by name, as the built-in scripts call them. */
	public static final Map<String, Entry> OPERATIONS = new LinkedHashMap<String, Entry>();

	static {
		OPERATIONS.put("ListColumns", c -> new DynamicsColumnsProcedure().fillColumns(c));
		OPERATIONS.put("ExecuteSelect", c -> new CrmFetchXmlProcedure().execute(c));
		OPERATIONS.put("ReadLockedCommand", c -> new ReadLockedCommand().execute(c));
		OPERATIONS.put("ExecutePost", c -> new CrmUpsertExecutor().execute(c));
		OPERATIONS.put("ExecuteMerge", c -> new BulkUpdateOperation().execute(c));
		OPERATIONS.put("ExecuteDelete", c -> new DeleteRequest().execute(c));
		OPERATIONS.put("AssociateRequest", c -> new AssociateRequestCommand().execute(c));
		OPERATIONS.put("DisassociateRequest", c -> new DisassociateRequest().execute(c));
		OPERATIONS.put("UploadDocument", c -> new DocumentUploader().upload(c));
		OPERATIONS.put("replicate", CrmProgram::replicate);
	}

	/**
	 * Copies the CRM table named by the input "table" into the cache at the JDBC URL "cache"; the
	 * other inputs are the replication settings ("logfile" names the log). Prints RowsAffected.
	 */
	static void replicate(CrmRuntime context) throws OperationException {
		PropertyBag input = context.getSettings();
		for (String name : input.getKeys())
			GlobalSettings.current.set(name, input.get(name));
		ConnectionContext replication = new ConnectionContext(context, new CacheDatabase(input.get("cache"), new CacheSqlDialect()),
			GlobalSettings.current, new LogWriter(input.get("logfile")));
		replication.connection.replicationState = new ConnectionContext.ReplicationState();
		try {
			new CacheReplicator(replication, SqlQuery.parse("REPLICATE " + CacheDatabase.quoteColumn(input.get("table")))).replicate();
		} catch (OperationException e) {
			throw e;
		} catch (Exception e) {
			throw new OperationException("ReplicationException", StringUtils.getErrorMessage(e));
		}
		context.setParameter("RowsAffected", String.valueOf(replication.getRowsAffected()));
		context.nextRow();
	}

	public static void main(String[] args) {
		try {
			run(args, System.out);
		} catch (OperationException e) {
			System.err.println(e.getCode() + ": " + e.getMessage());
			System.exit(1);
		}
	}

	/** Runs the operation args[0] with the inputs that follow and prints its rows to out. */
	public static void run(String[] args, PrintStream out) throws OperationException {
		Entry entry = args.length == 0 ? null : OPERATIONS.get(args[0]);
		if (entry == null)
			throw ExceptionFactory.create("UsageError", "Usage: CrmProgram OPERATION [name=value ...]; operations: {0}", String.join(", ", OPERATIONS.keySet()));
		PropertyBag input = PropertyBagFactory.create();
		ServiceLocator language = new ServiceLocator();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq < 0)
				throw ExceptionFactory.create("UsageError", "The input {0} is not of the form name=value.", args[i]);
			String name = args[i].substring(0, eq), value = unescape(args[i].substring(eq + 1));
			if (name.startsWith("_connection.") || name.startsWith("_query."))
				language.get(name.substring(0, name.indexOf('.'))).set(name.substring(name.indexOf('.') + 1), value);
			else
				input.set(name, value);
		}
		entry.run(new CrmRuntime(input, language, row -> print(row, out)));
	}

	static void print(PropertyBag row, PrintStream out) {
		Map<?, ?> values = ((ResultRowContext) row).getRow().getValues();
		for (Map.Entry<?, ?> column : values.entrySet()) {
			String value = ((ResultRowContext) row).get((String) column.getKey());
			if (value != null)
				out.println(column.getKey() + "=" + value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t"));
		}
		out.println();
	}

	static String unescape(String value) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char n = value.charAt(++i);
				b.append(n == 'r' ? '\r' : n == 'n' ? '\n' : n == 't' ? '\t' : n);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
