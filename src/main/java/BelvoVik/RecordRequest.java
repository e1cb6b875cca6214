package BelvoVik;

/**
 * Create, Update or Delete of one record. Create and Update send the attributes propertyname#k of
 * the table in "table", with the id "newid" (Create, may be empty) or "id"; Create gives a row
 * with the new record's Id. Delete removes the record "id" of "entityset".
 */
public class RecordRequest extends ExecuteRequest {
	private final String message;

	public RecordRequest(String message) {
		this.message = message;
	}

	protected void send(PropertyBag settings) throws OperationException {
		String body = message.equals("Delete")
			? "<entityName>" + StringUtils.escapeXml(settings.get("entityset")) + "</entityName><id>" + StringUtils.escapeXml(settings.get("id")) + "</id>"
			: entity("entity", settings.get("table"), settings.get(message.equals("Create") ? "newid" : "id"), attributes(settings, ""), null);
		String answer = post(settings, "<" + message + NAMESPACES + ">" + body + "</" + message + ">");
		if (message.equals("Create"))
			collect(row("Id", text(parse(answer), "CreateResult")));
		else
			rows(answer, "/Envelope/Body/" + message + "Response");
	}
}
