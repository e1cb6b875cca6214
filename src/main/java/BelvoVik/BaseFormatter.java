package BelvoVik;

/**
 * Base of the formatters. format, evaluate and apply are three names of one call; a formatter
 * overrides one of them and the others reach it.
 */
public abstract class BaseFormatter implements Formatter {
    public String format(String value, String[] params) throws OperationException {
        return evaluate(value, params);
    }

    public String evaluate(String value, String[] params) throws OperationException {
        return apply(value, params);
    }

    public String apply(String value, String[] params) throws OperationException {
        return format(value, params);
    }
}
