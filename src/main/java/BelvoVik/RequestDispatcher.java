package BelvoVik;

/**
 * The executor for requests whose rows go to the output.
 */
public interface RequestDispatcher {
	void dispatch(RequestSink request, PropertyBag settings) throws OperationException;

	/** Runs the request; its rows go to the listener. */
	void dispatch(RequestSink request, PropertyBag settings, RequestSink listener) throws OperationException;
}
