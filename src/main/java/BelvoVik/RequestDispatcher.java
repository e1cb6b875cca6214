package BelvoVik;

/**
 * Another name of CrmExecutor; dispatch with no listener sends the rows to the output.
 */
public interface RequestDispatcher extends CrmExecutor {
	default void dispatch(RequestSink request, PropertyBag settings) throws OperationException {
		execute(request, settings, null);
	}

	default void dispatch(RequestSink request, PropertyBag settings, RequestSink listener) throws OperationException {
		execute(request, settings, listener);
	}
}
