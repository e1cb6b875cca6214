package BelvoVik;

import java.util.List;

/**
 * Sets the state "StateCode" and status "StatusCode" of the record "id" of "table".
 */
public class SetStateRequest extends ExecuteRequest {
	protected void send(PropertyBag settings) throws OperationException {
		execute(settings, "SetStateRequest", List.of(new String[] { "EntityMoniker", "Lookup", settings.get("id"), settings.get("table") },
			new String[] { "State", "State", settings.get("StateCode"), null }, new String[] { "Status", "Status", settings.get("StatusCode"), null }), null, false);
	}
}
