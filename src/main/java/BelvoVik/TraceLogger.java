package BelvoVik;

/**
 * The name under which some callers reach Logger.
 */
public class TraceLogger extends Logger
{
  private TraceLogger(String file)
  {
    super(file);
  }

  public static TraceLogger getLogger(String file)
  {
    return new TraceLogger(file);
  }

  public static TraceLogger forFile(String file)
  {
    return getLogger(file);
  }
}
