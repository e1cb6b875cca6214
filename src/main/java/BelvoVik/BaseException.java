/*
 * A checked exception that carries an integer code next to its message. The message-only
 * constructor uses code 0.
 */
package BelvoVik;

/**
 * Checked error with a numeric code.
 */
public class BaseException extends Exception
{
  private final int code;

  public BaseException(String message)
  {
    this(0, message);
  }

  public BaseException(int code, String message)
  {
    super(message);
    this.code = code;
  }

  public BaseException(Throwable cause, int code, String message)
  {
    super(message, cause);
    this.code = code;
  }

  public int getCode()
  {
    return code;
  }
}
