package BelvoVik;

/**
 * The executor as the base operation uses it: signing in and fetching rows.
 */
public interface CrmService extends CrmExecutor {
	/** Runs the sign-in request; its row becomes lr.data. */
	void login(RequestSink request, PropertyBag settings, LoginResult lr) throws OperationException;

	/** Runs the request and gives back its rows. */
	PropertyBag[] fetchRecords(RequestSink request, PropertyBag settings) throws OperationException;
}
