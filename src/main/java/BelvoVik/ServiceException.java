package BelvoVik;

/**
 * Error raised by a service call; an OperationException under the name the services use.
 */
public class ServiceException extends OperationException
{
  public ServiceException(String code, String message)
  {
    super(code, message);
  }
}
