package BelvoVik;

import org.w3c.dom.Element;

/**
 * Lists the server's tables: one row per entity with tablename (schema name), internaltablename
 * (logical name) and displayname.
 */
public class EntityMetadataRequest extends RequestBase {
	protected void send(PropertyBag settings) throws OperationException {
		Element metadata = find(parse(post(settings, "<RetrieveAllEntities><MetadataItems>EntitiesOnly</MetadataItems></RetrieveAllEntities>")), "CrmMetadata");
		for (Element entity : children(metadata, "EntityMetadata"))
			collect(row("tablename", text(entity, "SchemaName"), "internaltablename", text(entity, "LogicalName"),
				"displayname", text(entity, "Label")));
	}
}
