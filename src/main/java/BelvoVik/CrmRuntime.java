package BelvoVik;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime context of the CRM program. It holds the input bag, the language service with the
 * _connection and _query bags, and the current output row. A request runs in a child context
 * whose input is the settings it was given and which shares the parent's language service; the
 * rows the child pushes go to the listener, or, with none, on to the parent.
 */
public class CrmRuntime implements OperationContext, CrmService, CrmQueryContext, RequestDispatcher, RequestExecutor, ExecutionContext {
	private final PropertyBag input;
	private final ServiceLocator language;
	private final CrmRuntime parent;
	private final RequestSink listener;
	private ResultRowContext row = new ResultRowContext(new ResultRow());

	/** A top-level context; each row it outputs goes to the sink. */
	public CrmRuntime(PropertyBag input, ServiceLocator language, RequestSink sink) {
		this(input, language, null, sink);
	}

	private CrmRuntime(PropertyBag input, ServiceLocator language, CrmRuntime parent, RequestSink listener) {
		this.input = input;
		this.language = language;
		this.parent = parent;
		this.listener = listener;
	}

	/** A child context with its own input and output, sharing this context's language service. */
	public CrmRuntime child(PropertyBag settings, RequestSink listener) {
		return new CrmRuntime(settings, language, this, listener);
	}

	public PropertyBag getSettings() {
		return input;
	}

	public PropertyBag getConfig() {
		return language.get("_connection");
	}

	public Object getService(String name) {
		return name.equalsIgnoreCase("language.service") ? language : null;
	}

	public String get(String name) {
		return input.get(name);
	}

	public void setParameter(String name, String value) {
		if (value != null)
			row.set(name, value);
	}

	public ResultRowContext getResultRowContext() {
		return row;
	}

	public void nextRow() throws OperationException {
		ResultRowContext done = row;
		row = new ResultRowContext(new ResultRow());
		push(done);
	}

	public void addPseudoColumn(String name, String column) throws OperationException {
		setParameter("IsPseudoColumn", "true");
		nextRow();
	}

	/** Hands a finished row to the listener, or to the parent's output. */
	public void push(PropertyBag done) throws OperationException {
		if (listener != null)
			listener.collect(done);
		else if (parent != null)
			parent.push(done);
	}

	public void execute(RequestSink request, PropertyBag settings, RequestSink listener) throws OperationException {
		((RequestBase) request).run(child(settings, listener));
	}

	/** Runs the upsert operation for an upload in a child context; its rows go to the uploader. */
	public void execute(CrmUpsertExecutor operation, PropertyBag settings, DocumentUploader listener) throws OperationException {
		operation.execute(child(settings, row -> listener.collect(row::getValue)));
	}

	public PropertyBag[] fetchRecords(RequestSink request, PropertyBag settings) throws OperationException {
		List<PropertyBag> rows = new ArrayList<PropertyBag>();
		execute(request, settings, rows::add);
		return rows.toArray(new PropertyBag[0]);
	}

	public void login(RequestSink request, PropertyBag settings, LoginResult lr) throws OperationException {
		lr.data = fetchRecords(request, settings)[0];
	}
}
