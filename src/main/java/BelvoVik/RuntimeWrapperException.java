package BelvoVik;

/**
 * Carries a checked error through code that cannot declare it.
 */
public class RuntimeWrapperException extends RuntimeException
{
  public RuntimeWrapperException(Throwable cause)
  {
    super(cause.getMessage(), cause);
  }
}
