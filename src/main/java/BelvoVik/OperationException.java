package BelvoVik;

/**
 * Checked error of an operation: a code naming what failed and the message that tells why.
 */
public class OperationException extends Exception
{
  private final String code;

  public OperationException(String code, String message)
  {
    super(message);
    this.code = code;
  }

  public String getCode()
  {
    return code;
  }

  public String getDetail()
  {
    return getMessage();
  }

  public String getErrorMessage()
  {
    return getMessage();
  }

  /** The code: the short text that names what failed. */
  public String getErrorText()
  {
    return getCode();
  }

  public String getReason()
  {
    return getMessage();
  }
}
