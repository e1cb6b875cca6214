package BelvoVik;

/**
 * An operation that takes the rows of the requests it runs; another name of RequestSink.
 */
public interface ResultCollector extends RequestSink {
	/** Separates the columns of a composite key, as CrmOperation.listSeparator. */
	String LIST_SEPARATER = CrmOperation.listSeparator;

	/** Separates the parts of a composite id, as CrmOperation.idSeparator. */
	String ID_SEPARATER = CrmOperation.idSeparator;

	/**
	 * False: the select requests name a joined table's columns "table_column"
	 * (see FetchRequest), not after the join key.
	 */
	boolean useTypes = false;
}
