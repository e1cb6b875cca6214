package BelvoVik;

/**
 * What an operation sees of the program that runs it: its inputs, the connection and query
 * settings behind the language service, and the output row it fills and pushes.
 */
public interface CrmContext {
	/** The input bag. */
	PropertyBag getSettings();

	/** The connection settings. */
	PropertyBag getConfig();

	/** "language.service" gives the ServiceLocator of the _connection and _query bags. */
	Object getService(String name);

	/** An input value. */
	String get(String name);

	default String getParameter(String name) {
		return get(name);
	}

	/** Sets a column of the current output row; a null value sets nothing. */
	void setParameter(String name, String value);

	default void addValue(String name, String value) {
		setParameter(name, value);
	}

	/** The current output row. */
	ResultRowContext getResultRowContext();

	/** Pushes the current output row and starts a new one. */
	void nextRow() throws OperationException;

	default void endRow() throws OperationException {
		nextRow();
	}

	/** Marks the current output row as a pseudo column and pushes it. */
	void addPseudoColumn(String name, String column) throws OperationException;

	/** The i-th (0-based) value of an indexed input, name#(i+1). */
	default String get(String name, int i) {
		return getSettings().get(name, i);
	}

	/** The number of values of an indexed input. */
	default int count(String name) {
		return getSettings().count(name);
	}

	default String getInput(String name) {
		return get(name);
	}

	default String getInput(String name, int i) {
		return get(name, i);
	}

	default String getValue(String name) {
		return get(name);
	}

	default String getValueAt(String name, int i) {
		return get(name, i);
	}

	default int getCount(String name) {
		return count(name);
	}

	default int countInput(String name) {
		return count(name);
	}

	default Object getObject(String name) {
		return getService(name);
	}

	default void setOutput(String name, String value) {
		setParameter(name, value);
	}

	default void setValue(String name, String value) {
		setParameter(name, value);
	}

	default ResultRowContext getOutput() {
		return getResultRowContext();
	}

	default ResultRowContext getCurrentRow() {
		return getResultRowContext();
	}

	default ResultRowContext getCurrentItem() {
		return getResultRowContext();
	}

	default void push() throws OperationException {
		nextRow();
	}

	default void pushRow() throws OperationException {
		nextRow();
	}

	default void pushOutput() throws OperationException {
		nextRow();
	}

	default void nextRecord() throws OperationException {
		nextRow();
	}
}
