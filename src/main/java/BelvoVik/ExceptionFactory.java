package BelvoVik;

/**
 * Builds operation errors and messages from a text with {0}, {1} ... placeholders.
 */
public class ExceptionFactory
{
  public static ServiceException create(String code, String message, Object... args)
  {
    return new ServiceException(code, format(message, args));
  }

  /** Puts each argument in place of its {n}; a null argument is written as "null". */
  public static String format(String message, Object... args)
  {
    if (message == null || args == null) return message;
    for (int i = 0; i < args.length; i++) {
      message = message.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return message;
  }

  public static String formatMessage(String message, Object... args)
  {
    return format(message, args);
  }
}
