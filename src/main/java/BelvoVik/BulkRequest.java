package BelvoVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The execute-multiple request of a bulk Create, Update, Upsert or Delete, one request per record
 * of the batch: records entitystartIndex to entitystartIndex + entitycount - 1. Record i is
 * multiplerequestname#(i+1) = requestN with entityset:requestN, entityid:requestN, newid:requestN
 * and propertyname:requestN#k ...; multiplerequesttype#(i+1) = setstate makes an update a
 * SetState. An upsert matches on its properties as key attributes and sets propertyname#k. A
 * delete's records are the ids entityid:request<i> of "entityset". Each answer item gives a row:
 * id, success, errors_statuscode, errors_message.
 */
public class BulkRequest extends ExecuteRequest {
	private final String message;

	public BulkRequest(String message) {
		this.message = message;
	}

	protected void send(PropertyBag settings) throws OperationException {
		int count = StringUtils.toInt(settings.get("entitycount"), 0);
		List<String> ids = new ArrayList<String>();
		StringBuilder requests = new StringBuilder();
		for (int i = StringUtils.toInt(settings.get("entitystartIndex"), 0); ids.size() < count; i++) {
			boolean delete = message.equals("Delete");
			String n = delete ? "request" + i : settings.get("multiplerequestname#" + (i + 1)), id = settings.get("entityid:" + n);
			String table = delete ? settings.get("entityset") : settings.get("entityset:" + n), suffix = ":" + n;
			if (delete && id == null)
				continue;
			ids.add(delete || message.equals("Update") ? id : settings.get("newid:" + n));
			if (delete)
				requests.append(request("a:OrganizationRequest", "DeleteRequest", kv("Target", value("Lookup", id, table))));
			else if (message.equals("Update") && "setstate".equalsIgnoreCase(settings.get("multiplerequesttype#" + (i + 1)))) {
				Map<String, String> values = new HashMap<String, String>();
				for (int k = 1; settings.get("propertyname" + suffix + "#" + k) != null; k++)
					values.put(settings.get("propertyname" + suffix + "#" + k).toLowerCase(), settings.get("propertyvalue" + suffix + "#" + k));
				requests.append(request("a:OrganizationRequest", "SetStateRequest", kv("EntityMoniker", value("Lookup", id, table))
					+ kv("State", value("State", values.get("statecode"), null)) + kv("Status", value("Status", values.get("statuscode"), null))));
			} else
				requests.append(request("a:OrganizationRequest", message + "Request", kv("Target", message.equals("Upsert")
					? entity("c:value i:type=\"a:Entity\"", table, settings.get("newid:" + n), attributes(settings, ""), attributes(settings, suffix))
					: entity("c:value i:type=\"a:Entity\"", table, message.equals("Update") ? id : settings.get("newid:" + n), attributes(settings, suffix), null))));
		}
		String answer = post(settings, "<Execute" + NAMESPACES + ">" + request("request", "ExecuteMultipleRequest",
			kv("Requests", "<c:value i:type=\"a:OrganizationRequestCollection\">" + requests + "</c:value>")
			+ kv("Settings", "<c:value i:type=\"a:ExecuteMultipleSettings\"><a:ContinueOnError>true</a:ContinueOnError><a:ReturnResponses>true</a:ReturnResponses></c:value>"))
			+ "</Execute>");
		NodeList items = parse(answer).getElementsByTagNameNS("*", "ExecuteMultipleResponseItem");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String code = text(item, "ErrorCode"), id = ids.get(Integer.parseInt(text(item, "RequestIndex")));
			collect(row("id", code == null ? StringUtils.valueOrDefault(text(item, "value"), id) : id, "success", "" + (code == null),
				"errors_statuscode", code == null ? "" : code, "errors_message", code == null ? "" : text(item, "Message")));
		}
	}
}
