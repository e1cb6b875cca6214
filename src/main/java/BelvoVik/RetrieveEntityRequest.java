package BelvoVik;

/**
 * The attribute metadata of the table in "entityset": one row per column with type, schemaname,
 * logicalname, displayname, description, key, readonly, values, precision, scale and size. A
 * lookup gives three columns: name_Id (the record's id), name_Name (its name, read-only) and
 * name_LogicalName (its table, one of the targets in values).
 */
public class RetrieveEntityRequest extends RequestBase {
	protected void send(PropertyBag settings) throws OperationException {
		String answer = post(settings, "<RetrieveEntity><LogicalName>" + StringUtils.escapeXml(settings.get("entityset"))
			+ "</LogicalName><EntityItems>IncludeAttributes</EntityItems><RetrieveAsIfPublished>false</RetrieveAsIfPublished></RetrieveEntity>");
		for (AttributeInfo a : new EntityMetadataParser().parse(answer)) {
			String type = a.attributeType;
			if (type.equals("Lookup") || type.equals("Owner") || type.equals("Customer")) {
				emit(a, a.schemaName + "_Id", a.readOnly, a.description, "");
				emit(a, a.schemaName + "_Name", "true", a.description, "");
				emit(a, a.schemaName + "_LogicalName", a.readOnly, a.requiredMessage, a.options);
			} else {
				emit(a, a.schemaName, a.readOnly, a.description, a.options);
			}
		}
	}

	private void emit(AttributeInfo a, String schemaName, String readOnly, String description, String values) throws OperationException {
		collect(row("schemaname", schemaName, "logicalname", a.logicalName, "displayname", a.displayName, "type", a.attributeType,
			"description", description, "key", a.primaryKey, "readonly", readOnly, "values", values.replaceAll("\n+$", ""),
			"precision", a.rangeValue < 0 ? "" : "" + a.rangeValue, "scale", a.precision < 0 ? "" : "" + a.precision,
			"size", a.maxLength < 0 ? "" : "" + a.maxLength));
	}
}
