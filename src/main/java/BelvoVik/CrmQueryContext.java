package BelvoVik;

/**
 * The executor under the name the select uses.
 */
public interface CrmQueryContext {
	void executeQuery(RequestSink request, PropertyBag settings, RequestSink listener) throws OperationException;
}
