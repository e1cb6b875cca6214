/*
 * Holds one entity attribute's metadata in public fields that the constructor fills. Flags such as
 * readOnly and primaryKey are kept as strings, not booleans. attributeOf and requiredMessage are
 * not constructor parameters and start as empty strings rather than null, so callers can read them
 * without a null check.
 */
package BelvoVik;

/**
 * One attribute of an entity as the metadata describes it.
 */
public class AttributeInfo {
	public String entityName, readOnly, primaryKey, logicalName, schemaName, attributeType, description, displayName, options;
	public int rangeValue, precision, maxLength;
	public String attributeOf = "";
	public String requiredMessage = "";

	public AttributeInfo(String entityName, String readOnly, String primaryKey, String logicalName, String schemaName, String attributeType,
		String description, String displayName, int rangeValue, int precision, int maxLength, String options) {
		this.entityName = entityName;
		this.readOnly = readOnly;
		this.primaryKey = primaryKey;
		this.logicalName = logicalName;
		this.schemaName = schemaName;
		this.attributeType = attributeType;
		this.description = description;
		this.displayName = displayName;
		this.rangeValue = rangeValue;
		this.precision = precision;
		this.maxLength = maxLength;
		this.options = options;
	}
}
