/*
 * Passes the deployment type on to SessionValidator; create is a shortcut for the constructor.
 */
package BelvoVik;

/**
 * Another name of SessionValidator.
 */
public class QueryBuilder extends SessionValidator {
	public QueryBuilder(String deploymentType) {
		super(deploymentType);
	}

	public static QueryBuilder create(String deploymentType) {
		return new QueryBuilder(deploymentType);
	}
}
