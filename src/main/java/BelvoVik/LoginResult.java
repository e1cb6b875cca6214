package BelvoVik;

/**
 * The security data a sign-in gives: securitydata, assertionid, crmticket, expiredtime, prooftoken.
 */
public class LoginResult {
	public PropertyBag data;
}
