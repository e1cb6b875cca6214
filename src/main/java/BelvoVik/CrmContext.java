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

	String getParameter(String name);

	/** Sets a column of the current output row; a null value sets nothing. */
	void setParameter(String name, String value);

	void addValue(String name, String value);

	/** The current output row. */
	ResultRowContext getResultRowContext();

	/** Pushes the current output row and starts a new one. */
	void nextRow() throws OperationException;

	void endRow() throws OperationException;

	/** Marks the current output row as a pseudo column and pushes it. */
	void addPseudoColumn(String name, String column) throws OperationException;
}
