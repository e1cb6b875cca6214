package BelvoVik;

/**
 * Unchecked error with a numeric code, and the text that describes any error.
 */
public class ExceptionUtil extends CodedRuntimeException
{
  public ExceptionUtil(int code, String message)
  {
    super(code, message);
  }

  /** The error's message, or its class name when it has none. */
  public static String describe(Throwable e)
  {
    String message = e.getMessage();
    return message == null ? e.getClass().getName() : message;
  }
}
