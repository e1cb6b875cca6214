package BelvoVik;

/**
 * An operation that may be handed the results of a query it starts.
 */
public interface QueryResultListener {
}
