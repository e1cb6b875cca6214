package BelvoVik;

/**
 * Runs a request in a child context whose input is settings; each row it gives goes to the
 * listener, or to this context's output when there is none.
 */
public interface CrmExecutor {
	void execute(RequestSink request, PropertyBag settings, RequestSink listener) throws OperationException;
}
