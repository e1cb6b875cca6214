package BelvoVik;

/**
 * Names the deployment type from the "crmversion" connection setting; CRM2013 when it is not set.
 */
public class DeploymentTypeResolver {
	static final String[] TYPES = { "CRM4.0", "CRM4.0IFD", "CRM2011", "CRM2011IFD", "CRM2013", "CRM2013IFD", "CRMOnline", "CRMOnlineWLID", "CRMOnlineOffice365" };

	public static String resolve(PropertyBag connection) throws OperationException {
		String version = connection.get("crmversion");
		if (StringUtils.isNullOrEmpty(version))
			return "CRM2013";
		for (String type : TYPES) {
			if (type.equalsIgnoreCase(version.trim()))
				return type;
		}
		throw ExceptionFactory.create("ADOCoreException", "The CRM version {0} is not supported. Use one of: {1}.", version, String.join(", ", TYPES));
	}
}
