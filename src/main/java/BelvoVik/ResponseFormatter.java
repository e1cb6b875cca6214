package BelvoVik;

/**
 * Turns the parts of an operation's output into text; an empty or null text writes nothing.
 */
public interface ResponseFormatter {
    String formatDescription() throws OperationException;

    String formatRow(ResultRowContext row) throws OperationException;

    /**
     * The response built from the input; row is the record it is written for, null when none.
     */
    String formatResponse(ResultRowContext response, ResultRow row) throws OperationException;
}
