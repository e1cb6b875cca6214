package BelvoVik;

/**
 * Unchecked error with a numeric code.
 */
public class ComponentException extends CodedRuntimeException
{
  public ComponentException(int code, String message)
  {
    super(code, message);
  }
}
