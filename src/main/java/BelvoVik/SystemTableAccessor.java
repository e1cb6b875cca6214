/*
 * Each table operation opens a new connection to the URL chosen at construction, runs its
 * statement and closes the connection, so the URL is the only state kept between calls. Any
 * SQLException becomes a SystemTableException carrying the driver's message. The column array
 * ensureTable returns, the caller's columns plus the status columns, lines up with the values
 * writeRow binds for LastResultInfo. Table names are written between double quotes exactly as
 * given.
 */
package BelvoVik;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local system tables (LastResultInfo and the staging tables), kept in the JDBC database that
 * the "localdatabase" connection setting names (an embedded H2 file by default).
 */
public class SystemTableAccessor {
	private final String url;

	public SystemTableAccessor(CrmContext context) {
		// Read once here, so later config changes do not reach this accessor.
		this.url = StringUtils.valueOrDefault(context.getConfig().get("localdatabase"), "jdbc:h2:./belvovik-local");
	}

	private Connection open() throws SQLException {
		return DriverManager.getConnection(url);
	}

	private static OperationException error(SQLException e) {
		return ExceptionFactory.create("SystemTableException", "The local table could not be used: {0}", e.getMessage());
	}

	public void deleteTable(String table) throws OperationException {
		try (Connection c = open()) {
			c.createStatement().execute("DROP TABLE IF EXISTS \"" + table + "\"");
		} catch (SQLException e) {
			throw error(e);
		}
	}

	/** Makes LastResultInfo with the given columns followed by its status columns, and gives them all. */
	public ColumnDefinition[] ensureTable(ColumnDefinition[] columns) throws OperationException {
		List<ColumnDefinition> all = new ArrayList<ColumnDefinition>(Arrays.asList(columns));
		// The four status columns always follow the caller's columns, so an array of 3 gives a
		// 7-column table and result.
		all.add(new ColumnDefinition("Success", "VARCHAR", 5));
		all.add(new ColumnDefinition("ErrorStatusCode", "VARCHAR", 50));
		all.add(new ColumnDefinition("ErrorMessage", "VARCHAR", 4000));
		all.add(new ColumnDefinition("ErrorDescription", "VARCHAR", 4000));
		// IF NOT EXISTS leaves an existing table as it is, so changed column definitions are not
		// applied to it.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"LastResultInfo\" (");
		for (int i = 0; i < all.size(); i++)
			sql.append(i > 0 ? ", " : "").append(all.get(i).toSql());
		try (Connection c = open()) {
			c.createStatement().execute(sql.append(")").toString());
		} catch (SQLException e) {
			throw error(e);
		}
		return all.toArray(new ColumnDefinition[0]);
	}

	public void writeRow(String table, ColumnDefinition[] columns, String[] values) throws OperationException {
		StringBuilder names = new StringBuilder(), marks = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			names.append(i > 0 ? ", " : "").append('"').append(columns[i].getName()).append('"');
			marks.append(i > 0 ? ", ?" : "?");
		}
		// Values bind by position, values[i] to columns[i], so values must be at least as long as
		// columns.
		try (Connection c = open(); PreparedStatement p = c.prepareStatement("INSERT INTO \"" + table + "\" (" + names + ") VALUES (" + marks + ")")) {
			for (int i = 0; i < columns.length; i++)
				p.setString(i + 1, values[i]);
			p.executeUpdate();
		} catch (SQLException e) {
			throw error(e);
		}
	}

	/** The rows of the table that meet the SQL condition (all when it is empty); keepNulls gives NULLs as empty values. */
	public PropertyBag[] selectRecords(String table, String condition, boolean keepNulls) throws OperationException {
		List<PropertyBag> rows = new ArrayList<PropertyBag>();
		// condition is appended as raw SQL after WHERE, so it must be valid SQL for the local
		// database.
		try (Connection c = open(); ResultSet r = c.createStatement().executeQuery("SELECT * FROM \"" + table + "\""
			+ (StringUtils.isNullOrEmpty(condition) ? "" : " WHERE " + condition))) {
			while (r.next()) {
				PropertyBag row = PropertyBagFactory.create();
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
					String value = r.getString(i);
					// With keepNulls false a NULL column is left out of the row; with it true the
					// column is set to an empty string.
					if (value != null || keepNulls)
						row.set(r.getMetaData().getColumnLabel(i), value == null ? "" : value);
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw error(e);
		}
		return rows.toArray(new PropertyBag[0]);
	}
}
