package BelvoVik;

/**
 * A script that cannot be parsed; the location, when known, is added to the message.
 */
public class ScriptParseException extends OperationException {
    public ScriptParseException(String code, String message, String location) {
        super(code, location == null ? message : message + " (" + location + ")");
    }
}
