package BelvoVik;

/**
 * Sets where and in which shape an operation's requests talk to the server: CRM 4.0 web services
 * for CRM4.0, CRM4.0IFD and CRM2011 with usev4services, the CRM 2011 organization service for
 * the others.
 */
public class ConnectionConfigurator {
	public static void configure(CrmContext context, PropertyBag connection, PropertyBag settings, String deploymentType) {
		boolean v4 = deploymentType.startsWith("CRM4.0")
			|| (deploymentType.equals("CRM2011") && StringUtils.parseBoolean(connection.get("usev4services"), false));
		settings.set("crmsdk", v4 ? "CRM 4.0" : "CRM 2011");
		settings.set("serviceurl", StringUtils.valueOrDefault(connection.get("url"), "").replaceAll("/+$", "")
			+ (v4 ? "/MSCrmServices/2007/CrmService.asmx" : "/XRMServices/2011/Organization.svc"));
	}
}
