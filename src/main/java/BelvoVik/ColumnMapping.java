package BelvoVik;

/**
 * One column as the operations describe it: for the column list, and for mapping a select's
 * result columns (sourceColumn to targetColumn, with its type and option values).
 */
public class ColumnMapping {
	public String isKey, isReadOnly, columnName, internalColumnName, originalName, systemDataType, dataSourceDataType;
	public String description, values, scale, columnSize;
	public String dataType, sourceColumn, targetColumn;
}
