package BelvoVik;

/**
 * A SQL function called with its arguments as strings. A function that does not override
 * evaluate answers the current time stamp, which is what GETDATE returns.
 */
public abstract class SqlFunction {
    public String evaluate(String[] args) throws OperationException {
        return DateValue.current().toString();
    }
}
