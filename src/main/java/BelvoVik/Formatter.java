package BelvoVik;

/**
 * Formats an attribute value with the formatter's parameters.
 */
public interface Formatter {
    String format(String value, String[] params) throws OperationException;
}
