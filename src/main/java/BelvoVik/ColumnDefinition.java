package BelvoVik;

/**
 * A column of a local system table: name, SQL type and size.
 */
public class ColumnDefinition {
	private final String name;
	private final String type;
	private final int size;

	public ColumnDefinition(String name, String type, int size) {
		this.name = name;
		this.type = type;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	/** The column as CREATE TABLE writes it. */
	String toSql() {
		return "\"" + name + "\" " + type + (size > 0 ? "(" + size + ")" : "");
	}
}
