package BelvoVik;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The generic execute request: "requestname" with the parameters ParamName#k, ParamType#k,
 * ParamValue#k and ParamLogicalName#k, in the shape "crmsdk" names ("CRM 2011", or "CRM 4.0" with
 * one element per parameter); a Rawxml value goes in as it is. Each element at "EntityPath" of
 * the answer gives a row of its attributes and the texts of its child elements. It also builds
 * what the other write requests share: typed values, entities and 2011 requests.
 */
public class ExecuteRequest extends RequestBase {
	static final String NAMESPACES = " xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\" xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\""
		+ " xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
		+ " xmlns:d=\"http://www.w3.org/2001/XMLSchema\"";
	static final Map<String, String> XSD_TYPES = Map.of("integer", "int", "bigint", "long", "boolean", "boolean", "datetime", "dateTime",
		"decimal", "decimal", "float", "double", "double", "double");

	protected void send(PropertyBag settings) throws OperationException {
		List<String[]> params = new ArrayList<String[]>();
		for (int k = 1; settings.get("ParamName#" + k) != null; k++)
			params.add(new String[] { settings.get("ParamName#" + k), settings.get("ParamType#" + k), settings.get("ParamValue#" + k), settings.get("ParamLogicalName#" + k) });
		execute(settings, settings.get("requestname"), params, settings.get("EntityPath"), "CRM 4.0".equals(settings.get("crmsdk")));
	}

	/** Posts the request (name, then {name, type, value, logical name} per parameter) and hands back the rows at path. */
	protected void execute(PropertyBag settings, String name, List<String[]> params, String path, boolean v4) throws OperationException {
		StringBuilder b = new StringBuilder();
		for (String[] p : params)
			b.append(v4 ? "<" + p[0] + ">" + ("Rawxml".equalsIgnoreCase(p[1]) ? p[2] : StringUtils.escapeXml(p[2])) + "</" + p[0] + ">" : kv(p[0], value(p[1], p[2], p[3])));
		String answer = post(settings, v4 ? "<Execute xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"><Request xsi:type=\"" + name
			+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + b + "</Request></Execute>" : "<Execute" + NAMESPACES + ">" + request("request", name, b.toString()) + "</Execute>");
		rows(answer, StringUtils.valueOrDefault(path, "/Envelope/Body/ExecuteResponse/ExecuteResult"));
	}

	/** Hands back a row for each element at the path (local names from the root down). */
	protected void rows(String answer, String path) throws OperationException {
		List<Element> level = new ArrayList<Element>(List.of(parse(answer).getDocumentElement()));
		String[] steps = path.substring(1).split("/");
		level.removeIf(e -> !e.getLocalName().equals(steps[0]));
		for (int i = 1; i < steps.length; i++) {
			List<Element> next = new ArrayList<Element>();
			for (Element e : level)
				next.addAll(children(e, steps[i]));
			level = next;
		}
		for (Element e : level) {
			ResultRowContext row = row();
			for (int i = 0; i < e.getAttributes().getLength(); i++) {
				Node a = e.getAttributes().item(i);
				if (!a.getNodeName().startsWith("xmlns"))
					row.set(a.getLocalName(), a.getNodeValue());
			}
			for (Element c : children(e))
				row.set(c.getLocalName(), c.getTextContent());
			collect(row);
		}
	}

	/** A 2011 request element of the type with its parameters. */
	static String request(String element, String type, String params) {
		return "<" + element + " i:type=\"a:" + type + "\"><a:Parameters>" + params + "</a:Parameters><a:RequestId i:nil=\"true\"/><a:RequestName>"
			+ type.replaceAll("Request$", "") + "</a:RequestName></" + element + ">";
	}

	static String kv(String key, String value) {
		return "<a:KeyValuePairOfstringanyType><c:key>" + StringUtils.escapeXml(key) + "</c:key>" + value + "</a:KeyValuePairOfstringanyType>";
	}

	/** A 2011 value of the CRM type; a lookup's logicalName may be null; empty is nil. */
	static String value(String type, String value, String logicalName) {
		String t = StringUtils.valueOrDefault(type, "String").toLowerCase();
		if (t.equals("rawxml"))
			return value;
		if (StringUtils.isNullOrEmpty(value))
			return "<c:value i:nil=\"true\"/>";
		String v = StringUtils.escapeXml(value);
		switch (t) {
			case "lookup": case "customer": case "owner":
				return "<c:value i:type=\"a:EntityReference\"><a:Id>" + v + "</a:Id>"
					+ (logicalName == null ? "" : "<a:LogicalName>" + StringUtils.escapeXml(logicalName) + "</a:LogicalName>") + "<a:Name i:nil=\"true\"/></c:value>";
			case "picklist": case "state": case "status":
				return "<c:value i:type=\"a:OptionSetValue\"><a:Value>" + v + "</a:Value></c:value>";
			case "money":
				return "<c:value i:type=\"a:Money\"><a:Value>" + v + "</a:Value></c:value>";
			case "relationship":
				return "<c:value i:type=\"a:Relationship\"><a:PrimaryEntityRole i:nil=\"true\"/><a:SchemaName>" + v + "</a:SchemaName></c:value>";
			default:
				return "<c:value i:type=\"d:" + XSD_TYPES.getOrDefault(t, "string") + "\">" + v + "</c:value>";
		}
	}

	/** An entity of the table; keys (may be null) are its key attributes. */
	static String entity(String element, String table, String id, String attributes, String keys) {
		return "<" + element + "><a:Attributes>" + attributes + "</a:Attributes><a:EntityState i:nil=\"true\"/><a:FormattedValues/><a:Id>"
			+ StringUtils.escapeXml(StringUtils.valueOrDefault(id, "00000000-0000-0000-0000-000000000000")) + "</a:Id>"
			+ (keys == null ? "" : "<a:KeyAttributes>" + keys + "</a:KeyAttributes>") + "<a:LogicalName>" + StringUtils.escapeXml(table)
			+ "</a:LogicalName><a:RelatedEntities/></" + element.split(" ")[0] + ">";
	}

	/**
	 * The attributes propertyname{suffix}#k = propertyvalue{suffix}#k of type propertytype{suffix}#k.
	 * A lookup comes as two properties of one name, its id and its table (the _LogicalName column).
	 */
	static String attributes(PropertyBag settings, String suffix) {
		Map<String, String[]> properties = new LinkedHashMap<String, String[]>();
		for (int k = 1; settings.get("propertyname" + suffix + "#" + k) != null; k++) {
			String name = settings.get("propertyname" + suffix + "#" + k), type = settings.get("propertytype" + suffix + "#" + k);
			String value = settings.get("propertyvalue" + suffix + "#" + k);
			String[] p = properties.computeIfAbsent(name.toLowerCase(), n -> new String[] { name, type, null, null });
			p[type != null && type.matches("(?i)lookup|customer|owner") && !StringUtils.isNullOrEmpty(value) && !isGuid(value) ? 3 : 2] = value;
		}
		StringBuilder b = new StringBuilder();
		for (String[] p : properties.values())
			b.append(kv(p[0], value(p[1], p[2], p[3])));
		return b.toString();
	}

	static boolean isGuid(String value) {
		try {
			UUID.fromString(value.replace("{", "").replace("}", ""));
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
