package BelvoVik;

/**
 * The column list (the rows of ListColumns) of the table in "query:table".
 */
public class MetadataRequestBase extends RequestBase {
	protected void send(PropertyBag settings) throws OperationException {
		PropertyBag input = PropertyBagFactory.create();
		for (String name : settings.getKeys())
			input.set(name, settings.get(name));
		input.set("table", settings.get("query:table"));
		input.set("entityset", "");
		input.set("rows@next", "");
		new DynamicsColumnsProcedure().fillColumns(context.child(input, this));
	}
}
