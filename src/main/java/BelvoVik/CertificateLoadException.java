package BelvoVik;

/**
 * Unchecked error with a numeric code.
 */
public class CertificateLoadException extends CodedRuntimeException
{
  public CertificateLoadException(int code, String message)
  {
    super(code, message);
  }
}
