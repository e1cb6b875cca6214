package BelvoVik;

/**
 * Unchecked error with a numeric code.
 */
public class EncodingException extends CodedRuntimeException
{
  public EncodingException(int code, String message)
  {
    super(code, message);
  }
}
