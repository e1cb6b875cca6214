package BelvoVik;

/**
 * The name under which some callers reach Logger.
 */
public class TraceLog extends Logger
{
  private TraceLog(String file)
  {
    super(file);
  }

  public static TraceLog forFile(String file)
  {
    return new TraceLog(file);
  }
}
