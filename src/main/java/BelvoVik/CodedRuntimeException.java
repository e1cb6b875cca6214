package BelvoVik;

/**
 * Unchecked error with a numeric code; the base of the errors thrown without a throws clause.
 */
public class CodedRuntimeException extends RuntimeException
{
  private final int code;

  public CodedRuntimeException(int code, String message)
  {
    super(message);
    this.code = code;
  }

  public int getCode()
  {
    return code;
  }
}
