package BelvoVik;

/**
 * Another name of CrmExecutor, under which the select runs its requests.
 */
public interface CrmQueryContext extends CrmExecutor {
	default void executeQuery(RequestSink request, PropertyBag settings, RequestSink listener) throws OperationException {
		execute(request, settings, listener);
	}
}
