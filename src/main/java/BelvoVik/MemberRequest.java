package BelvoVik;

import java.util.List;

/**
 * Adds or removes a list member or a campaign item: the request of that name with the parent's id
 * (the setting named parent, or the propertyname#k pair whose name starts with it) and the
 * record's id ("entityid", or the pair whose name starts with entityid).
 */
public class MemberRequest extends ExecuteRequest {
	private final String name, parent, parameter;

	public MemberRequest(String name, String parent, String parameter) {
		this.name = name;
		this.parent = parent;
		this.parameter = parameter;
	}

	protected void send(PropertyBag settings) throws OperationException {
		String parentId = settings.get(parent), entityId = settings.get("entityid");
		for (int k = 1; settings.get("propertyname#" + k) != null; k++) {
			String property = settings.get("propertyname#" + k).toLowerCase(), value = settings.get("propertyvalue#" + k);
			if (property.startsWith(parent) && isGuid(value))
				parentId = value;
			else if (property.startsWith("entityid") && isGuid(value))
				entityId = value;
		}
		execute(settings, name, List.of(new String[] { parameter, "UniqueIdentifier", parentId, null }, new String[] { "EntityId", "UniqueIdentifier", entityId, null }), null, false);
	}
}
