package BelvoVik;

/**
 * The sign-in exchange: user and password in, a token and its expiry out. The token serves as the
 * CRM 4.0 ticket and as the security data of the newer services.
 */
public class SignInRequest extends RequestBase {
	protected void send(PropertyBag settings) throws OperationException {
		String answer = post(settings, "<SignIn><UserName>" + StringUtils.escapeXml(settings.get("user")) + "</UserName><Password>"
			+ StringUtils.escapeXml(settings.get("password")) + "</Password></SignIn>");
		org.w3c.dom.Document doc = parse(answer);
		String token = text(doc, "Token");
		collect(row("securitydata", token, "crmticket", token, "expiredtime", text(doc, "ExpiresOn")));
	}
}
