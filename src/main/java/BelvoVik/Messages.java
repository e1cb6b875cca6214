package BelvoVik;

/**
 * The name under which some callers reach ExceptionFactory.
 */
public class Messages extends ExceptionFactory
{
  public static ServiceException exception(String code, String message, Object... args)
  {
    return create(code, message, args);
  }
}
