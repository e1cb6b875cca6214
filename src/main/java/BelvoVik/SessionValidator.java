package BelvoVik;

import java.time.Instant;

/**
 * Hands out the requests of one deployment type and tells whether cached sign-in data is still
 * good.
 */
public class SessionValidator {
	protected final String deploymentType;

	public SessionValidator(String deploymentType) {
		this.deploymentType = deploymentType;
	}

	public static SessionValidator create(String deploymentType) {
		return new SessionValidator(deploymentType);
	}

	public static SessionValidator forDeployment(String deploymentType) {
		return create(deploymentType);
	}

	/**
	 * True while "_expiredtime" lies ahead; offsetSeconds (may be empty) moves the server's
	 * expiry to this machine's clock.
	 */
	public boolean isValid(PropertyBag security, String offsetSeconds) {
		String expires = security.get("_expiredtime");
		if (StringUtils.isNullOrEmpty(expires))
			return false;
		return Instant.now().isBefore(Instant.parse(expires).plusSeconds(StringUtils.toInt(offsetSeconds, 0)));
	}

	/** The sign-in exchange. */
	public RequestSink getToken() {
		return new SignInRequest();
	}

	/** The organization's pricing precision. */
	public RequestSink getRequest() {
		return new PrecisionRequest();
	}

	/** The attribute metadata of the table in "entityset". */
	public RequestSink build() {
		return new RetrieveEntityRequest();
	}

	public RequestSink buildFetchXml() {
		return new FetchRequest();
	}

	public RequestSink buildQueryExpression() {
		return new QueryExpressionRequest();
	}
}
